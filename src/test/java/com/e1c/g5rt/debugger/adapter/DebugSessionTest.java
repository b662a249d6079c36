package com.e1c.g5rt.debugger.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs of a debug session, through the adapter's pipeline and the debug client library, against the
 * stand-in debug server.
 */
class DebugSessionTest
{
    private static final String VARIABLES = "n = 5\ns = \"text\"\nitems = [1, [2, 3], \"x\"]\nwait 3000\n";

    @TempDir
    Path workspace;

    @Test
    void initializeAnswersCapabilitiesThenInitialized() throws IOException
    {
        try (AdapterSession session = AdapterSession.start(workspace, "x = 1\n"))
        {
            session.send("initialize", "{\"clientID\":\"vscode\"}");
            // The predicate takes the next message as it comes, so this also checks the order: the
            // response first, the initialized event second.
            JsonNode response = session.await(message -> true);
            JsonNode filters = response.path("body").path("exceptionBreakpointFilters");
            assertEquals("raisedExceptions", filters.get(0).path("filter").asText());
            assertEquals("Raised exceptions", filters.get(0).path("label").asText());
            // The filters come in a fixed order: raised exceptions first, unhandled second.
            assertEquals("Unhandled exceptions", filters.get(1).path("label").asText());
            assertEquals("initialized", session.await(message -> true).path("event").asText());
        }
    }

    @Test
    void attachAnswersErrorsForBadUrisThenStartsTheSession() throws IOException
    {
        try (AdapterSession session = AdapterSession.start(workspace, "x = 1\n"))
        {
            // An empty uri is refused with a hint about the server settings rather than a parse
            // error.
            JsonNode empty = session.request("attach", "{\"uri\":\"\",\"workspace\":\"/ws\"}");
            assertFalse(empty.path("success").asBoolean());
            assertEquals("debugging may be disabled on the server - check the server instance settings",
                    empty.path("message").asText());
            // The space in the host makes the URI unparsable, and the message carries the parser's
            // text.
            JsonNode malformed = session.request("attach", "{\"uri\":\"http://bad host/\",\"workspace\":\"/ws\"}");
            assertFalse(malformed.path("success").asBoolean());
            assertTrue(malformed.path("message").asText().contains("Illegal character"));

            int attach = session.send("attach", session.attachArguments(""));
            assertEquals("Starting debug session 'test'", session.output());
            assertTrue(session.response(attach).path("success").asBoolean());
        }
    }

    @Test
    void attachTakesTheLocaleTagThenTheLanguageAliasThenTheDefault() throws IOException
    {
        String russian = "Инициализация нового сеанса отладки 'test'";
        String english = "Starting debug session 'test'";
        // The locale tag decides whenever it is present: "de" and "zh-Hant-TW" fall back to
        // English even with a Russian language alias.
        assertEquals(russian, startingLine(",\"locale\":\"ru_RU\""));
        assertEquals(russian, startingLine(",\"langAlias\":\"russian\""));
        assertEquals(english, startingLine(",\"locale\":\"en\",\"langAlias\":\"russian\""));
        assertEquals(english, startingLine(",\"locale\":\"de\",\"langAlias\":\"russian\""));
        assertEquals(english, startingLine(",\"locale\":\"zh-Hant-TW\""));
    }

