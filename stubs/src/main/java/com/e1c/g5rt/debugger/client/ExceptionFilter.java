// Stand-in for an outside library: which raised exceptions stop the runtime.
package com.e1c.g5rt.debugger.client;

public enum ExceptionFilter
{
    RAISED, UNHANDLED;

    public static ExceptionFilter raisedException()
    {
        return RAISED;
    }

    public static ExceptionFilter unhandledException()
    {
        return UNHANDLED;
    }
}
