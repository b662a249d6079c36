/*
 * Turns JSON text into typed objects with one shared Jackson mapper, which ignores unknown
 * properties and matches enum values regardless of case.
 */
package com.e1c.g5rt.debugger.adapter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonReader {

    private final ObjectMapper jsonReaderMapper = new ObjectMapper();

    public JsonReader() {
        jsonReaderMapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
        jsonReaderMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    public <T> T read(String payload, Class<T> tClass) throws IOException {
        return jsonReaderMapper.readValue(payload, tClass);
    }

    public <T> T getCommandArguments(String payload, Class<T> tClass) throws IOException {
        JsonNode jsonNode = jsonReaderMapper.readTree(payload);
        // Only the "arguments" member of the top-level object is kept; it is written back to text
        // and parsed again as the requested type.
        JsonNode jsonField = jsonNode.at("/arguments");
        String value = jsonField.toString();
        return jsonReaderMapper.readValue(value, tClass);
    }
}
