/*
 * Maps string debug target ids to integer IDE thread ids and exposes the registered threads by id;
 * the default helpers read the current allThreads map.
 */
package com.e1c.g5rt.debugger.adapter;

import java.util.List;
import java.util.Map;

public interface IIdeThreadsManager
{

    int NO_SUCH_THREAD_ID = -1;

    int register(String targetId);

    int unregister(String targetId);

    int getThreadId(String targetId);

    Map<Integer, IIdeThread> allThreads();

    /**
     * Returns defaultValue when no thread is registered under id.
     */
    default IIdeThread getThreadOrDefault(int id, IIdeThread defaultValue)
    {
        return allThreads().getOrDefault(id, defaultValue);
    }

    default int threadsCount()
    {
        return allThreads().size();
    }

    IIdeThreadContext threadsContext();
    
    List<String> getTargets(int threadId);

}
