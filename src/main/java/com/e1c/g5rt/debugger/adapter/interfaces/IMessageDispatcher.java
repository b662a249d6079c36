/*
 * Declares dispatching a raw string message and asking whether the dispatcher is alive.
 */
package com.e1c.g5rt.debugger.adapter.interfaces;

public interface IMessageDispatcher
{
    void dispatch(String message);
    boolean isAlive();
}
