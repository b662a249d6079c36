// Stand-in for an outside library: the client's link to the debug server.
package com.e1c.g5rt.debugger.client;

import java.util.Map;

public interface IConnection
{
    /**
     * Attaches the client and starts the event exchange.
     *
     * @throws DebugServerConnectionException when the server can't be reached or refuses the client
     */
    void connect(DebugClient client);

    boolean isConnected();

    /**
     * Sends one command and returns the server's answer.
     *
     * @throws DebugServerConnectionException when the server can't be reached or refuses the command
     */
    Map<String, Object> call(String command, Map<String, Object> arguments);

    /**
     * Runs an event on the library's event thread, holding the sync object, under the client's
     * locale, after the events delivered before it.
     */
    void deliver(Runnable event);

    /**
     * Stops the event exchange.
     */
    void disconnect();
}
