/*
 * Gives access to the thread manager, the two mappers between IDE and backend ids, and the
 * protocol message builder through one object.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.adapter.interfaces.IBackendForIdeMapper;

public interface IIdeBackendBridge {

    IIdeThreadsManager ideThreadsManager();

    IBackendForIdeMapper backendForIdeMapper();

    IIdeForBackendMapper ideForBackendMapper();

    ProtocolBuilder protocolMessagesBuilder();

}
