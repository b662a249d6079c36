// Stand-in for an outside library: the debug server can't be reached or refuses the client.
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.debugger.protocol.DebuggerException;

public class DebugServerConnectionException extends DebuggerException
{
    private static final long serialVersionUID = 1L;

    public DebugServerConnectionException(String message)
    {
        super(message);
    }

    /**
     * Keeps the cause's message, so the user reads it rather than the cause's class name.
     */
    public DebugServerConnectionException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
