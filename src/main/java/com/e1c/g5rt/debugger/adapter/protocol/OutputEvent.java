/*
 * Event named "output" with the given arguments; toString puts a short prefix before the base
 * event text.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import org.eclipse.lsp4j.debug.OutputEventArguments;

public class OutputEvent extends Event
{
    public OutputEvent(OutputEventArguments arguments)
    {
        super("output", arguments);
    }

    @Override
    public String toString()
    {
        return "OutputEvent{" + "} " + super.toString();
    }
}
