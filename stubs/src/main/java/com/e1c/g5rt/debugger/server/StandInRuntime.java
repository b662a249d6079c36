// Stand-in for the runtime behind the debug server (a host program, not rebuilt here): it runs the
// small line language of the example modules so that every debugging job can be tried.
package com.e1c.g5rt.debugger.server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A module is run line by line as one debug target: blank and // lines are not code;
 * "name = value" sets a variable (an integer, a "string", another variable or a list [v, ...]);
 * raise "text" raises an exception; call MODULE runs that module as a child target and waits for
 * it; wait N keeps running N ms; any other line is a plain step.
 */
final class StandInRuntime
{
    private static final Pattern ASSIGNMENT = Pattern.compile("([A-Za-z_]\\w*)\\s*=\\s*(.+)");
    private static final Pattern INTEGER = Pattern.compile("-?\\d+");
    private static final Pattern CHILD = Pattern.compile("!(\\d+)");
    private static final Pattern PLACEHOLDER = Pattern.compile("%\\{([^}]*)}");
    private static final String AGENT = "agent-1";
    private static final int WAIT_SLICE_MILLIS = 10;

    private final List<Path> roots;
    private final String firstModuleId;
    private final boolean stopOnEntry;
    private final Consumer<Map<String, Object>> events;
    private final Map<String, Target> targets = new HashMap<>();
    private final Map<String, List<Breakpoint>> breakpoints = new HashMap<>();
    private List<?> exceptionFilters = List.of();
    private List<?> functionPatterns = List.of();
    private boolean pauseRequested;
    private String step;
    private Target stepOrigin;
    private boolean runOn;
    private boolean aborted;
    private int lastTargetNumber;

    StandInRuntime(List<Path> roots, String firstModuleId, boolean stopOnEntry, Consumer<Map<String, Object>> events)
    {
        this.roots = roots;
        this.firstModuleId = firstModuleId;
        this.stopOnEntry = stopOnEntry;
        this.events = events;
    }

    /**
     * The path of a module id: an absolute id stands for itself, else the first root holding it.
     */
    Path resolve(String moduleId)
    {
        Path path = Paths.get(moduleId);
        if (path.isAbsolute())
        {
            return path;
        }
        return roots.stream().map(root -> root.resolve(moduleId)).filter(Files::isRegularFile).findFirst().orElse(path);
    }

    void start()
    {
        Thread program = new Thread(() -> {
            try
            {
                emit("agentAttached", Map.of("agent", AGENT));
                runTarget(null, firstModuleId);
            }
            catch (IOException | InterruptedException e)
            {
                System.err.println("The program stopped: " + e);
            }
            synchronized (this)
            {
                if (!aborted)
                {
                    emit("agentDetached", Map.of("agent", AGENT));
                    emit("sessionShutdown", Map.of());
                }
            }
        }, "stand-in-program");
        program.setDaemon(true);
        program.start();
    }

    synchronized List<Object> setBreakpoints(String moduleId, List<?> requested)
    {
        List<String> lines;
        try
        {
            lines = Files.readAllLines(resolve(moduleId));
        }
        catch (IOException e)
        {
            lines = List.of();
        }
        List<Breakpoint> kept = new ArrayList<>();
        List<Object> answers = new ArrayList<>();
        for (Object item : requested)
        {
            Map<?, ?> map = (Map<?, ?>)item;
            Breakpoint breakpoint = new Breakpoint(((Number)map.get("line")).intValue(), (String)map.get("condition"),
                    (String)map.get("logMessage"), ((Number)map.get("hitCount")).intValue());
            String error = null;
            if (breakpoint.line < 1 || breakpoint.line > lines.size() || !isCode(lines.get(breakpoint.line - 1).trim()))
            {
                error = "There is no code at line " + breakpoint.line;
            }
            else if (breakpoint.hitCount < 0)
            {
                error = "The hit count must be a whole number";
            }
            else
            {
                kept.add(breakpoint);
            }
            answers.add(error == null ? Map.of() : Map.of("error", error));
        }
        breakpoints.put(moduleId, kept);
        return answers;
    }

    synchronized void setExceptionFilters(List<?> filters)
    {
        exceptionFilters = filters;
    }

    synchronized void setFunctionBreakpoints(List<?> patterns)
    {
        functionPatterns = patterns;
    }

    /**
     * resume, stepIn, stepOver or stepOut of a suspended target.
     */
    synchronized void resume(String targetId, String command)
    {
        Target target = targets.get(targetId);
        if (target == null || !target.suspended)
        {
            return;
        }
        step = "resume".equals(command) ? null : command;
        stepOrigin = target;
        target.suspended = false;
        emit("targetResumed", Map.of("target", targetId));
        notifyAll();
    }

