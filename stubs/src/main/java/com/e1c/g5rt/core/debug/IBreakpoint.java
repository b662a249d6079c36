// Stand-in for an outside library: a line breakpoint in a module.
package com.e1c.g5rt.core.debug;

public interface IBreakpoint
{
    int getIdentifier();

    String getModuleId();

    int getLineNumber();

    String getCondition();

    String getLogMessage();

    int getHitCount();
}
