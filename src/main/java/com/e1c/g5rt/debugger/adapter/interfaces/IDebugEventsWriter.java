/*
 * Declares one query that reports whether the events writer is attached.
 */
package com.e1c.g5rt.debugger.adapter.interfaces;

public interface IDebugEventsWriter
{
    boolean isAttached();
}
