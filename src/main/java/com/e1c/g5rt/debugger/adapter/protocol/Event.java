/*
 * Base for outgoing events. Each event is a ProtocolMessage with seq 0 and type "event", plus an
 * event name and an optional body. Subclasses choose which constructor to call.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

public abstract class Event extends ProtocolMessage
{
    /**
     * Leaves body null, for events that carry no arguments.
     */
    protected Event(String event)
    {
        super(0, "event");

        this.event = event;
        this.body = null;
    }

    protected Event(String event, Object body)
    {
        super(0, "event");

        this.event = event;
        this.body = body;
    }

    @Override
    public String toString()
    {
        return "Event{"
                + "event='" + event + '\''
                + ", body=" + body
                + '}';
    }

    private final String event;
    private final Object body;
}
