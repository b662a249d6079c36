// Stand-in for an outside library: a runtime process that hosts debug targets.
package com.e1c.g5rt.debugger.client;

import java.util.List;

public interface IDebugAgent
{
    List<String> getDebugTargetIds();
}
