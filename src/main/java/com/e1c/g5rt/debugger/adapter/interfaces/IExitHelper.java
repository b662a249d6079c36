/*
 * Declares triggering exit with a default, error or plain message or with an exception, plus a
 * check for readiness to exit.
 */
package com.e1c.g5rt.debugger.adapter.interfaces;

public interface IExitHelper
{
    void triggerExitWithDefaultMessage();
    void triggerExitWithErrorMessage(String message);
    void triggerExitWithMessage(String message);
    void triggerExitWithException(Throwable e);
    boolean isReadyForExit();
}
