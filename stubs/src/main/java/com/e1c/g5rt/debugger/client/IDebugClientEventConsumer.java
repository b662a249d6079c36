// Stand-in for an outside library: receives the debug server's events and the answers to requests.
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.BreakpointAnswer;
import com.e1c.g5rt.core.debug.IStackObjectInfo;
import com.e1c.g5rt.core.debug.StackObjectInfo;

import java.util.Collection;

/**
 * Called on the library's own thread, under the client's locale and holding the sync object given
 * to the connection; a setBreakpoints before connect is answered on the caller's thread.
 */
public interface IDebugClientEventConsumer
{
    void onAttached();

    void onDetached();

    void onDetached(String reason);

    void onSessionShutdown();

    void onDisconnect();

    void onConnectionError(Throwable cause);

    void onDebugAgentAttached(IDebugAgent debugAgent);

    void onDebugAgentDetached(IDebugAgent debugAgent);

    void onDebugTargetStarted(IDebugTarget debugTarget);

    void onDebugTargetStopped(IDebugTarget debugTarget);

    void onDebugTargetResumed(IDebugTarget debugTarget);

    void onDebugTargetExited(IDebugTarget debugTarget);

    void onDebugTargetExited(String targetId);

    void onEvaluated(int requestId, IDebugTarget debugTarget, EvaluateContext context, IStackObjectInfo info);

    void onEvaluationFailed(int requestId, IDebugTarget debugTarget, EvaluateContext context, String error);

    void onVariableInfoReceived(int requestId, IDebugTarget debugTarget, int variableId,
            Collection<StackObjectInfo> infos);

    void onVariableInfoReceiveFailed(int requestId, IDebugTarget debugTarget, int variableId, String error);

    void onCallStackReceived(int requestId, IDebugTarget target);

    void onExecuted(int requestId, IDebugTarget debugTarget, int frameId, IStackObjectInfo variable);

    void onExecutionFailed(int requestId, IDebugTarget debugTarget, String error);

    void onSetBreakpointsResponse(int requestId, BreakpointAnswer[] answers);

    void onBreakpointStateChanged(BreakpointAnswer answer);

    void onLogPointReached(String message);
}
