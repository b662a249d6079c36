// Stand-in for an outside library: a value the runtime shows: a variable, a child or a result.
package com.e1c.g5rt.core.debug;

public interface IStackObjectInfo
{
    String getValue();

    String getType();

    /**
     * Above zero for a value with children, which the runtime lists under this id; else 0.
     */
    int getVariableId();

    int getNumberOfIndexedElements();

    int getNumberOfNamedFields();
}
