// Stand-in for an outside library: the debugger's own failure, whose message is shown to the user.
package com.e1c.g5rt.debugger.protocol;

public class DebuggerException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public DebuggerException(String message)
    {
        super(message);
    }

    public DebuggerException(Throwable cause)
    {
        super(cause);
    }

    public DebuggerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
