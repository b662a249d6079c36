/*
 * Protocol event named "breakpoint" that carries the lsp4j breakpoint arguments as its body.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import org.eclipse.lsp4j.debug.BreakpointEventArguments;

public final class BreakpointEvent extends Event
{
    public BreakpointEvent(BreakpointEventArguments body)
    {
        super("breakpoint", body);
    }

    /**
     * Reason values; getId returns the lower-case string the protocol uses, such as "new".
     */
    @SuppressWarnings("unused")
    public enum Reason
    {
        NEW("new"),
        CHANGED("changed"),
        REMOVED("removed");

        Reason(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }

        private final String id;
    }
}
