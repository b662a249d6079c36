/*
 * Translates IDE frame ids and variable references into backend positions and target ids. The
 * register methods take backend frame or variable ids plus a target id and return the integer id
 * the IDE will use.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.adapter.mapping.BackendFramePosition;
import com.e1c.g5rt.debugger.adapter.mapping.BackendVariablePosition;

public interface IIdeForBackendMapper {

    String getTargetIdByFrameId(int frameId);

    String getTargetIdByVariableReference(int variableReference);

    BackendVariablePosition resolveVariablesReference(int variablesReference);

    BackendFramePosition resolveFramePosition(int frameId);

    int registerVariableReference(int variableId, int backendFrameId, String targetId);

    int registerFrame(int backendFrameId, String targetId);

}
