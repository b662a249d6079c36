// Stand-in for an outside library: keeps the agents and targets the debug server reports.
package com.e1c.g5rt.debugger.client;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class DebugAgentsManager implements IDebugAgentsManager
{
    private final IConnection connection;
    private final Locale locale;
    private final Map<String, DebugTarget> targets = new ConcurrentHashMap<>();
    private final Map<String, List<String>> agentTargets = new ConcurrentHashMap<>();
    private IDebugClientEventConsumer consumer;

    DebugAgentsManager(IConnection connection, Locale locale)
    {
        this.connection = connection;
        this.locale = locale;
    }

    @Override
    public Locale locale()
    {
        return locale;
    }

    @Override
    public IConnection connection()
    {
        return connection;
    }

    @Override
    public void setConsumer(IDebugClientEventConsumer consumer)
    {
        this.consumer = consumer;
    }

    IDebugClientEventConsumer consumer()
    {
        return consumer;
    }

    @Override
    public IDebugTarget getTarget(String targetId)
    {
        IDebugTarget target = targetId == null ? null : targets.get(targetId);
        return target == null ? NullDebugTarget.INSTANCE : target;
    }

    /**
     * The target whose parent is the given one, or NullDebugTarget.INSTANCE.
     */
    IDebugTarget childOf(String targetId)
    {
        return targets.values()
            .stream()
            .filter(target -> target.getParentId().equals(targetId))
            .findFirst()
            .map(IDebugTarget.class::cast)
            .orElse(NullDebugTarget.INSTANCE);
    }

    @Override
    public void onEvent(String type, Map<String, Object> event)
    {
        String agentId = (String)event.get("agent");
        String targetId = (String)event.get("target");
        DebugTarget target = targets.get(targetId == null ? "" : targetId);
        switch (type)
        {
        case "agentAttached":
            List<String> ids = new CopyOnWriteArrayList<>();
            agentTargets.put(agentId, ids);
            consumer.onDebugAgentAttached(() -> ids);
            break;
        case "agentDetached":
            List<String> detached = agentTargets.remove(agentId);
            if (detached != null)
            {
                consumer.onDebugAgentDetached(() -> detached);
            }
            break;
        case "targetStarted":
            DebugTarget started = new DebugTarget(this, targetId, (String)event.get("name"),
                    (String)event.get("parent"));
            targets.put(targetId, started);
            agentTargets.computeIfAbsent(agentId, id -> new CopyOnWriteArrayList<>()).add(targetId);
            consumer.onDebugTargetStarted(started);
            break;
        case "targetStopped":
            target.onStopped(event);
            consumer.onDebugTargetStopped(target);
            break;
        case "targetResumed":
            target.onResumed();
            consumer.onDebugTargetResumed(target);
            break;
        case "targetExited":
            // Reported while the target still resolves, so its thread can be found; dropped after.
            consumer.onDebugTargetExited(target);
            targets.remove(targetId);
            agentTargets.values().forEach(list -> list.remove(targetId));
            break;
        case "logPoint":
            consumer.onLogPointReached((String)event.get("message"));
            break;
        default:
            break;
        }
    }
}
