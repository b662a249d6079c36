// Stand-in for an outside library: the debug client that the adapter drives.
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.BreakpointAnswer;
import com.e1c.g5rt.core.debug.BreakpointInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the breakpoints, exception filters and function breakpoints, answers breakpoints as
 * unverified before connect and sends all of them at connect and on every change after it.
 */
public final class DebugClient implements IDebugClient
{
    private final IDebugClientEventConsumer consumer;
    private final IDebugAgentsManager agentsManager;
    private final IConnection connection;
    private final Map<String, BreakpointInfo[]> breakpoints = new LinkedHashMap<>();
    private final Set<ExceptionFilter> exceptionFilters = EnumSet.noneOf(ExceptionFilter.class);
    private String[] functionPatterns = new String[0];
    private DebuggingStartOptions startOptions;
    private volatile boolean attached;

    public DebugClient(IDebugClientEventConsumer consumer, IDebugAgentsManager agentsManager)
    {
        this.consumer = consumer;
        this.agentsManager = agentsManager;
        this.connection = agentsManager.connection();
        agentsManager.setConsumer(consumer);
    }

    public static IDebugAgentsManager createAgentsManager(IConnection connection, Locale locale)
    {
        return new DebugAgentsManager(connection, locale);
    }

    public void setStartOptions(DebuggingStartOptions startOptions)
    {
        this.startOptions = startOptions;
    }

    public DebuggingStartOptions getStartOptions()
    {
        return startOptions;
    }

    @Override
    public Locale locale()
    {
        return agentsManager.locale();
    }

    @Override
    public boolean isAttached()
    {
        return attached;
    }

    @Override
    public IDebugTarget getDebugTarget(String targetId)
    {
        return agentsManager.getTarget(targetId);
    }

    @Override
    public void setBreakpoints(int requestId, String moduleId, BreakpointInfo[] moduleBreakpoints)
    {
        breakpoints.put(moduleId, moduleBreakpoints);
        if (!connection.isConnected())
        {
            BreakpointAnswer[] answers = new BreakpointAnswer[moduleBreakpoints.length];
            for (int i = 0; i < answers.length; i++)
            {
                answers[i] = new BreakpointAnswer(moduleBreakpoints[i], BreakpointAnswer.Status.UNVERIFIED, null);
            }
            consumer.onSetBreakpointsResponse(requestId, answers);
            return;
        }
        BreakpointAnswer[] answers = sendBreakpoints(moduleId, moduleBreakpoints);
        connection.deliver(() -> consumer.onSetBreakpointsResponse(requestId, answers));
    }

    @Override
    public void clearExceptionFilters()
    {
        exceptionFilters.clear();
        sendExceptionFiltersIfConnected();
    }

    @Override
    public void setExceptionFilter(ExceptionFilter filter)
    {
        exceptionFilters.add(filter);
        sendExceptionFiltersIfConnected();
    }

    @Override
    public void setFunctionBreakpoints(String[] patterns)
    {
        functionPatterns = patterns.clone();
        if (connection.isConnected())
        {
            sendFunctionBreakpoints();
        }
    }

    @Override
    public void detach()
    {
        if (!connection.isConnected())
        {
            return;
        }
        connection.call("detach", Map.of());
        connection.disconnect();
        attached = false;
        connection.deliver(consumer::onDetached);
    }

    /**
     * Called by the connection once the server took the attach: sends what was set before it and
     * reports the server's verdicts on the breakpoints.
     */
    public void onConnected()
    {
        attached = true;
        breakpoints.forEach((moduleId, moduleBreakpoints) -> {
            for (BreakpointAnswer answer : sendBreakpoints(moduleId, moduleBreakpoints))
            {
                connection.deliver(() -> consumer.onBreakpointStateChanged(answer));
            }
        });
        sendExceptionFiltersIfConnected();
        sendFunctionBreakpoints();
        connection.deliver(consumer::onAttached);
    }

    /**
     * A failed transport means the connection is lost; an error status or an unreadable answer is
     * a connection error.
     */
    public void onConnectionLost(Throwable cause)
    {
        attached = false;
        if (cause instanceof IOException)
        {
            consumer.onDisconnect();
        }
        else
        {
            consumer.onConnectionError(cause);
        }
    }

    public void onEvent(Map<String, Object> event)
    {
        String type = (String)event.get("type");
        switch (type)
        {
        case "sessionShutdown":
            attached = false;
            connection.disconnect();
            consumer.onSessionShutdown();
            break;
        case "detached":
            attached = false;
            connection.disconnect();
            consumer.onDetached((String)event.get("reason"));
            break;
        default:
            agentsManager.onEvent(type, event);
        }
    }

    private BreakpointAnswer[] sendBreakpoints(String moduleId, BreakpointInfo[] moduleBreakpoints)
    {
        List<Object> sent = new ArrayList<>();
        for (BreakpointInfo breakpoint : moduleBreakpoints)
        {
            sent.add(Map.of("line", breakpoint.getLineNumber(), "condition", breakpoint.getCondition(),
                    "logMessage", breakpoint.getLogMessage(), "hitCount", breakpoint.getHitCount()));
        }
        Map<String, Object> reply = connection.call("setBreakpoints", Map.of("module", moduleId, "breakpoints", sent));
        List<?> verdicts = (List<?>)reply.get("answers");
        BreakpointAnswer[] answers = new BreakpointAnswer[moduleBreakpoints.length];
        for (int i = 0; i < answers.length; i++)
        {
            String error = (String)((Map<?, ?>)verdicts.get(i)).get("error");
            answers[i] = new BreakpointAnswer(moduleBreakpoints[i],
                    error == null ? BreakpointAnswer.Status.VERIFIED : BreakpointAnswer.Status.ERROR, error);
        }
        return answers;
    }

    private void sendExceptionFiltersIfConnected()
    {
        if (connection.isConnected())
        {
            connection.call("setExceptionFilters", Map.of("filters", new ArrayList<>(exceptionFilters)));
        }
    }

    private void sendFunctionBreakpoints()
    {
        connection.call("setFunctionBreakpoints", Map.of("patterns", List.of(functionPatterns)));
    }
}
