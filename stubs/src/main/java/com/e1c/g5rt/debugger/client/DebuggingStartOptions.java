// Stand-in for an outside library: how the runtime starts the debugged program.
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.lang.LangAlias;

import java.util.Locale;

public final class DebuggingStartOptions
{
    private final boolean stopOnEntry;
    private final boolean endSessionIfClientDisconnected;
    private final LangAlias langAlias;
    private final Locale locale;

    private DebuggingStartOptions(boolean stopOnEntry, boolean endSessionIfClientDisconnected, LangAlias langAlias,
            Locale locale)
    {
        this.stopOnEntry = stopOnEntry;
        this.endSessionIfClientDisconnected = endSessionIfClientDisconnected;
        this.langAlias = langAlias;
        this.locale = locale;
    }

    public static DebuggingStartOptions create(boolean stopOnEntry, boolean endSessionIfClientDisconnected,
            LangAlias langAlias, Locale locale)
    {
        return new DebuggingStartOptions(stopOnEntry, endSessionIfClientDisconnected, langAlias, locale);
    }

    public boolean isStopOnEntry()
    {
        return stopOnEntry;
    }

    public boolean isEndSessionIfClientDisconnected()
    {
        return endSessionIfClientDisconnected;
    }

    public LangAlias getLangAlias()
    {
        return langAlias;
    }

    @Override
    public String toString()
    {
        return "DebuggingStartOptions{stopOnEntry=" + stopOnEntry + ", endSessionIfClientDisconnected="
                + endSessionIfClientDisconnected + ", langAlias=" + langAlias + ", locale=" + locale + '}';
    }
}
