// Stand-in for an outside library: the debug server's verdict on one breakpoint.
package com.e1c.g5rt.core.debug;

public final class BreakpointAnswer
{
    public enum Status
    {
        VERIFIED, UNVERIFIED, ERROR, UNINTENDED
    }

    private final IBreakpoint breakpoint;
    private final Status status;
    private final String error;

    public BreakpointAnswer(IBreakpoint breakpoint, Status status, String error)
    {
        this.breakpoint = breakpoint;
        this.status = status;
        this.error = error;
    }

    public IBreakpoint getBreakpoint()
    {
        return breakpoint;
    }

    public Status getStatus()
    {
        return status;
    }

    /**
     * The server's text for an ERROR answer, else null.
     */
    public String getError()
    {
        return error;
    }
}
