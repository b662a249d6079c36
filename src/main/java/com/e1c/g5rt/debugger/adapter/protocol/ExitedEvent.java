/*
 * Event named "exited" whose body holds the given exit arguments.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import org.eclipse.lsp4j.debug.ExitedEventArguments;

public class ExitedEvent extends Event
{
    public ExitedEvent(ExitedEventArguments exitArgs)
    {
        super("exited", exitArgs);
    }
}
