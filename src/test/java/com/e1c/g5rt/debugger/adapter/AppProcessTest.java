package com.e1c.g5rt.debugger.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.debugger.server.StandInDebugServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that end the adapter's process, and its start, run with App as a child process.
 */
class AppProcessTest
{
    /**
     * A path outside the workspace, sent to both assembly kinds so that their answers can be
     * compared.
     */
    private static final String OUTSIDE_BREAKPOINT = "{\"source\":{\"path\":\"/elsewhere/Other.mod\"},\"breakpoints\":[{\"line\":4}]}";

    @TempDir
    Path workspace;

    /**
     * Set only by startServer and by the restart test; it stays null otherwise, so stopServer
     * skips it.
     */
    private StandInDebugServer server;

    @AfterEach
    void stopServer()
    {
        if (server != null)
        {
            server.stop();
        }
    }

    @Test
    void readsFramedRequestsAndWritesOnlyFramedReplies() throws Exception
    {
        try (AdapterProcess adapter = new AdapterProcess())
        {
            // Two requests in one write, the first with a body longer in bytes than in chars.
            byte[] first = AdapterProcess.frame("{\"seq\":1,\"type\":\"request\",\"command\":\"initialize\",\"arguments\":{\"clientName\":\"Тест\"}}");
            // An unknown command, which is still answered with success and no body.
            byte[] second = AdapterProcess.frame("{\"seq\":2,\"type\":\"request\",\"command\":\"unknownCommand\",\"arguments\":{}}");
            // Both frames are sent in one write, so the adapter has to split two messages out of
            // the same read.
            byte[] both = new byte[first.length + second.length];
            System.arraycopy(first, 0, both, 0, first.length);
            System.arraycopy(second, 0, both, first.length, second.length);
            adapter.writeRaw(both);

            assertTrue(adapter.response(1).path("success").asBoolean());
            // initialize is answered first and is followed by the initialized event.
            assertEquals("initialized", adapter.event("initialized").path("event").asText());
            JsonNode unknown = adapter.response(2);
            assertTrue(unknown.path("success").asBoolean());
            assertFalse(unknown.has("body"));

            // A body longer than a read of 64 KB, then a body whose last letter is split between two reads.
            adapter.writeRaw(AdapterProcess.frame("{\"seq\":3,\"type\":\"request\",\"command\":\"other\",\"arguments\":{\"text\":\""
                    + "x".repeat(70_000) + "\"}}"));
            assertTrue(adapter.response(3).path("success").asBoolean());
            byte[] split = AdapterProcess.frame("{\"seq\":4,\"type\":\"request\",\"command\":\"other\",\"arguments\":{\"name\":\"Тест\"}}");
            // The last four bytes are the second byte of the final "т" and the closing quote and
            // braces, so the cut falls inside a two-byte letter.
            adapter.writeRaw(Arrays.copyOf(split, split.length - 4));
            // The pause lets the first part arrive as a read of its own before the rest is
            // written.
            Thread.sleep(300);
            adapter.writeRaw(Arrays.copyOfRange(split, split.length - 4, split.length));
            assertTrue(adapter.response(4).path("success").asBoolean());
            // Still null, so every byte on stdout so far belonged to a frame.
            assertNull(adapter.garbage);

            // The IDE closes stdin: the session ends.
            adapter.process.getOutputStream().close();
            assertSessionEnds(adapter, "Debug session finished.");
        }
    }

