/*
 * Incoming request built by Jackson from seq and command, with the message type always set to
 * "request". JSON fields this class does not declare are ignored.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Request extends ProtocolMessage
{
    @JsonCreator
    public Request(@JsonProperty("seq") int seq, @JsonProperty("command") String command)
    {
        // seq goes to ProtocolMessage, which is where Response later reads it through getSeq.
        super(seq, "request");

        this.command = command;
    }

    public String getCommand()
    {
        return command;
    }

    @Override
    public String toString()
    {
        return "Request{"
                + "command='" + command + '\''
                + '}';
    }

    private final String command;
}
