// Stand-in for an outside library: what the adapter asks of the debug client.
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.BreakpointInfo;

import java.util.Locale;

public interface IDebugClient
{
    Locale locale();

    boolean isAttached();

    /**
     * Tells the server, after which isAttached is false and onDetached follows.
     */
    void detach();

    IDebugTarget getDebugTarget(String targetId);

    /**
     * Replaces the breakpoints of the module; the answers come through onSetBreakpointsResponse
     * under requestId.
     */
    void setBreakpoints(int requestId, String moduleId, BreakpointInfo[] breakpoints);

    void clearExceptionFilters();

    void setExceptionFilter(ExceptionFilter filter);

    void setFunctionBreakpoints(String[] patterns);
}
