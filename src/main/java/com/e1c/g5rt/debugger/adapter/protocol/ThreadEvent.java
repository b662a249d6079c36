/*
 * Event named "thread"; STARTED and EXITED are the reason strings that go with it.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import org.eclipse.lsp4j.debug.ThreadEventArguments;

public class ThreadEvent extends Event
{

    public static final String STARTED = "started";
    public static final String EXITED = "exited";

    public ThreadEvent(ThreadEventArguments arguments)
    {
        super("thread", arguments);
    }

}
