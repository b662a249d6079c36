// Stand-in for an outside library: a named value of a frame or a child of an expandable value.
package com.e1c.g5rt.core.debug;

public final class StackObjectInfo implements IStackObjectInfo
{
    private final String name;
    private final String type;
    private final String value;
    private final int variableId;
    private final int numberOfIndexedElements;
    private final int evaluationIndex;

    public StackObjectInfo(String name, String type, String value, int variableId, int numberOfIndexedElements,
            int evaluationIndex)
    {
        this.name = name;
        this.type = type;
        this.value = value;
        this.variableId = variableId;
        this.numberOfIndexedElements = numberOfIndexedElements;
        this.evaluationIndex = evaluationIndex;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String getType()
    {
        return type;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public int getVariableId()
    {
        return variableId;
    }

    @Override
    public int getNumberOfIndexedElements()
    {
        return numberOfIndexedElements;
    }

    /**
     * The runtime's values have indexed children only.
     */
    @Override
    public int getNumberOfNamedFields()
    {
        return 0;
    }

    /**
     * The index under which "!N" evaluates this value again.
     */
    public int getEvaluationIndex()
    {
        return evaluationIndex;
    }
}
