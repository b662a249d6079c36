/*
 * Gives a thread the collaborators it shares with others: the protocol message builder, target
 * resolver, IDE-to-backend id mapper and threads manager.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.client.IDebugTargetResolver;

public interface IIdeThreadContext
{

    ProtocolBuilder protocolMessagesBuilder();

    IDebugTargetResolver targetsResolver();

    IIdeForBackendMapper ideForBackendMapper();

    IIdeThreadsManager threadsManager();

}
