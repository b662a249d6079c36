/*
 * Event named "initialized" that carries no body.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

public class InitializedEvent extends Event
{
    public InitializedEvent()
    {
        super("initialized");
    }
}
