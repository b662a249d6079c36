// Stand-in for the debug server (a host program, not rebuilt here): serves one debug session at a
// time over HTTP on a loopback port and runs one program of the example language for it.
package com.e1c.g5rt.debugger.server;

import static com.e1c.g5rt.debugger.client.MessageFormat.intOf;

import com.e1c.g5rt.debugger.client.MessageFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Usage: StandInDebugServer --port N --root DIR [--root DIR ...] --module MODULE_ID [--token TOKEN]
 */
public final class StandInDebugServer
{
    private static final MessageFormat FORMAT = MessageFormat.PROTOBUF;

    private final List<Path> roots;
    private final String module;
    private final String token;
    private HttpServer http;
    private Session session;

    public StandInDebugServer(List<Path> roots, String module, String token)
    {
        this.roots = roots;
        this.module = module;
        this.token = token;
    }

    public static void main(String[] args) throws IOException
    {
        int port = -1;
        List<Path> roots = new ArrayList<>();
        String module = null;
        String token = null;
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            switch (args[i])
            {
            case "--port" -> port = Integer.parseInt(args[i + 1]);
            case "--root" -> roots.add(Paths.get(args[i + 1]).toAbsolutePath());
            case "--module" -> module = args[i + 1];
            case "--token" -> token = args[i + 1];
            default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (port < 0 || module == null)
        {
            System.err.println("Usage: StandInDebugServer --port N --root DIR [--root DIR ...] --module MODULE_ID [--token TOKEN]");
            System.exit(2);
        }
        StandInDebugServer server = new StandInDebugServer(roots, module, token);
        int bound = server.start(port);
        // Ctrl-C: an attached client is told first that it is detached.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in debug server listening on http://127.0.0.1:" + bound + "/debug");
    }

    /**
     * @return the port it listens on; 0 picks a free one
     */
    public int start(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-http");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        return http.getAddress().getPort();
    }

    /**
     * Tells a client that fetches events that it is detached, gives it time to fetch that, then
     * closes.
     */
    public void stop()
    {
        Session current;
        synchronized (this)
        {
            current = session;
        }
        if (current != null && current.polled)
        {
            current.runtime.abort();
            current.events.add(Map.of("type", "detached", "reason", "ru".equals(current.language)
                    ? "Сервер отладки остановлен" : "The debug server was stopped"));
            try
            {
                for (int i = 0; i < 300 && !current.events.isEmpty(); i++)
                {
                    Thread.sleep(10);
                }
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this)
        {
            session = null;
        }
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        Map<String, Object> reply;
        try
        {
            reply = dispatch(FORMAT.decode(exchange.getRequestBody().readAllBytes()));
        }
        catch (Refusal e)
        {
            status = e.status;
            reply = Map.of("error", e.getMessage());
        }
        catch (Exception e)
        {
            status = 400;
            reply = Map.of("error", "Bad request: " + e);
        }
        byte[] body = FORMAT.encode(reply);
        exchange.getResponseHeaders().set("Content-Type", FORMAT.contentType());
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Map<String, Object> dispatch(Map<String, Object> request) throws InterruptedException
    {
        String command = (String)request.get("command");
        if ("attach".equals(command))
        {
            return attach(request);
        }
        Session current;
        synchronized (this)
        {
            current = session;
        }
        if (current == null || !current.id.equals(request.get("session")))
        {
            // Also what a client of a session before a restart gets.
            throw new Refusal(404, "Unknown debug session '" + request.get("session") + "'");
        }
        StandInRuntime runtime = current.runtime;
        String target = (String)request.get("target");
        switch (command)
        {
        case "poll":
            current.polled = true;
            return Map.of("events", current.take(intOf(request.get("wait"))));
        case "setBreakpoints":
            return Map.of("answers", runtime.setBreakpoints((String)request.get("module"), (List<?>)request.get("breakpoints")));
        case "setExceptionFilters":
            runtime.setExceptionFilters((List<?>)request.get("filters"));
            return Map.of();
        case "setFunctionBreakpoints":
            runtime.setFunctionBreakpoints((List<?>)request.get("patterns"));
            return Map.of();
        case "connect":
            runtime.start();
            return Map.of();
        case "resume", "stepIn", "stepOver", "stepOut":
            runtime.resume(target, command);
            return Map.of();
        case "pause":
            runtime.pause();
            return Map.of();
        case "evaluate":
            return runtime.evaluate(target, (String)request.get("expression"));
        case "execute":
            return runtime.execute(target, intOf(request.get("parent")), (String)request.get("name"),
                    (String)request.get("value"), Boolean.TRUE.equals(request.get("index")));
        case "variableInfo":
            return runtime.variableInfo(target, intOf(request.get("variable")), intOf(request.get("start")),
                    intOf(request.get("count")));
        case "frames":
            return runtime.frames(target);
        case "detach":
            synchronized (this)
            {
                session = null;
            }
            if (current.endSessionIfClientDisconnected)
            {
                runtime.abort();
            }
            else
            {
                runtime.runOn();
            }
            return Map.of();
        default:
            throw new Refusal(400, "Unknown command '" + command + "'");
        }
    }

    private Map<String, Object> attach(Map<String, Object> request)
    {
        if (token != null && !token.equals(request.get("token")))
        {
            throw new Refusal(403, "The debug token is refused");
        }
        Session attached = new Session((String)request.get("session"), (String)request.get("language"),
                !Boolean.FALSE.equals(request.get("endSessionIfClientDisconnected")));
        attached.runtime = new StandInRuntime(roots, module, Boolean.TRUE.equals(request.get("stopOnEntry")),
                attached.events::add);
        synchronized (this)
        {
            if (session != null)
            {
                session.runtime.abort();
            }
            session = attached;
        }
        return Map.of();
    }

    private static final class Session
    {
        private final String id;
        private final String language;
        private final boolean endSessionIfClientDisconnected;
        private final BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
        private StandInRuntime runtime;
        private volatile boolean polled;

        private Session(String id, String language, boolean endSessionIfClientDisconnected)
        {
            this.id = id;
            this.language = language;
            this.endSessionIfClientDisconnected = endSessionIfClientDisconnected;
        }

        /**
         * Waits up to waitMillis for the first event, then takes all that are queued.
         */
        private List<Object> take(int waitMillis) throws InterruptedException
        {
            List<Object> taken = new ArrayList<>();
            Map<String, Object> first = events.poll(waitMillis, TimeUnit.MILLISECONDS);
            if (first != null)
            {
                taken.add(first);
                events.drainTo(taken);
            }
            return taken;
        }
    }

    private static final class Refusal extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        private final int status;

        private Refusal(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }
}
