/*
 * Immutable value that names a variable by target id, frame id and variable id, with equals and
 * hashCode over all three fields. The public constructor validates its arguments. The private
 * constructor lets the NO_SUCH_VARIABLE sentinel bypass those checks, so the sentinel can hold
 * values that would otherwise be refused.
 */
package com.e1c.g5rt.debugger.adapter.mapping;

import com.e1c.g5rt.debugger.adapter.IDebugMappersConstants;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;

public class BackendVariablePosition
{
    static public final BackendVariablePosition NO_SUCH_VARIABLE = new BackendVariablePosition(false,
            IDebugMappersConstants.NO_SUCH_TARGET_ID, IDebugMappersConstants.NO_SUCH_FRAME_ID,
            IDebugMappersConstants.NO_SUCH_VARIABLE_ID);

    @SuppressWarnings("checkstyle:IllegalToken")
    public BackendVariablePosition(String targetId, int frameId, int variableId)
    {
        this(true, targetId, frameId, variableId);
    }

    /**
     * When validate is set, a null or empty targetId, a variableId of 0 or less, or a negative
     * frameId throws. Frame 0 is allowed, but variable 0 is not.
     */
    @SuppressWarnings("checkstyle:IllegalToken")
    private BackendVariablePosition(boolean validate, String targetId, int frameId, int variableId)
    {
        if (validate)
        {
            G5Preconditions.checkArgumentNotNull(targetId);
            Preconditions.checkState(!targetId.isEmpty());

            Preconditions.checkState(variableId > 0);
            Preconditions.checkState(frameId >= 0);
        }

        this.targetId = targetId;
        this.variableId = variableId;
        this.frameId = frameId;
    }

    public String getTargetId()
    {
        return targetId;
    }

    public int getFrameId()
    {
        return frameId;
    }

    /**
     * Returns the variableId field, the same value that equals and hashCode use.
     */
    public int getVariablesReference()
    {
        return variableId;
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    public int hashCode()
    {
        // Hashes the target id characters by hand, then folds in frameId and variableId. For
        // targetId "a", frame 0 and variable 1: 7*31+97=314, then 314*31+0=9734, then
        // 9734*31+1=301755. For long ids the int arithmetic wraps silently, which hashing
        // tolerates.
        int hash = 7;
        for (int i = 0; i < targetId.length(); i++)
        {
            hash = hash * 31 + targetId.charAt(i);
        }
        hash = 31 * hash + frameId;
        hash = 31 * hash + variableId;

        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof BackendVariablePosition)
        {
            BackendVariablePosition pos = (BackendVariablePosition)obj;
            return pos.frameId == frameId && pos.variableId == variableId && pos.targetId.equals(this.targetId);
        }

        return false;
    }

    @Override
    public String toString()
    {
        return "TargetId: " + targetId + " frame: " + frameId + " variable: " + variableId;
    }

    private final String targetId;
    private final int variableId;
    private final int frameId;
}
