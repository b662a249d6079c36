/*
 * Creates an IIdeThread for a given debug target.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.client.IDebugTarget;

public interface IIdeThreadFactory
{

    IIdeThread buildThread(IDebugTarget target);

}
