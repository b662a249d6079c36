/*
 * Declares registering and looking up an int reference for a variable id, a backend frame id and a
 * target id.
 */
package com.e1c.g5rt.debugger.adapter.interfaces;

public interface IBackendForIdeMapper
{
    int registerVariableReference(int variableId, int backendFrameId, String targetId);
    int getVariableReference(int variableId, int backendFrameId, String targetId);
}
