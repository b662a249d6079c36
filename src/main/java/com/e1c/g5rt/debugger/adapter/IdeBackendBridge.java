/*
 * Builds the adapter's shared components for one workspace and hands them out through the
 * IIdeBackendBridge accessors. One DebugReferencesIdsManager is both the backend-to-IDE and the
 * IDE-to-backend mapper. The ProtocolBuilder and IdeThreadsManager are built on that same
 * instance, so everything taken from one bridge shares its id mappings.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.adapter.interfaces.IBackendForIdeMapper;
import com.e1c.g5rt.debugger.client.IDebugTargetResolver;

final class IdeBackendBridge implements IIdeBackendBridge
{

    private final IdeThreadsManager ideThreadsManager;
    /**
     * Both mapper accessors return this one object.
     */
    private final DebugReferencesIdsManager debugReferencesIdsManager = new DebugReferencesIdsManager();
    private final ProtocolBuilder protocolBuilder;

    IdeBackendBridge(
        String workspace,
        IDebugTargetResolver targetsResolver,
        IdeModulePathResolver modulePathResolver)
    {
        this.protocolBuilder = new ProtocolBuilder(debugReferencesIdsManager, workspace, modulePathResolver);
        // Must follow the protocolBuilder assignment, because the threads manager takes the
        // finished builder and the final field cannot be read before it is set.
        this.ideThreadsManager = new IdeThreadsManager(targetsResolver, protocolBuilder, debugReferencesIdsManager);
    }

    @Override
    public IdeThreadsManager ideThreadsManager()
    {
        return ideThreadsManager;
    }

    @Override
    public IBackendForIdeMapper backendForIdeMapper()
    {
        return debugReferencesIdsManager;
    }

    @Override
    public IIdeForBackendMapper ideForBackendMapper()
    {
        return debugReferencesIdsManager;
    }

    @Override
    public ProtocolBuilder protocolMessagesBuilder()
    {
        return protocolBuilder;
    }

}