    synchronized void pause()
    {
        pauseRequested = true;
    }

    /**
     * The client left and the program runs on: nothing stops it any more.
     */
    synchronized void runOn()
    {
        runOn = true;
        targets.values().forEach(target -> target.suspended = false);
        notifyAll();
    }

    synchronized void abort()
    {
        aborted = true;
        notifyAll();
    }

    synchronized Map<String, Object> frames(String targetId)
    {
        Target target = targets.get(targetId);
        return target == null ? error("Unknown target " + targetId) : Map.of("frames", List.of(target.frame()));
    }

    /**
     * A variable name (with or without a leading "!"), "!N" for the child with evaluation index N,
     * or a literal.
     */
    synchronized Map<String, Object> evaluate(String targetId, String expression)
    {
        Target target = targets.get(targetId);
        Object value = target == null ? null : target.valueOf(expression);
        if (value == null)
        {
            return error("Can't evaluate '" + expression + "'");
        }
        return Map.of("result", target.info(expression, value, 0));
    }

    /**
     * Assigns a literal to a frame variable (parent 0) or to a child of the list with the parent's
     * id, named by its position or, for an index, by its evaluation index.
     */
    synchronized Map<String, Object> execute(String targetId, int parent, String name, String value, boolean index)
    {
        Target target = targets.get(targetId);
        Object newValue = target == null ? null : target.parse(value);
        if (newValue == null)
        {
            return error("Can't assign '" + value + "'");
        }
        if (parent == 0 && target.variables.containsKey(name))
        {
            target.variables.put(name, newValue);
        }
        else
        {
            int[] child = index ? target.child(name) : new int[] { parent, INTEGER.matcher(name).matches() ? Integer.parseInt(name) : -1 };
            ListValue list = child == null ? null : target.lists.get(child[0]);
            if (list == null || child[1] < 0 || child[1] >= list.items.size())
            {
                return error("Unknown variable '" + name + "'");
            }
            list.items.set(child[1], newValue);
        }
        return Map.of("result", target.info(name, newValue, 0), "frames", List.of(target.frame()));
    }

    synchronized Map<String, Object> variableInfo(String targetId, int variableId, int start, int count)
    {
        Target target = targets.get(targetId);
        ListValue list = target == null ? null : target.lists.get(variableId);
        if (list == null)
        {
            return error("Unknown variable " + variableId);
        }
        List<Object> children = new ArrayList<>();
        for (int i = start; i < list.items.size() && i < start + count; i++)
        {
            children.add(target.info(String.valueOf(i), list.items.get(i), target.evaluationIndex(list.id, i)));
        }
        return Map.of("children", children);
    }

    private void runTarget(Target parent, String moduleId) throws IOException, InterruptedException
    {
        Target target;
        synchronized (this)
        {
            target = new Target(parent, moduleId);
            targets.put(target.id, target);
            emit("targetStarted", Map.of("target", target.id, "name", target.name, "parent",
                    parent == null ? "" : parent.id, "agent", AGENT));
        }
        boolean entering = true;
        for (int i = 0; i < target.lines.size() && !target.ended && !isAborted(); i++)
        {
            String text = target.lines.get(i).trim();
            if (isCode(text))
            {
                synchronized (this)
                {
                    target.line = i + 1;
                    checkStops(target, entering);
                }
                entering = false;
                execute(target, text);
            }
        }
        synchronized (this)
        {
            targets.remove(target.id);
            if (stepOrigin == target)
            {
                // A step that leaves a target stops at the next line of its caller.
                stepOrigin = target.parent;
                step = step == null ? null : "stepOver";
            }
            emit("targetExited", Map.of("target", target.id));
        }
    }

    private synchronized boolean isAborted()
    {
        return aborted;
    }

    private void checkStops(Target target, boolean entering) throws InterruptedException
    {
        if (runOn)
        {
            return;
        }
        if (entering && target.parent == null && stopOnEntry)
        {
            stop(target, "Entry", null);
        }
        else if (entering && functionPatterns.stream().anyMatch(pattern -> target.name.equalsIgnoreCase((String)pattern)))
        {
            stop(target, "FunctionBreakpoint", null);
        }
        else if ("stepIn".equals(step) || "stepOver".equals(step) && target == stepOrigin
                || "stepOut".equals(step) && stepOrigin != null && target == stepOrigin.parent)
        {
            stop(target, "Step", null);
        }
        else if (pauseRequested)
        {
            stop(target, "Pause", null);
        }
        else
        {
            Breakpoint breakpoint = breakpoints.getOrDefault(target.moduleId, List.of())
                .stream()
                .filter(candidate -> candidate.line == target.line)
                .findFirst()
                .orElse(null);
            if (breakpoint == null || !target.holds(breakpoint.condition)
                    || ++breakpoint.hits != breakpoint.hitCount && breakpoint.hitCount > 0)
            {
                return;
            }
            if (breakpoint.logMessage.isEmpty())
            {
                stop(target, "Breakpoint", null);
            }
            else
            {
                emit("logPoint", Map.of("message", target.fill(breakpoint.logMessage)));
            }
        }
    }

