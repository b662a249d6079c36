// Stand-in for an outside library: keeps the agents and targets the debug server reports.
package com.e1c.g5rt.debugger.client;

import java.util.Locale;
import java.util.Map;

public interface IDebugAgentsManager extends IDebugTargetResolver
{
    Locale locale();

    IConnection connection();

    void setConsumer(IDebugClientEventConsumer consumer);

    /**
     * Applies an agent, target or log point event and passes it to the consumer.
     */
    void onEvent(String type, Map<String, Object> event);
}
