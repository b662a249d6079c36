/*
 * Event named "stopped" whose body is the given stop arguments.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import org.eclipse.lsp4j.debug.StoppedEventArguments;

public class StoppedEvent extends Event
{

    public StoppedEvent(StoppedEventArguments arguments)
    {
        super("stopped", arguments);
    }
}