    @Test
    void executorFlagTakesModulePathsAsTheyAre() throws Exception
    {
        // The same messages go to the default element adapter and to one started with the executor
        // flag.
        try (AdapterProcess element = new AdapterProcess(); AdapterProcess executor = new AdapterProcess("--executor-assembly"))
        {
            for (AdapterProcess adapter : List.of(element, executor))
            {
                adapter.request("initialize", "{}");
                // No server listens on port 1; configurationDone is never sent, so the breakpoint
                // answers below come without a server.
                adapter.request("attach", "{\"uri\":\"http://127.0.0.1:1/debug\",\"workspace\":\"/ws\",\"locale\":\"en\"}");
            }
            JsonNode outsideWorkspace = element.request("setBreakpoints", OUTSIDE_BREAKPOINT).path("body").path("breakpoints").get(0);
            // The element adapter marks the outside path as unverified and gives no message.
            assertFalse(outsideWorkspace.path("verified").asBoolean());
            assertFalse(outsideWorkspace.has("message"));
            // The executor adapter takes the path as a module as it is and queues the breakpoint
            // with a not-yet-confirmed message.
            JsonNode moduleId = executor.request("setBreakpoints", OUTSIDE_BREAKPOINT).path("body").path("breakpoints").get(0);
            assertEquals("The breakpoint is not yet confirmed by the debug agent", moduleId.path("message").asText());
        }
    }

    @Test
    void configurationDoneWithNoServerEndsTheSession() throws Exception
    {
        try (AdapterProcess adapter = new AdapterProcess())
        {
            // freePort returns a port that was just released, so nothing answers on it.
            adapter.request("attach", "{\"uri\":\"http://127.0.0.1:" + freePort() + "/debug\",\"workspace\":\"/ws\"}");
            adapter.output();
            // send, not request: the checks below wait for the events that follow rather than for
            // the response.
            adapter.send("configurationDone", "{}");
            JsonNode error = adapter.event("output").path("body");
            assertEquals("stderr", error.path("category").asText());
            assertTrue(error.path("output").asText().contains("does not answer"), error.toString());
            adapter.event("terminated");
            // A failed connection still ends the process with status 0.
            assertEquals(0, adapter.exitCode());
        }
    }

    @Test
    void refusedDebugTokenEndsTheSession() throws Exception
    {
        // This server accepts only the token "secret".
        int port = startServer("x = 1\n", "secret");
        try (AdapterProcess adapter = new AdapterProcess())
        {
            adapter.request("attach", attachArguments(port, ",\"debugToken\":\"wrong\""));
            adapter.send("configurationDone", "{}");
            // The starting line is printed before the server's refusal arrives.
            assertEquals("Starting debug session 'test'", adapter.output());
            assertSessionEnds(adapter, "The debug server refused 'attach' (status 403): The debug token is refused");
        }
    }

    @Test
    void disconnectBeforeConfigurationDoneExits() throws Exception
    {
        try (AdapterProcess adapter = new AdapterProcess())
        {
            // configurationDone never comes, so the session never starts; only the exit is
            // checked.
            adapter.request("attach", "{\"uri\":\"http://127.0.0.1:1/debug\",\"workspace\":\"/ws\"}");
            adapter.send("disconnect", "{}");
            assertEquals(0, adapter.exitCode());
        }
    }

    @Test
    void disconnectAfterConfigurationDoneDetachesAndFinishes() throws Exception
    {
        // "wait 5000" keeps the program running, so the disconnect lands in the middle of the run.
        try (AdapterProcess adapter = begin(startServer("wait 5000\n", null)))
        {
            int disconnect = adapter.send("disconnect", "{}");
            assertTrue(adapter.response(disconnect).path("success").asBoolean());
            assertSessionEnds(adapter, "Debug session finished.");
        }
    }

    @Test
    void endOfTheProgramEndsTheSession() throws Exception
    {
        // "x = 1" ends at once, and the end of the program ends the session.
        try (AdapterProcess adapter = begin(startServer("x = 1\n", null)))
        {
            assertSessionEnds(adapter, "Debug session finished.");
        }
    }

    @Test
    void stoppedServerDetachesTheSessionWithItsReason() throws Exception
    {
        try (AdapterProcess adapter = begin(startServer("wait 5000\n", null)))
        {
            // The thread event shows that the program is running before the server is stopped.
            adapter.event("thread");
            server.stop();
            assertSessionEnds(adapter, "The debug server was stopped");
        }
    }

