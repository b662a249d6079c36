// Stand-in for an outside library: finds a debug target by its id.
package com.e1c.g5rt.debugger.client;

public interface IDebugTargetResolver
{
    /**
     * Never null: an unknown id gives NullDebugTarget.INSTANCE.
     */
    IDebugTarget getTarget(String targetId);
}
