/*
 * Runs the adapter's pipeline in this JVM, against a StandInDebugServer listening on a port the
 * system chooses, so tests drive a session without a child process. Requests go through write
 * directly to the current dispatcher, and replies come back through a JsonWriter into
 * IdeSide.receive. The dispatcher field first holds the builder itself, and is replaced by the
 * requests dispatcher that the builder passes to its callback. Exits and writer failures never end
 * the JVM; they are only appended to exits, which toString reports.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.adapter.interfaces.IExitHelper;
import com.e1c.g5rt.debugger.adapter.interfaces.IMessageDispatcher;
import com.e1c.g5rt.debugger.server.StandInDebugServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The adapter's pipeline as App joins it, against the stand-in debug server in this JVM. Exits are
 * recorded instead of ending the JVM.
 */
final class AdapterSession extends IdeSide implements AutoCloseable
{
    final Path workspace;
    /**
     * A concurrent list, so entries added from any thread are visible to the test that reads them.
     */
    final List<String> exits = new CopyOnWriteArrayList<>();
    final int port;
    private final StandInDebugServer server;
    /**
     * Volatile, so that a replacement made by the builder's callback is seen by the thread that
     * calls write.
     */
    private volatile IMessageDispatcher dispatcher;

    AdapterSession(DebugAssemblyType type, Path workspace, List<Path> roots, String module) throws IOException
    {
        this.workspace = workspace;
        server = new StandInDebugServer(roots, module, null);
        // Port 0 lets the system choose a port; the bound port is returned and later put into the
        // attach uri.
        port = server.start(0);
        // Writer failures are recorded as "writer: " entries next to the exits.
        JsonWriter writer = new JsonWriter(this::receive, e -> exits.add("writer: " + e));
        dispatcher = new DebuggingPipelineBuilder(writer::send, new RecordingExitHelper(),
                (requests, events) -> dispatcher = requests, type);
    }

    /**
     * A workspace whose module Main.mod the server runs.
     */
    static AdapterSession start(Path workspace, String mainModule) throws IOException
    {
        // The module is written before the server is created, so the server's module file exists
        // when the session runs it.
        Files.writeString(workspace.resolve("Main.mod"), mainModule);
        return new AdapterSession(DebugAssemblyType.ELEMENT, workspace, List.of(workspace), "Main.mod");
    }

    @Override
    void write(String payload)
    {
        dispatcher.dispatch(payload);
    }

    String attachArguments(String extra)
    {
        // extra is pasted in just before the closing brace, so it must start with a comma, for
        // example ",\"locale\":\"en\""; the session id "test" appears in the console lines that
        // tests expect.
        return "{\"uri\":\"http://127.0.0.1:" + port + "/debug\",\"workspace\":" + quote(workspace.toString())
                + ",\"sessionId\":\"test\"" + extra + "}";
    }

    /**
     * initialize and attach, with the extra attach arguments; takes the line that starts the session.
     */
    void attach(String extraAttachArguments)
    {
        request("initialize", "{\"clientID\":\"vscode\"}");
        request("attach", attachArguments(extraAttachArguments));
        // Consumes the "Starting debug session" line, so a caller's next output() returns a later
        // line.
        output();
    }

    void begin(String extraAttachArguments)
    {
        attach(extraAttachArguments);
        // configurationDone comes last, after any breakpoints the caller set between attach and
        // begin; begin sets none.
        request("configurationDone", "{}");
    }

    String source(String module)
    {
        return "{\"path\":" + quote(workspace.resolve(module).toString()) + "}";
    }

    @Override
    public void close()
    {
        // Only the server is stopped; the pipeline is left as it is.
        server.stop();
    }

    @Override
    public String toString()
    {
        return "exits " + exits;
    }

    private final class RecordingExitHelper implements IExitHelper
    {
        @Override
        public void triggerExitWithDefaultMessage()
        {
            exits.add("default");
        }

        @Override
        public void triggerExitWithErrorMessage(String message)
        {
            exits.add("error: " + message);
        }

        @Override
        public void triggerExitWithMessage(String message)
        {
            exits.add("message: " + message);
        }

        @Override
        public void triggerExitWithException(Throwable e)
        {
            exits.add("exception: " + e);
        }

        @Override
        public boolean isReadyForExit()
        {
            // Always false, so nothing in the pipeline finds the session ready to exit.
            return false;
        }
    }
}