    @Test
    void killedServerEndsTheSessionAsLost() throws Exception
    {
        int port = freePort();
        // The server runs as its own process so it can be killed abruptly, unlike the graceful
        // server.stop in the test above.
        Process server = startServerProcess(port);
        try (AdapterProcess adapter = begin(port))
        {
            adapter.event("thread");
            server.destroyForcibly().waitFor();
            assertSessionEnds(adapter, "Connection to the debug server is lost");
        }
    }

    @Test
    void restartedServerEndsTheSessionWithItsError() throws Exception
    {
        int port = freePort();
        Process killed = startServerProcess(port);
        try (AdapterProcess adapter = begin(port))
        {
            adapter.event("thread");
            killed.destroyForcibly().waitFor();
            // A fresh server on the same port knows no session 'test', so the adapter's next poll
            // gets 404.
            server = new StandInDebugServer(List.of(workspace), "Main.mod", null);
            server.start(port);
            assertSessionEnds(adapter, "The debug server refused 'poll' (status 404): Unknown debug session 'test'");
        }
    }

    @Test
    void adapterExitsWhenTheIdeDies() throws Exception
    {
        // The shell stands for the IDE: the adapter is its child and shares the test's stdin pipe.
        String command = String.join(" ", AdapterProcess.java(App.class.getName()).stream().map(word -> "'" + word + "'").toList());
        // The shell starts the adapter in the background, prints its pid through $! and waits; the
        // adapter's output is discarded, so the shell's stdout carries only the pid.
        Process ide = new ProcessBuilder("sh", "-c", command + " <&0 >/dev/null 2>&1 & echo $!; wait").start();
        long pid = Long.parseLong(new BufferedReader(new InputStreamReader(ide.getInputStream(), StandardCharsets.UTF_8)).readLine());
        ProcessHandle adapter = ProcessHandle.of(pid).orElseThrow();
        ide.destroyForcibly().waitFor();
        // Fails with a timeout if the adapter outlives the killed shell by more than 20 seconds.
        adapter.onExit().get(20, TimeUnit.SECONDS);
        assertFalse(adapter.isAlive());
    }

    /**
     * The last console line, then terminated, then the process ends with status 0.
     */
    private static void assertSessionEnds(AdapterProcess adapter, String line) throws InterruptedException
    {
        assertEquals(line, adapter.output());
        adapter.event("terminated");
        assertEquals(0, adapter.exitCode());
    }

    private AdapterProcess begin(int port) throws IOException
    {
        AdapterProcess adapter = new AdapterProcess();
        adapter.request("initialize", "{}");
        adapter.request("attach", attachArguments(port, ""));
        // Consumes the starting line, so that assertSessionEnds later reads the session's last
        // line.
        adapter.output();
        adapter.request("configurationDone", "{}");
        return adapter;
    }

    private int startServer(String mainModule, String token) throws IOException
    {
        // The module is written before the server is created, so the server's module file exists
        // when it runs.
        Files.writeString(workspace.resolve("Main.mod"), mainModule);
        server = new StandInDebugServer(List.of(workspace), "Main.mod", token);
        return server.start(0);
    }

    private String attachArguments(int port, String extra)
    {
        // The locale is fixed to "en" so that the console lines compared by tests are in English.
        return "{\"uri\":\"http://127.0.0.1:" + port + "/debug\",\"workspace\":" + IdeSide.quote(workspace.toString())
                + ",\"sessionId\":\"test\",\"locale\":\"en\"" + extra + "}";
    }

    private Process startServerProcess(int port) throws IOException
    {
        // "wait 8000" keeps the program running long enough for the test to kill or restart the
        // server.
        Files.writeString(workspace.resolve("Main.mod"), "wait 8000\n");
        // Stderr is merged into stdout so that the single reader below sees the line that says the
        // server listens.
        Process server = new ProcessBuilder(AdapterProcess.java(StandInDebugServer.class.getName(), "--port",
                String.valueOf(port), "--root", workspace.toString(), "--module", "Main.mod")).redirectErrorStream(true).start();
        // The server's first line says that it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        return server;
    }

    private static int freePort() throws IOException
    {
        // The socket is bound to a port the system chooses and closed on return, so the port is
        // free but nothing holds it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }
}
