// Stand-in for an outside library: one frame of a suspended target, with its variables.
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.StackObjectInfo;

import java.util.Collection;

public final class StackFrameInfo
{
    /**
     * The module's short name, as the runtime shows it.
     */
    public static final class ModuleName
    {
        private final String name;

        public ModuleName(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    private final int id;
    private final String method;
    private final ModuleName moduleName;
    private final String debugModuleId;
    private final int lineNumber;
    private final byte[] checksum;
    private final Collection<StackObjectInfo> variables;

    public StackFrameInfo(int id, String method, ModuleName moduleName, String debugModuleId, int lineNumber,
            byte[] checksum, Collection<StackObjectInfo> variables)
    {
        this.id = id;
        this.method = method;
        this.moduleName = moduleName;
        this.debugModuleId = debugModuleId;
        this.lineNumber = lineNumber;
        this.checksum = checksum;
        this.variables = variables;
    }

    public int getId()
    {
        return id;
    }

    public String getMethod()
    {
        return method;
    }

    public ModuleName getModuleName()
    {
        return moduleName;
    }

    public String getDebugModuleId()
    {
        return debugModuleId;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    /**
     * The module's MD5 as the text of its hex digits.
     */
    public byte[] getChecksum()
    {
        return checksum;
    }

    public Collection<StackObjectInfo> getVariables()
    {
        return variables;
    }
}
