// Stand-in for an outside library: the target that stands for "no target".
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.Reason;

import java.util.List;

/**
 * Id "", its own parent and child, never suspended; requests do nothing.
 */
public final class NullDebugTarget implements IDebugTarget
{
    public static final NullDebugTarget INSTANCE = new NullDebugTarget();

    private NullDebugTarget()
    {
    }

    @Override
    public String getId()
    {
        return "";
    }

    @Override
    public String getName()
    {
        return "";
    }

    @Override
    public IDebugTarget parent()
    {
        return this;
    }

    @Override
    public IDebugTarget child()
    {
        return this;
    }

    @Override
    public boolean isSuspended()
    {
        return false;
    }

    @Override
    public Reason getStopReason()
    {
        return null;
    }

    @Override
    public String getMessage()
    {
        return "";
    }

    @Override
    public List<StackFrameInfo> getFrames()
    {
        return List.of();
    }

    @Override
    public StackFrameInfo getFrame(int frameId)
    {
        return null;
    }

    @Override
    public void stepIn()
    {
    }

    @Override
    public void stepOver()
    {
    }

    @Override
    public void stepOut()
    {
    }

    @Override
    public void pause()
    {
    }

    @Override
    public void resume()
    {
    }

    @Override
    public void evaluate(int requestId, int frameId, String expression, EvaluateContext context)
    {
    }

    @Override
    public void execute(int requestId, int parentVariableId, int frameId, String variableName, String value,
            boolean isIndex)
    {
    }

    @Override
    public void getVariableInfo(int requestId, int variableId, String filter, int start, int count)
    {
    }

    @Override
    public void requestFrames(int requestId)
    {
    }
}