    @Test
    void breakpointsAreQueuedUntilAttachThenConfirmedByTheServer() throws IOException
    {
        try (AdapterSession session = AdapterSession.start(workspace, "// comment\nx = 1\nwait 3000\n"))
        {
            session.request("initialize", "{}");
            int breakpoints = session.send("setBreakpoints", "{\"source\":" + session.source("Main.mod")
                    + ",\"breakpoints\":[{\"line\":2},{\"line\":1}]}");
            int filters = session.send("setExceptionBreakpoints", "{\"filters\":[]}");
            int functions = session.send("setFunctionBreakpoints", "{\"breakpoints\":[]}");
            int attach = session.send("attach", session.attachArguments(",\"locale\":\"en\""));
            List<JsonNode> replies = new ArrayList<>();
            // Four replies arrive: attach's first, then the three queued requests in the order
            // they were sent.
            for (int i = 0; i < 4; i++)
            {
                replies.add(session.await(message -> message.has("request_seq")));
            }
            assertEquals(List.of(attach, breakpoints, filters, functions), replies.stream().map(reply -> reply.path("request_seq").asInt()).toList());
            JsonNode queued = replies.get(1).path("body").path("breakpoints");
            // Both queued breakpoints are unverified; the first carries the not-yet-confirmed
            // message.
            assertEquals("The breakpoint is not yet confirmed by the debug agent", queued.get(0).path("message").asText());
            assertFalse(queued.get(1).path("verified").asBoolean());

            // A path outside the workspace keeps its line and is unverified, with no message.
            JsonNode outside = session.request("setBreakpoints", "{\"source\":{\"path\":\"/elsewhere/Other.mod\"},\"breakpoints\":[{\"line\":4}]}")
                .path("body").path("breakpoints").get(0);
            assertEquals(4, outside.path("line").asInt());
            assertFalse(outside.path("verified").asBoolean() || outside.has("message"));

            session.send("configurationDone", "{}");
            JsonNode confirmed = session.event("breakpoint").path("body");
            assertEquals("changed", confirmed.path("reason").asText());
            assertEquals(queued.get(0).path("id").asInt(), confirmed.path("breakpoint").path("id").asInt());
            assertTrue(confirmed.path("breakpoint").path("verified").asBoolean());
            assertEquals("There is no code at line 1", session.event("breakpoint").path("body").path("breakpoint").path("message").asText());

            JsonNode answered = session.request("setBreakpoints", "{\"source\":" + session.source("Main.mod")
                    + ",\"breakpoints\":[{\"line\":3},{\"line\":9}]}").path("body").path("breakpoints");
            assertTrue(answered.get(0).path("verified").asBoolean());
            assertEquals("There is no code at line 9", answered.get(1).path("message").asText());
        }
    }

    @Test
    void exceptionFiltersStopOnRaisedExceptions() throws IOException
    {
        try (AdapterSession session = AdapterSession.start(workspace, "x = 1\nraise \"Bad thing\"\ny = 2\n"))
        {
            session.attach("");
            JsonNode answers = session.request("setExceptionBreakpoints",
                    "{\"filters\":[\"raisedExceptions\",\"unhandledExceptions\",\"other\"]}").path("body").path("breakpoints");
            // findValues collects the flags in order: the two known filters are verified, "other"
            // is not.
            assertEquals("[true, true, false]", answers.findValues("verified").toString());
            session.request("configurationDone", "{}");
            JsonNode stop = session.stopped("exception").path("body");
            assertEquals("Bad thing", stop.path("text").asText());
            assertEquals("stopped on exception", stop.path("description").asText());
            session.request("continue", "{\"threadId\":1}");
            // After continue, "y = 2" runs and the program ends, so the exited event comes.
            session.await(message -> "exited".equals(message.path("body").path("reason").asText()));
        }
    }

    @Test
    void functionBreakpointsStopOnEnteringTheModule() throws IOException
    {
        Files.writeString(workspace.resolve("Helper.mod"), "h = 1\n");
        try (AdapterSession session = AdapterSession.start(workspace, "x = 1\ncall Helper.mod\n"))
        {
            session.attach("");
            JsonNode answers = session.request("setFunctionBreakpoints",
                    "{\"breakpoints\":[{\"name\":\"Helper\"},{\"name\":\"Other\"}]}").path("body").path("breakpoints");
            // Both names are verified, even "Other", for which no module exists.
            assertEquals("[true, true]", answers.findValues("verified").toString());
            session.request("configurationDone", "{}");
            assertEquals("stopped on call", session.stopped("function breakpoint").path("body").path("description").asText());
            // The stop is on the helper's first line, which is the top frame.
            assertTrue(frames(session, 1).get(0).path("name").asText().startsWith("Helper(): 1"));
        }
    }

