/*
 * Event named "terminated" that carries no body.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

public class TerminatedEvent extends Event
{

    public TerminatedEvent()
    {
        super("terminated");
    }
}
