/*
 * Serializes outgoing protocol messages to JSON text and passes them to the IDE output.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.adapter.interfaces.IExceptionHandler;
import com.e1c.g5rt.debugger.adapter.interfaces.IIdeOutput;
import com.e1c.g5rt.debugger.adapter.protocol.ProtocolMessage;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

class JsonWriter {

    private final ObjectMapper jsonSenderMapper = new ObjectMapper();
    private final IIdeOutput output;
    private final IExceptionHandler exceptionResolver;

    JsonWriter(IIdeOutput output, IExceptionHandler exceptionResolver) {
        this.output = output;
        this.exceptionResolver = exceptionResolver;

        jsonSenderMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Getters and setters are ignored and every field is serialized, private ones included;
        // null fields are left out, and a message with no fields becomes {} instead of an error.
        jsonSenderMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        jsonSenderMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        jsonSenderMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    }

    void send(ProtocolMessage value) {
        try {
            output.send(jsonSenderMapper.writeValueAsString(value));
        } catch (Exception e) {
            // Any failure, in serialization or in the output, goes to the handler and is not
            // thrown to the caller.
            exceptionResolver.onException(e);
        }
    }
}
