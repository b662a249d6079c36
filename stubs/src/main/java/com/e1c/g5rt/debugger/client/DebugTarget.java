// Stand-in for an outside library: a debug target as the debug server reports it.
package com.e1c.g5rt.debugger.client;

import static com.e1c.g5rt.debugger.client.MessageFormat.intOf;

import com.e1c.g5rt.core.debug.Reason;
import com.e1c.g5rt.core.debug.StackObjectInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class DebugTarget implements IDebugTarget
{
    private final DebugAgentsManager manager;
    private final String id;
    private final String name;
    private final String parentId;
    private volatile boolean suspended;
    private volatile Reason stopReason;
    private volatile String message = "";
    private volatile List<StackFrameInfo> frames = List.of();

    DebugTarget(DebugAgentsManager manager, String id, String name, String parentId)
    {
        this.manager = manager;
        this.id = id;
        this.name = name;
        this.parentId = parentId == null ? "" : parentId;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    String getParentId()
    {
        return parentId;
    }

    @Override
    public IDebugTarget parent()
    {
        return manager.getTarget(parentId);
    }

    @Override
    public IDebugTarget child()
    {
        return manager.childOf(id);
    }

    /**
     * A caller waiting for a suspended callee is suspended too.
     */
    @Override
    public boolean isSuspended()
    {
        return suspended || child().isSuspended();
    }

    @Override
    public Reason getStopReason()
    {
        return stopReason;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public List<StackFrameInfo> getFrames()
    {
        return frames;
    }

    @Override
    public StackFrameInfo getFrame(int frameId)
    {
        return frames.stream().filter(frame -> frame.getId() == frameId).findFirst().orElse(null);
    }

    @Override
    public void stepIn()
    {
        run("stepIn");
    }

    @Override
    public void stepOver()
    {
        run("stepOver");
    }

    @Override
    public void stepOut()
    {
        run("stepOut");
    }

    @Override
    public void resume()
    {
        run("resume");
    }

    @Override
    public void pause()
    {
        call("pause", Map.of());
    }

    @Override
    public void evaluate(int requestId, int frameId, String expression, EvaluateContext context)
    {
        Map<String, Object> reply = call("evaluate", Map.of("frame", frameId, "expression", expression));
        Object error = reply.get("error");
        StackObjectInfo result = error == null ? info(reply.get("result")) : null;
        answer(consumer -> {
            if (error == null)
            {
                consumer.onEvaluated(requestId, this, context, result);
            }
            else
            {
                consumer.onEvaluationFailed(requestId, this, context, (String)error);
            }
        });
    }

    @Override
    public void execute(int requestId, int parentVariableId, int frameId, String variableName, String value,
            boolean isIndex)
    {
        Map<String, Object> reply = call("execute", Map.of("frame", frameId, "parent", parentVariableId,
                "name", variableName, "value", value, "index", isIndex));
        Object error = reply.get("error");
        if (error == null)
        {
            // The frame's variables changed, so the kept copy is replaced.
            frames = frames(reply.get("frames"));
        }
        StackObjectInfo result = error == null ? info(reply.get("result")) : null;
        answer(consumer -> {
            if (error == null)
            {
                consumer.onExecuted(requestId, this, frameId, result);
            }
            else
            {
                consumer.onExecutionFailed(requestId, this, (String)error);
            }
        });
    }

    @Override
    public void getVariableInfo(int requestId, int variableId, String filter, int start, int count)
    {
        Map<String, Object> reply = call("variableInfo", Map.of("variable", variableId, "start", start,
                "count", count));
        Object error = reply.get("error");
        List<StackObjectInfo> children = new ArrayList<>();
        if (error == null)
        {
            ((List<?>)reply.get("children")).forEach(child -> children.add(info(child)));
        }
        answer(consumer -> {
            if (error == null)
            {
                consumer.onVariableInfoReceived(requestId, this, variableId, children);
            }
            else
            {
                consumer.onVariableInfoReceiveFailed(requestId, this, variableId, (String)error);
            }
        });
    }

    @Override
    public void requestFrames(int requestId)
    {
        frames = frames(call("frames", Map.of()).get("frames"));
        answer(consumer -> consumer.onCallStackReceived(requestId, this));
    }

    void onStopped(Map<String, Object> event)
    {
        stopReason = Reason.valueOf((String)event.get("reason"));
        message = (String)event.getOrDefault("message", "");
        frames = frames(event.get("frames"));
        suspended = true;
    }

    void onResumed()
    {
        suspended = false;
    }

    private void run(String command)
    {
        suspended = false;
        call(command, Map.of());
    }

    private Map<String, Object> call(String command, Map<String, Object> arguments)
    {
        Map<String, Object> withTarget = new HashMap<>(arguments);
        withTarget.put("target", id);
        return manager.connection().call(command, withTarget);
    }

    private void answer(Consumer<IDebugClientEventConsumer> answer)
    {
        manager.connection().deliver(() -> answer.accept(manager.consumer()));
    }

    private static List<StackFrameInfo> frames(Object list)
    {
        List<StackFrameInfo> result = new ArrayList<>();
        for (Object item : (List<?>)list)
        {
            Map<?, ?> frame = (Map<?, ?>)item;
            List<StackObjectInfo> variables = new ArrayList<>();
            ((List<?>)frame.get("variables")).forEach(variable -> variables.add(info(variable)));
            result.add(new StackFrameInfo(intOf(frame.get("id")), (String)frame.get("method"),
                    new StackFrameInfo.ModuleName((String)frame.get("module")), (String)frame.get("moduleId"),
                    intOf(frame.get("line")), ((String)frame.get("checksum")).getBytes(StandardCharsets.US_ASCII),
                    variables));
        }
        return result;
    }

    private static StackObjectInfo info(Object item)
    {
        Map<?, ?> map = (Map<?, ?>)item;
        return new StackObjectInfo((String)map.get("name"), (String)map.get("type"), (String)map.get("value"),
                intOf(map.get("id")), intOf(map.get("count")), intOf(map.get("index")));
    }
}