    @Test
    void threadsComeAndGoWithTheirTargetsAndChildrenShareTheirParentsThread() throws Exception
    {
        Files.writeString(workspace.resolve("Helper.mod"), "h = 1\n");
        try (AdapterSession session = stoppedAt("call Helper.mod\nwait 3000\n", "Helper.mod", 1))
        {
            // Main and its child Helper each report a started thread, both with id 1, because a
            // child shares its parent's thread.
            for (int i = 0; i < 2; i++)
            {
                JsonNode started = session.event("thread").path("body");
                assertEquals("started 1", started.path("reason").asText() + " " + started.path("threadId").asInt());
            }
            // While the child runs, the single thread is named after it.
            assertEquals("[{\"id\":1,\"name\":\"Thread #1 (Helper)\"}]", threads(session));
            session.request("continue", "{\"threadId\":1}");
            // After continue the child ends and the name goes back to Main; Main then waits 3000
            // ms and exits, leaving no threads.
            assertThreadsBecome(session, "[{\"id\":1,\"name\":\"Thread #1 (Main)\"}]");
            JsonNode exited = session.event("thread").path("body");
            assertEquals("exited 1", exited.path("reason").asText() + " " + exited.path("threadId").asInt());
            assertEquals("[]", threads(session));
        }
    }

    @Test
    void stepsAndPauseStopTheProgramWhereTheySay() throws IOException
    {
        Files.writeString(workspace.resolve("Helper.mod"), "h = 1\nh = 2\n");
        // Main's lines are: a = 1 (1), call Helper.mod (2), wait 5000 (3), b = 2 (4).
        try (AdapterSession session = AdapterSession.start(workspace, "a = 1\ncall Helper.mod\nwait 5000\nb = 2\n"))
        {
            session.begin(",\"stopOnEntry\":true,\"locale\":\"ru\"");
            assertEquals("остановлен на входе", session.stopped("entry").path("body").path("description").asText());
            assertTrue(session.request("next", "{\"threadId\":1}").path("success").asBoolean());
            assertEquals("остановлен на шаге", session.stopped("step").path("body").path("description").asText());
            assertEquals("Main(): 2", frameName(session, 0));
            session.request("stepIn", "{\"threadId\":1}");
            session.stopped("step");
            assertEquals("Helper(): 1", frameName(session, 0));
            session.request("stepOut", "{\"threadId\":1}");
            session.stopped("step");
            assertEquals("Main(): 3", frameName(session, 0));
            session.request("next", "{\"threadId\":1}");
            session.request("pause", "{\"threadId\":1}");
            assertEquals("приостановлен", session.stopped("pause").path("body").path("description").asText());
            assertEquals("Main(): 3", frameName(session, 0));
            // Thread 7 doesn't exist, so the request fails, with the message in the session's
            // Russian.
            JsonNode unknown = session.request("continue", "{\"threadId\":7}");
            assertFalse(unknown.path("success").asBoolean());
            assertEquals("Попытка выполнить запрос для несуществующего потока исполнения", unknown.path("message").asText());
        }
    }

    @Test
    void stackTraceGivesTheChildFramesThenTheParentFrames() throws Exception
    {
        Files.writeString(workspace.resolve("Helper.mod"), "y = 2\n");
        try (AdapterSession session = stoppedAt("x = 1\ncall Helper.mod\nwait 3000\n", "Helper.mod", 1))
        {
            List<JsonNode> frames = frames(session, 1);
            assertEquals(2, frames.size());
            // Frames read innermost first, each named "Module(): line, path [Module]".
            assertEquals("Helper(): 1, Helper.mod [Helper]", frames.get(0).path("name").asText());
            assertEquals("Main(): 2, Main.mod [Main]", frames.get(1).path("name").asText());
            JsonNode source = frames.get(0).path("source");
            assertEquals(workspace.resolve("Helper.mod").toString(), source.path("path").asText());
            // BigInteger(1, ...) treats the digest as a positive number, and %032x pads it to 32
            // hex digits, keeping leading zeros.
            String md5 = String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(Files.readAllBytes(workspace.resolve("Helper.mod")))));
            assertEquals("{\"algorithm\":\"MD5\",\"checksum\":\"" + md5 + "\"}", source.path("checksums").get(0).toString());