    private void stop(Target target, String reason, String message) throws InterruptedException
    {
        step = null;
        stepOrigin = null;
        pauseRequested = false;
        target.suspended = true;
        Map<String, Object> event = new HashMap<>(Map.of("target", target.id, "reason", reason, "frames",
                List.of(target.frame())));
        if (message != null)
        {
            event.put("message", message);
        }
        emit("targetStopped", event);
        while (target.suspended && !aborted)
        {
            wait();
        }
    }

    private void execute(Target target, String text) throws IOException, InterruptedException
    {
        if (text.startsWith("wait "))
        {
            // Waits in slices, so a pause stops the target inside the wait.
            for (long left = Long.parseLong(text.substring(5).trim()); left > 0 && !isAborted(); left -= WAIT_SLICE_MILLIS)
            {
                Thread.sleep(Math.min(left, WAIT_SLICE_MILLIS));
                synchronized (this)
                {
                    if (pauseRequested && !runOn)
                    {
                        stop(target, "Pause", null);
                    }
                }
            }
        }
        else if (text.startsWith("call "))
        {
            String called = text.substring(5).trim();
            Path caller = Paths.get(target.moduleId);
            // In a module named by an absolute path, a relative call names a module beside it.
            runTarget(target, caller.isAbsolute() && !Paths.get(called).isAbsolute()
                    ? caller.resolveSibling(called).toString()
                    : called);
        }
        else
        {
            synchronized (this)
            {
                Matcher assignment = ASSIGNMENT.matcher(text);
                if (text.startsWith("raise "))
                {
                    if (!exceptionFilters.isEmpty() && !runOn)
                    {
                        stop(target, "Exception", unquote(text.substring(6).trim()));
                    }
                    target.ended = true;
                }
                else if (assignment.matches())
                {
                    Object value = target.parse(assignment.group(2));
                    if (value != null)
                    {
                        target.variables.put(assignment.group(1), value);
                    }
                }
            }
        }
    }

    private void emit(String type, Map<String, Object> event)
    {
        Map<String, Object> message = new HashMap<>(event);
        message.put("type", type);
        events.accept(message);
    }

    private static Map<String, Object> error(String text)
    {
        return Map.of("error", text);
    }

    private static boolean isCode(String text)
    {
        return !text.isEmpty() && !text.startsWith("//");
    }

    private static String unquote(String text)
    {
        return text.substring(1, text.length() - 1).replace("\\\"", "\"");
    }

