package com.e1c.g5rt.debugger.adapter;

/**
 * A type indicating whether the debug instance is in executor mode to debug or not
 */
public enum DebugAssemblyType
{
    /**
     * EXECUTOR is chosen only by the --executor-assembly argument. ELEMENT is the default.
     */
    ELEMENT, EXECUTOR
}
