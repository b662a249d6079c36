// Stand-in for an outside library: why a debug target stopped.
package com.e1c.g5rt.core.debug;

public enum Reason
{
    Entry, Step, Pause, Breakpoint, Exception, BreakpointException, FunctionBreakpoint
}
