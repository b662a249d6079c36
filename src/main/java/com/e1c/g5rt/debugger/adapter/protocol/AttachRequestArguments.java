/*
 * Holds the attach settings that Jackson reads through the annotated constructor. Each field is
 * final and set once there. Several missing values are replaced with fixed fallbacks so that their
 * getters return usable values. workspace, uri, langAlias and locale are kept exactly as received,
 * with no fallback in this code. Callers only read the result through the getters.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import com.e1c.g5rt.debugger.adapter.AdapterLoggerFactory;
import com.e1c.g5rt.utils.common.LangAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachRequestArguments
{
    private static final Logger LOGGER = AdapterLoggerFactory.getLogger();

    /**
     * The timeout default is written as "" + DEFAULT_TIMEOUT because annotation values must be
     * compile-time constants. timeout arrives as a string and parseTimeout turns it into a
     * positive int. The Boolean for endSessionIfClientDisconnected is boxed so that an absent
     * value can be told apart from an explicit false.
     */
    @JsonCreator
    public AttachRequestArguments(@JsonProperty("workspace") String workspace,
            @JsonProperty("uri") String uri,
            @JsonProperty("stopOnEntry") boolean stopOnEntry,
            @JsonProperty("stopOnAllExceptions") boolean stopOnAllExceptions,
            @JsonProperty("sessionId") String sessionId,
            @JsonProperty(value = "langAlias", defaultValue = "english") LangAlias langAlias,
            @JsonProperty(value = "timeout", defaultValue = "" + DEFAULT_TIMEOUT) String timeout,
            @JsonProperty(value = "locale", defaultValue = "ru_RU") String locale,
            @JsonProperty("endSessionIfClientDisconnected") Boolean endSessionIfClientDisconnected,
            @JsonProperty("debugToken") String debugToken,
            @JsonProperty("projectLocations") Map<String, String> projectLocations)
    {
        this.workspace = workspace;
        // Collections.emptyMap is immutable, so a caller that received no projectLocations must
        // not add to the returned map.
        this.projectLocations = projectLocations == null ? Collections.emptyMap() : projectLocations;
        this.uri = uri;
        this.stopOnEntry = stopOnEntry;
        this.stopOnAllExceptions = stopOnAllExceptions;
        // A missing sessionId becomes the fixed "not_empty" marker, so getSessionId never returns
        // null.
        this.sessionId = sessionId == null ? NOT_EMPTY : sessionId;
        this.langAlias = langAlias;
        this.locale = locale;
        // Absent means true; only an explicit false turns session ending off.
        this.endSessionIfClientDisconnected =
                endSessionIfClientDisconnected != null ? endSessionIfClientDisconnected.booleanValue() : true;
        this.timeout = parseTimeout(timeout);

        // A missing token becomes an empty string rather than null.
        this.debugToken = debugToken != null ? debugToken : "";
    }

    public String getWorkspace()
    {
        return workspace;
    }

    public Map<String, String> getProjectLocations()
    {
        return projectLocations;
    }

    public boolean getStopOnEntry()
    {
        return stopOnEntry;
    }

    public boolean getStopOnAllExceptions()
    {
        return stopOnAllExceptions;
    }

    public String getUri()
    {
        return uri;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public LangAlias getLangAlias()
    {
        return langAlias;
    }
    
    public int getTimeout()
    {
        return timeout;
    }

    public String getLocale()
    {
        return locale;
    }

    public boolean getEndSessionIfClientDisconnected()
    {
        return endSessionIfClientDisconnected;
    }

    public String getDebugToken()
    {
        return debugToken;
    }

    /**
     * Falls back to 10 for null, non-numeric, zero or negative input. For example, "30" gives 30.
     * "abc" logs a warning, leaves 0 and so gives 10. "-5" also gives 10.
     */
    private int parseTimeout(String timeout)
    {
        if (timeout == null)
        {
            return DEFAULT_TIMEOUT;
        }

        // Starting at 0 lets a failed parse fall through to the positive check below instead of
        // returning early.
        int parsedTimeout = 0;
        try
        {
            parsedTimeout = Integer.parseInt(timeout);
        }
        catch (NumberFormatException e)
        {
            LOGGER.warn("Error parsing timeout in attach params. Using default timeout=" + DEFAULT_TIMEOUT, e);
        }

        return parsedTimeout > 0 ? parsedTimeout : DEFAULT_TIMEOUT;
    }

    @Override
    public String toString()
    {
        // debugToken and projectLocations are not included in this text.
        return "AttachRequestArguments{"
                + "workspace='" + workspace + '\''
                + ", stopOnEntry=" + stopOnEntry
                + ", stopOnAllExceptions=" + stopOnAllExceptions
                + ", uri='" + uri + '\''
                + ", sessionId='" + sessionId + '\''
                + ", langAlias=" + langAlias
                + ", locale='" + locale + '\''
                + ", timeout=" + timeout
                + ", endSessionIfClientDisconnected=" + endSessionIfClientDisconnected
                + '}';
    }

    private static final int DEFAULT_TIMEOUT = 10;
    private static final String NOT_EMPTY = "not_empty";

    private final String workspace;
    private final Map<String, String> projectLocations;
    private final boolean stopOnEntry;
    private final boolean stopOnAllExceptions;
    private final String uri;
    private final String sessionId;
    private final LangAlias langAlias;
    private final String locale;
    private final int timeout;
    private final boolean endSessionIfClientDisconnected;
    private final String debugToken;
}
