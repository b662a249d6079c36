// Stand-in for an outside library: the client's HTTP link to the debug server and its event thread.
package com.e1c.g5rt.debugger.client.connection;

import com.e1c.g5.i18n.G5I18nActionTemplate;
import com.e1c.g5rt.debugger.client.DebugClient;
import com.e1c.g5rt.debugger.client.DebugServerConnectionException;
import com.e1c.g5rt.debugger.client.DebuggingStartOptions;
import com.e1c.g5rt.debugger.client.IConnection;
import com.e1c.g5rt.debugger.client.MessageFormat;
import com.e1c.g5rt.debugger.client.logging.LoggerConfigurator;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

/**
 * Every message is a POST of one encoded message to the uri, naming its command and the session.
 * Server events are fetched by long polling on a thread of the connection's own and handed to the
 * client on another, one at a time.
 */
public final class ClientConnection implements IConnection
{
    private static final Logger LOGGER = LoggerConfigurator.getConfiguredLogger("DebugClient");

    private static final int POLL_WAIT_MILLIS = 1000;

    private final WebTransport transport;
    private final Object syncObject;
    private final MessageFormat format;
    private final String sessionId;
    private final URI uri;
    private final String debugToken;
    private final int timeoutSeconds;
    private final int protocolVersion;
    private final String language;
    private final ExecutorService events = Executors.newSingleThreadExecutor(runnable -> daemon(runnable, "debug-client-events"));
    private volatile boolean connected;
    private Locale locale = Locale.getDefault();

    public ClientConnection(WebTransport transport, Object syncObject, MessageFormat format, String sessionId, URI uri,
            String debugToken, int timeoutSeconds, int protocolVersion, String language)
    {
        this.transport = transport;
        this.syncObject = syncObject;
        this.format = format;
        this.sessionId = sessionId;
        this.uri = uri;
        this.debugToken = debugToken;
        this.timeoutSeconds = timeoutSeconds;
        this.protocolVersion = protocolVersion;
        this.language = language;
    }

    @Override
    public void connect(DebugClient client)
    {
        locale = client.locale();
        DebuggingStartOptions options = client.getStartOptions();
        Map<String, Object> attach = new HashMap<>();
        attach.put("token", debugToken);
        attach.put("version", protocolVersion);
        attach.put("language", language);
        attach.put("langAlias", options.getLangAlias().name());
        attach.put("stopOnEntry", options.isStopOnEntry());
        attach.put("endSessionIfClientDisconnected", options.isEndSessionIfClientDisconnected());
        call("attach", attach);
        LOGGER.info("Attached to the debug server at {} as session {}", uri, sessionId);
        connected = true;
        client.onConnected();
        call("connect", Map.of());
        daemon(() -> poll(client), "debug-client-poll").start();
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }

    @Override
    public void disconnect()
    {
        connected = false;
    }

    @Override
    public Map<String, Object> call(String command, Map<String, Object> arguments)
    {
        try
        {
            return post(command, arguments);
        }
        catch (IOException e)
        {
            throw new DebugServerConnectionException(
                    "The debug server at " + uri + " does not answer: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    @Override
    public void deliver(Runnable event)
    {
        events.execute(() -> {
            synchronized (syncObject)
            {
                G5I18nActionTemplate.executeWithLocale(locale, event);
            }
        });
    }

    private void poll(DebugClient client)
    {
        while (connected)
        {
            Map<String, Object> reply;
            try
            {
                reply = pollOrRetry();
            }
            catch (IOException | DebugServerConnectionException e)
            {
                if (connected)
                {
                    LOGGER.error("Event exchange with the debug server failed", e);
                    connected = false;
                    deliver(() -> client.onConnectionLost(e));
                }
                return;
            }
            if (connected)
            {
                for (Object event : (List<?>)reply.get("events"))
                {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> message = (Map<String, Object>)event;
                    deliver(() -> client.onEvent(message));
                }
            }
        }
    }

    /**
     * A poll that gets no answer is tried once more after a pause, so a server that was restarted
     * meanwhile answers it, with an error status for this session.
     */
    private Map<String, Object> pollOrRetry() throws IOException
    {
        try
        {
            return post("poll", Map.of("wait", pollWaitMillis()));
        }
        catch (IOException e)
        {
            try
            {
                Thread.sleep(POLL_WAIT_MILLIS);
            }
            catch (InterruptedException interrupted)
            {
                Thread.currentThread().interrupt();
                throw e;
            }
            return post("poll", Map.of("wait", pollWaitMillis()));
        }
    }

    /**
     * @throws IOException when the server does not answer
     * @throws DebugServerConnectionException on an error status or an unreadable answer
     */
    private Map<String, Object> post(String command, Map<String, Object> arguments) throws IOException
    {
        Map<String, Object> message = new HashMap<>(arguments);
        message.put("command", command);
        message.put("session", sessionId);
        HttpResponse<byte[]> response = transport.post(uri, format.contentType(), format.encode(message), timeoutSeconds);
        Map<String, Object> reply;
        try
        {
            reply = format.decode(response.body());
        }
        catch (IOException e)
        {
            throw new DebugServerConnectionException("Unreadable answer of the debug server: " + e.getMessage());
        }
        if (response.statusCode() != 200)
        {
            throw new DebugServerConnectionException("The debug server refused '" + command + "' (status "
                    + response.statusCode() + "): " + reply.getOrDefault("error", ""));
        }
        return reply;
    }

    /**
     * A poll is answered well within the HTTP timeout.
     */
    private int pollWaitMillis()
    {
        return Math.min(POLL_WAIT_MILLIS, timeoutSeconds * 500);
    }

    private static Thread daemon(Runnable runnable, String name)
    {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
