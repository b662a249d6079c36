/*
 * Request read by Jackson whose "arguments" object is parsed into AttachRequestArguments. seq and
 * command go to Request, and unknown JSON fields are ignored.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachRequest extends Request
{
    @JsonCreator
    public AttachRequest(@JsonProperty("seq") int seq,
            @JsonProperty("command") String command,
            @JsonProperty("arguments") AttachRequestArguments arguments)
    {
        super(seq, command);

        // Stored as given; if the JSON has no arguments object, this field stays null.
        this.arguments = arguments;
    }

    public AttachRequestArguments getArguments()
    {
        return arguments;
    }

    private final AttachRequestArguments arguments;

}