    private static boolean isQuoted(String text)
    {
        return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"");
    }

    private static String render(Object value)
    {
        if (value instanceof ListValue)
        {
            return ((ListValue)value).items.stream().map(StandInRuntime::render).collect(Collectors.joining(", ", "[", "]"));
        }
        return value instanceof String ? '"' + (String)value + '"' : value.toString();
    }

    private static final class Breakpoint
    {
        private final int line;
        private final String condition;
        private final String logMessage;
        private final int hitCount;
        private int hits;

        private Breakpoint(int line, String condition, String logMessage, int hitCount)
        {
            this.line = line;
            this.condition = condition;
            this.logMessage = logMessage;
            this.hitCount = hitCount;
        }
    }

    private static final class ListValue
    {
        private final int id;
        private final List<Object> items;

        private ListValue(int id, List<Object> items)
        {
            this.id = id;
            this.items = items;
        }
    }

    private final class Target
    {
        private final String id;
        private final String name;
        private final String moduleId;
        private final Target parent;
        private final List<String> lines;
        private final String checksum;
        private final Map<String, Object> variables = new LinkedHashMap<>();
        private final Map<Integer, ListValue> lists = new HashMap<>();
        /**
         * The list id and position of each child listed so far; its evaluation index is its place
         * here plus one.
         */
        private final List<int[]> evaluated = new ArrayList<>();
        private int line;
        private boolean suspended;
        private boolean ended;

        private Target(Target parent, String moduleId) throws IOException
        {
            byte[] bytes = Files.readAllBytes(resolve(moduleId));
            String fileName = Paths.get(moduleId).getFileName().toString();
            this.id = "target-" + ++lastTargetNumber;
            this.name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
            this.moduleId = moduleId;
            this.parent = parent;
            this.lines = List.of(new String(bytes, StandardCharsets.UTF_8).split("\r?\n", -1));
            try
            {
                this.checksum = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new IllegalStateException(e);
            }
        }

        private Map<String, Object> frame()
        {
            List<Object> frameVariables = new ArrayList<>();
            variables.forEach((variable, value) -> frameVariables.add(info(variable, value, 0)));
            return Map.of("id", 0, "method", name, "module", name, "moduleId", moduleId, "line", line, "checksum",
                    checksum, "variables", frameVariables);
        }

        private Map<String, Object> info(String variable, Object value, int evaluationIndex)
        {
            boolean list = value instanceof ListValue;
            return Map.of("name", variable, "type", list ? "List" : value instanceof String ? "String" : "Number",
                    "value", render(value), "id", list ? ((ListValue)value).id : 0, "count",
                    list ? ((ListValue)value).items.size() : 0, "index", evaluationIndex);
        }

        private int evaluationIndex(int listId, int position)
        {
            for (int i = 0; i < evaluated.size(); i++)
            {
                if (evaluated.get(i)[0] == listId && evaluated.get(i)[1] == position)
                {
                    return i + 1;
                }
            }
            evaluated.add(new int[] { listId, position });
            return evaluated.size();
        }

        private int[] child(String evaluationIndex)
        {
            int index = INTEGER.matcher(evaluationIndex).matches() ? Integer.parseInt(evaluationIndex) : 0;
            return index < 1 || index > evaluated.size() ? null : evaluated.get(index - 1);
        }

        private Object valueOf(String expression)
        {
            String text = expression.trim();
            Matcher child = CHILD.matcher(text);
            if (child.matches())
            {
                int[] position = child(child.group(1));
                ListValue list = position == null ? null : lists.get(position[0]);
                return list == null || position[1] >= list.items.size() ? null : list.items.get(position[1]);
            }
            return parse(text.startsWith("!") ? text.substring(1) : text);
        }

        /**
         * An integer, a "string", a list [v, ...] or a variable's name; null for anything else.
         */
        private Object parse(String expression)
        {
            String text = expression.trim();
            if (INTEGER.matcher(text).matches())
            {
                return Long.valueOf(text);
            }
            if (isQuoted(text))
            {
                return unquote(text);
            }
            if (text.startsWith("[") && text.endsWith("]"))
            {
                List<Object> items = new ArrayList<>();
                for (String item : splitItems(text.substring(1, text.length() - 1)))
                {
                    Object value = parse(item);
                    if (value == null)
                    {
                        return null;
                    }
                    items.add(value);
                }
                ListValue list = new ListValue(lists.size() + 1, items);
                lists.put(list.id, list);
                return list;
            }
            return variables.get(text);
        }

        /**
         * An empty condition holds; "name = value" holds when the variable shows that value.
         */
        private boolean holds(String condition)
        {
            if (condition.isBlank())
            {
                return true;
            }
            Matcher matcher = ASSIGNMENT.matcher(condition.trim());
            if (!matcher.matches())
            {
                return false;
            }
            Object actual = variables.get(matcher.group(1));
            Object expected = parse(matcher.group(2));
            return actual != null && expected != null && render(actual).equals(render(expected));
        }

        /**
         * The log message is a string literal; each %{expression} in it is replaced by its value.
         */
        private String fill(String logMessage)
        {
            String text = logMessage.trim();
            Matcher placeholder = PLACEHOLDER.matcher(isQuoted(text) ? unquote(text) : text);
            StringBuilder result = new StringBuilder();
            while (placeholder.find())
            {
                Object value = valueOf(placeholder.group(1));
                String shown = value == null ? placeholder.group() : value instanceof String ? (String)value : render(value);
                placeholder.appendReplacement(result, Matcher.quoteReplacement(shown));
            }
            return placeholder.appendTail(result).toString();
        }

        private List<String> splitItems(String text)
        {
            List<String> items = new ArrayList<>();
            int depth = 0;
            boolean quoted = false;
            int start = 0;
            for (int i = 0; i < text.length(); i++)
            {
                char symbol = text.charAt(i);
                quoted ^= symbol == '"';
                depth += quoted ? 0 : symbol == '[' ? 1 : symbol == ']' ? -1 : 0;
                if (symbol == ',' && depth == 0 && !quoted)
                {
                    items.add(text.substring(start, i));
                    start = i + 1;
                }
            }
            if (!text.isBlank())
            {
                items.add(text.substring(start));
            }
            return items;
        }
    }
}
