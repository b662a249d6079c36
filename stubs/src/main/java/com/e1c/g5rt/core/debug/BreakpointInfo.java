// Stand-in for an outside library: a line breakpoint with an identifier unique in the process.
package com.e1c.g5rt.core.debug;

import java.util.concurrent.atomic.AtomicInteger;

public final class BreakpointInfo implements IBreakpoint
{
    private static final AtomicInteger LAST_IDENTIFIER = new AtomicInteger();

    private final int identifier;
    private final String moduleId;
    private final int lineNumber;
    private final String condition;
    private final String logMessage;
    private final int hitCount;

    private BreakpointInfo(String moduleId, int lineNumber, String condition, String logMessage, int hitCount)
    {
        this.identifier = LAST_IDENTIFIER.incrementAndGet();
        this.moduleId = moduleId;
        this.lineNumber = lineNumber;
        this.condition = condition;
        this.logMessage = logMessage;
        this.hitCount = hitCount;
    }

    /**
     * An empty condition or log message means none; a hit count of 0 means every hit stops.
     */
    public static BreakpointInfo build(String moduleId, int lineNumber, String condition, String logMessage,
            int hitCount)
    {
        return new BreakpointInfo(moduleId, lineNumber, condition, logMessage, hitCount);
    }

    @Override
    public int getIdentifier()
    {
        return identifier;
    }

    @Override
    public String getModuleId()
    {
        return moduleId;
    }

    @Override
    public int getLineNumber()
    {
        return lineNumber;
    }

    @Override
    public String getCondition()
    {
        return condition;
    }

    @Override
    public String getLogMessage()
    {
        return logMessage;
    }

    @Override
    public int getHitCount()
    {
        return hitCount;
    }
}