            session.request("continue", "{\"threadId\":1}");
            // Waits until the child has ended, so the thread is Main again and still running its
            // wait when stackTrace is sent.
            assertThreadsBecome(session, "[{\"id\":1,\"name\":\"Thread #1 (Main)\"}]");
            JsonNode running = session.request("stackTrace", "{\"threadId\":1}");
            assertEquals("The operation can't be performed while the thread is running", running.path("message").asText());
        }
    }

    @Test
    void scopesAndVariablesShowTheFrameAndExpandLists() throws IOException
    {
        try (AdapterSession session = stoppedAt(VARIABLES, "Main.mod", 4))
        {
            int frame = frames(session, 1).get(0).path("id").asInt();
            JsonNode scopes = session.request("scopes", "{\"frameId\":" + frame + "}").path("body").path("scopes");
            assertEquals(1, scopes.size());
            assertEquals("Local variables", scopes.get(0).path("name").asText());
            // The frame id also serves as the variables reference of its only scope.
            assertEquals(frame, scopes.get(0).path("variablesReference").asInt());

            JsonNode variables = variables(session, frame);
            // describe gives name, type, value, evaluateName and reference; a reference of 0 means
            // no children to expand.
            assertEquals("n Number 5 !n 0", describe(variables.get(0)));
            assertEquals("s String \"text\" !s 0", describe(variables.get(1)));
            JsonNode items = variables.get(2);
            assertEquals(3, items.path("indexedVariables").asInt());
            // The list's three items are expanded through its own reference, and their names are
            // their indexes.
            JsonNode children = variables(session, items.path("variablesReference").asInt());
            assertEquals("0 Number 1 !1 0", describe(children.get(0)));
            assertEquals("[2, 3]", children.get(1).path("value").asText());
            // The nested list [2, 3] gets a reference of its own and can be expanded further.
            assertTrue(children.get(1).path("variablesReference").asInt() > 0);

            session.request("continue", "{\"threadId\":1}");
            // Once the program runs, the old frame's scopes come back empty rather than as an
            // error.
            assertEquals("[]", session.request("scopes", "{\"frameId\":" + frame + "}").path("body").path("scopes").toString());
        }
    }

    @Test
    void setVariableAssignsFrameVariablesAndListItems() throws IOException
    {
        try (AdapterSession session = stoppedAt(VARIABLES, "Main.mod", 4))
        {
            int frame = frames(session, 1).get(0).path("id").asInt();
            JsonNode assigned = session.request("setVariable", "{\"variablesReference\":" + frame + ",\"name\":\"n\",\"value\":\"7\"}");
            // The reply body carries the new value with its type.
            assertEquals("{\"value\":\"7\",\"type\":\"Number\"}", assigned.path("body").toString());
            assertEquals("7", variables(session, frame).get(0).path("value").asText());
            int items = variables(session, frame).get(2).path("variablesReference").asInt();
            // List items are named by their index; the value is the string "a", with quotes
            // escaped inside the JSON.
            JsonNode item = session.request("setVariable", "{\"variablesReference\":" + items + ",\"name\":\"0\",\"value\":\"\\\"a\\\"\"}");
            assertEquals("\"a\"", item.path("body").path("value").asText());
            assertEquals("\"a\"", variables(session, items).get(0).path("value").asText());

            JsonNode unknown = session.request("setVariable", "{\"variablesReference\":" + frame + ",\"name\":\"nope\",\"value\":\"1\"}");
            assertFalse(unknown.path("success").asBoolean());
            assertEquals("Unknown variable 'nope'", unknown.path("message").asText());
            session.request("continue", "{\"threadId\":1}");
            // The same request fails once the thread is running.
            JsonNode running = session.request("setVariable", "{\"variablesReference\":" + frame + ",\"name\":\"n\",\"value\":\"1\"}");
            assertEquals("The operation can't be performed while the thread is running", running.path("message").asText());
        }
    }

    @Test
    void evaluateAnswersFromTheRuntime() throws IOException
    {
        try (AdapterSession session = stoppedAt(VARIABLES, "Main.mod", 4))
        {
            int frame = frames(session, 1).get(0).path("id").asInt();
            assertEquals("5", evaluate(session, frame, "!n", "watch").path("body").path("result").asText());
            // A hover on the list answers with its item count and a reference that the variables
            // request can expand.
            JsonNode list = evaluate(session, frame, "items", "hover").path("body");
            assertEquals(3, list.path("indexedVariables").asInt());
            variables(session, list.path("variablesReference").asInt());
            assertEquals("1", evaluate(session, frame, "!1", "repl").path("body").path("result").asText());
            JsonNode unknown = evaluate(session, frame, "nope", "watch");
            assertFalse(unknown.path("success").asBoolean());
            assertEquals("Can't evaluate 'nope'", unknown.path("message").asText());
            // Without a frameId the request fails with this message.
            assertEquals("No frame is selected.", session.request("evaluate", "{\"expression\":\"n\"}").path("message").asText());
            // For a blank expression, the body read as text is the expression itself.
            assertEquals("  ", evaluate(session, frame, "  ", "watch").path("body").asText());
        }
    }

    @Test
    void logPointsPrintAndConditionsAndHitCountsLimitTheStops() throws IOException
    {
        Files.writeString(workspace.resolve("Count.mod"), "c = 0\n");
        // Main's lines are: i = 1 (1), call (2), i = 2 (3), call (4), i = 3 (5), call (6).
        try (AdapterSession session = AdapterSession.start(workspace,
                "i = 1\ncall Count.mod\ni = 2\ncall Count.mod\ni = 3\ncall Count.mod\n"))
        {
            session.attach("");
            session.request("setBreakpoints", "{\"source\":" + session.source("Main.mod") + ",\"breakpoints\":["
                    + "{\"line\":3,\"logMessage\":\"i is {i}\"},{\"line\":4,\"condition\":\"i = 9\"},"
                    + "{\"line\":5,\"condition\":\"i = 2\"},{\"line\":1,\"hitCondition\":\"x\"}]}");
            session.request("setBreakpoints", "{\"source\":" + session.source("Count.mod")
                    + ",\"breakpoints\":[{\"line\":1,\"hitCondition\":\"2\"}]}");
            session.send("configurationDone", "{}");
            JsonNode notANumber = session.await(message -> message.path("body").path("breakpoint").path("line").asInt() == 1
                    && message.path("body").path("breakpoint").has("message"));
            assertEquals("The hit count must be a whole number", notANumber.path("body").path("breakpoint").path("message").asText());

            assertEquals("i is 1", session.output());
            session.stopped("breakpoint");
            assertEquals("Main(): 4", frameName(session, 1));
            session.request("continue", "{\"threadId\":1}");
            session.stopped("breakpoint");
            assertEquals("Main(): 5", frameName(session, 0));
            session.request("continue", "{\"threadId\":1}");
            // A third stop would hold the program; it ends instead.
            session.await(message -> "exited".equals(message.path("body").path("reason").asText()));
        }
    }

    @Test
    void unknownRequestsGetASuccessWithNoBody() throws IOException
    {
        try (AdapterSession session = AdapterSession.start(workspace, "wait 3000\n"))
        {
            // Unknown commands are answered the same way before attach and after the session has
            // begun.
            JsonNode before = session.request("someCommand", "{}");
            assertTrue(before.path("success").asBoolean() && !before.has("body"));
            session.begin("");
            JsonNode after = session.request("someCommand", "{}");
            assertTrue(after.path("success").asBoolean() && !after.has("body"));
        }
    }

    @Test
    void executorModeAndProjectLocationsMapModulesToFiles() throws IOException
    {
        Path module = workspace.resolve("Exec.mod");
        Files.writeString(module, "x = 1\n");
        // In executor mode the module is an absolute file path, taken as it is, with no roots; the
        // frame shows that path unchanged.
        try (AdapterSession executor = new AdapterSession(DebugAssemblyType.EXECUTOR, workspace.resolve("ws"), List.of(),
                module.toString()))
        {
            executor.begin(",\"stopOnEntry\":true");
            executor.stopped("entry");
            JsonNode frame = frames(executor, 1).get(0);
            assertEquals("Exec(): 1, " + module + " [Exec]", frame.path("name").asText());
            assertEquals(module.toString(), frame.path("source").path("path").asText());
        }

        // projectLocations maps the prefix "vendor/lib" to the libs folder, so the module
        // "vendor/lib/Util.mod" that Main calls resolves to the real library file.
        Path project = workspace.resolve("libs");
        Path library = Files.createDirectories(project.resolve("vendor/lib")).resolve("Util.mod");
        Files.writeString(library, "u = 1\n");
        Path main = Files.createDirectories(workspace.resolve("ws")).resolve("Main.mod");
        Files.writeString(main, "call vendor/lib/Util.mod\n");
        try (AdapterSession session = new AdapterSession(DebugAssemblyType.ELEMENT, main.getParent(),
                List.of(main.getParent(), project), "Main.mod"))
        {
            session.attach(",\"projectLocations\":{\"vendor/lib\":" + IdeSide.quote(project.toString()) + "}");
            // The breakpoint is set by the library file's real path, and the stop's source path
            // maps back to that same file.
            session.request("setBreakpoints", "{\"source\":{\"path\":" + IdeSide.quote(library.toString())
                    + "},\"breakpoints\":[{\"line\":1}]}");
            session.request("configurationDone", "{}");
            session.stopped("breakpoint");
            assertEquals(library.toString(), frames(session, 1).get(0).path("source").path("path").asText());
        }
    }

    private String startingLine(String attachArguments) throws IOException
    {
        // A fresh session is used for each call; the first console line after attach is the
        // starting line, in the chosen language.
        try (AdapterSession session = AdapterSession.start(workspace, "x = 1\n"))
        {
            session.send("attach", session.attachArguments(attachArguments));
            return session.output();
        }
    }

    private AdapterSession stoppedAt(String mainModule, String module, int line) throws IOException
    {
        // The caller owns the returned session and must close it; it is already stopped at the
        // breakpoint.
        AdapterSession session = AdapterSession.start(workspace, mainModule);
        session.attach("");
        session.request("setBreakpoints", "{\"source\":" + session.source(module) + ",\"breakpoints\":[{\"line\":" + line + "}]}");
        session.request("configurationDone", "{}");
        session.stopped("breakpoint");
        return session;
    }

    private static List<JsonNode> frames(IdeSide session, int threadId)
    {
        List<JsonNode> frames = new ArrayList<>();
        // A missing stackFrames array yields an empty list, and get(0) on it would then fail.
        session.request("stackTrace", "{\"threadId\":" + threadId + "}").path("body").path("stackFrames").forEach(frames::add);
        return frames;
    }

    /**
     * The frame's name without its module, as "Main(): 3".
     */
    private static String frameName(IdeSide session, int index)
    {
        String name = frames(session, 1).get(index).path("name").asText();
        // The name is cut at its first comma; a name without a comma makes substring throw.
        return name.substring(0, name.indexOf(','));
    }

    /**
     * A child target ends on the server's time, so its parent's name shows in the threads soon after.
     */
    private static void assertThreadsBecome(IdeSide session, String expected) throws InterruptedException
    {
        // Up to 100 tries, 50 ms apart (about 5 seconds); the final assertion then reports the
        // last value seen.
        for (int i = 0; i < 100 && !expected.equals(threads(session)); i++)
        {
            Thread.sleep(50);
        }
        assertEquals(expected, threads(session));
    }

    private static String threads(IdeSide session)
    {
        return session.request("threads", "{}").path("body").path("threads").toString();
    }

    private static JsonNode variables(IdeSide session, int reference)
    {
        return session.request("variables", "{\"variablesReference\":" + reference + "}").path("body").path("variables");
    }

    private static JsonNode evaluate(IdeSide session, int frame, String expression, String context)
    {
        // The expression is quoted because it may contain quotes; the context is inserted as it
        // is.
        return session.request("evaluate", "{\"frameId\":" + frame + ",\"expression\":" + IdeSide.quote(expression)
                + ",\"context\":\"" + context + "\"}");
    }

    private static String describe(JsonNode variable)
    {
        return variable.path("name").asText() + " " + variable.path("type").asText() + " " + variable.path("value").asText()
                + " " + variable.path("evaluateName").asText() + " " + variable.path("variablesReference").asInt();
    }
}
