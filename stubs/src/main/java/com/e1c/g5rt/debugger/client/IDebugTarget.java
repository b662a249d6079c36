// Stand-in for an outside library: one running program context of the runtime.
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.Reason;

import java.util.List;

/**
 * The request methods answer through the event consumer under the request id they are given.
 */
public interface IDebugTarget
{
    String getId();

    String getName();

    /**
     * The caller of this target, or NullDebugTarget.INSTANCE.
     */
    IDebugTarget parent();

    /**
     * The target this one called and waits for, or NullDebugTarget.INSTANCE.
     */
    IDebugTarget child();

    boolean isSuspended();

    Reason getStopReason();

    /**
     * The exception text of an exception stop.
     */
    String getMessage();

    List<StackFrameInfo> getFrames();

    StackFrameInfo getFrame(int frameId);

    void stepIn();

    void stepOver();

    void stepOut();

    void pause();

    void resume();

    void evaluate(int requestId, int frameId, String expression, EvaluateContext context);

    void execute(int requestId, int parentVariableId, int frameId, String variableName, String value,
            boolean isIndex);

    void getVariableInfo(int requestId, int variableId, String filter, int start, int count);

    void requestFrames(int requestId);
}
