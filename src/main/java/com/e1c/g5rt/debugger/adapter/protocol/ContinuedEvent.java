/*
 * Event named "continued" whose body is the given lsp4j arguments.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import org.eclipse.lsp4j.debug.ContinuedEventArguments;

public class ContinuedEvent extends Event
{
    public ContinuedEvent(ContinuedEventArguments eventArguments)
    {
        super("continued", eventArguments);
    }
}
