/*
 * Declares a finishing callback that receives the request dispatcher and the events writer.
 */
package com.e1c.g5rt.debugger.adapter.interfaces;

public interface IOnConfigurationDoneFinishing
{
    void onFinish(IMessageDispatcher requestDispatcher, IDebugEventsWriter eventsWriter);
}
