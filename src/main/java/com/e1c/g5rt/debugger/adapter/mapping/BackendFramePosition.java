/*
 * Immutable value that pairs a target id with a frame id. It can serve as a map or set key because
 * equals and hashCode both use exactly these two fields. The public constructor always validates
 * its input. The private constructor lets the NO_SUCH_FRAME sentinel skip validation.
 */
package com.e1c.g5rt.debugger.adapter.mapping;

import com.e1c.g5rt.debugger.adapter.IDebugMappersConstants;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;

import java.util.Objects;

public class BackendFramePosition
{
    /**
     * Built through the unvalidated constructor, so the sentinel may hold values that the public
     * constructor would reject.
     */
    static public final BackendFramePosition NO_SUCH_FRAME = new BackendFramePosition(false,
            IDebugMappersConstants.NO_SUCH_TARGET_ID, IDebugMappersConstants.NO_SUCH_FRAME_ID);

    @SuppressWarnings("checkstyle:IllegalToken")
    public BackendFramePosition(String targetId, int frameId)
    {
        this(true, targetId, frameId);
    }

    /**
     * When validate is set, a null or empty targetId or a negative frameId throws; frame 0 is
     * accepted.
     */
    private BackendFramePosition(boolean validate, String targetId, int frameId)
    {
        if (validate)
        {
            G5Preconditions.checkArgumentNotNull(targetId);
            Preconditions.checkState(!targetId.isEmpty());

            Preconditions.checkState(frameId >= 0);
        }

        this.targetId = targetId;
        this.frameId = frameId;
    }

    public int getFrameId()
    {
        return frameId;
    }

    public String getTargetId()
    {
        return targetId;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(frameId, targetId);
    }

    @Override
    public boolean equals(Object obj)
    {
        // instanceof is false for null, so equals(null) returns false instead of throwing.
        if (obj instanceof BackendFramePosition)
        {
            BackendFramePosition pos = (BackendFramePosition)obj;
            return pos.frameId == frameId && pos.targetId.equals(this.targetId);
        }

        return false;
    }

    @Override
    public String toString()
    {
        return "TargetId: " + targetId + " frame: " + frameId;
    }

    private final String targetId;
    private final int frameId;
}
