/*
 * Reads attach arguments through JsonReader and checks the defaults for absent fields, including a
 * timeout that falls back to 10 when it is missing, not positive or not a number.
 */
package com.e1c.g5rt.debugger.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.debugger.adapter.protocol.AttachRequestArguments;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class AttachRequestArgumentsTest
{
    private final JsonReader reader = new JsonReader();

    @Test
    void absentArgumentsGetTheirDefaults() throws IOException
    {
        AttachRequestArguments arguments = reader.read("{\"uri\":\"http://127.0.0.1:1\"}", AttachRequestArguments.class);
        assertEquals("not_empty", arguments.getSessionId());
        assertEquals("", arguments.getDebugToken());
        assertTrue(arguments.getEndSessionIfClientDisconnected());
        assertTrue(arguments.getProjectLocations().isEmpty());
        assertEquals(10, arguments.getTimeout());
    }

    @Test
    void timeoutMustBeAPositiveNumber() throws IOException
    {
        // "30" is taken; "-5" and "abc" both give 10, the same value as an absent timeout.
        assertEquals(30, timeout("30"));
        assertEquals(10, timeout("-5"));
        assertEquals(10, timeout("abc"));
    }

    private int timeout(String timeout) throws IOException
    {
        // The timeout is sent as a JSON string, not as a number, and is read back as an int.
        return reader.read("{\"timeout\":\"" + timeout + "\"}", AttachRequestArguments.class).getTimeout();
    }
}
