/*
 * Declares one callback that receives a Throwable for handling.
 */
package com.e1c.g5rt.debugger.adapter.interfaces;

public interface IExceptionHandler
{
    void onException(Throwable e);
}
