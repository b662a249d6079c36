/*
 * Holds the sequence number and kind that every protocol message carries, read from JSON through
 * the annotated constructor; properties other than seq and type are ignored rather than failing
 * the reading.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProtocolMessage
{
    @JsonCreator
    public ProtocolMessage(@JsonProperty("seq") int seq, @JsonProperty("type") String type)
    {
        // Type is one of "request", "response" or "event".
        this.seq = seq;
        this.type = type;
    }

    public int getSeq()
    {
        return seq;
    }

    public String getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return "ProtocolMessage{"
                + "seq=" + seq
                + ", type='" + type + '\''
                + '}';
    }

    private final int seq;
    private final String type;
}
