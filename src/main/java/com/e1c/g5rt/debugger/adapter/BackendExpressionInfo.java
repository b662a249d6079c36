package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;

import net.jcip.annotations.Immutable;

/**
 * Contains expression descriptor for expression: name, value, index
 */
@Immutable
final class BackendExpressionInfo
{
    /**
     * Prefix marking a variable name as an index.
     */
    public static final String INDEX_MARKER = "!";
    private final String value;
    private final int requestId;
    private final int frameId;
    private final String variableName;
    private final boolean isIndex;
    private final int parentVariableId;

    /**
     * Constructor
     *
     * @param requestId         provides id of request
     * @param parentVariableId  the variableReference of the parent variable
     * @param frameId           identifies the frame in which the purvey is carried out.
     * @param variableName      name of variable, prefixed with the index marker for an index
     * @param value             value of variable
     */
    BackendExpressionInfo(int requestId, int parentVariableId, int frameId, String variableName, String value)
    {
        // Negative ids throw IllegalStateException. parentVariableId and value are stored without
        // any check.
        Preconditions.checkState(frameId >= 0);
        Preconditions.checkState(requestId >= 0);
        // Checks the raw name, so the marker still counts toward the non-empty rule.
        G5Preconditions.checkIsNotNullOrEmpty(variableName);

        this.frameId = frameId;
        this.parentVariableId = parentVariableId;
        this.requestId = requestId;

        // A leading "!" marks an index and is stripped, so "!3" is stored as name "3" with isIndex
        // true.
        isIndex = variableName.startsWith(INDEX_MARKER);
        if (!isIndex)
        {
            this.variableName = variableName;
        }
        else
        {
            this.variableName = variableName.substring(1);
        }

        this.value = value;
    }

    String getValue()
    {
        return value;
    }

    int getRequestId()
    {
        return requestId;
    }

    int getFrameId()
    {
        return frameId;
    }

    String getVariableName()
    {
        return variableName;
    }

    int getParentVariableId()
    {
        return parentVariableId;
    }

    public boolean isIndex()
    {
        return isIndex;
    }
}
