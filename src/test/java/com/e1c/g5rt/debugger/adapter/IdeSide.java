/*
 * Plays the IDE in adapter tests. A subclass supplies write to deliver each request, and the
 * adapter's replies are fed as JSON text to receive. send numbers requests from 1 and builds the
 * request envelope. request pairs send with response, which waits for the reply whose request_seq
 * matches. Every lookup goes through await, which first scans messages set aside by earlier calls
 * and then reads new ones, so events and responses can be claimed in any order without being lost.
 */
package com.e1c.g5rt.debugger.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The IDE's end of a debug session: sends requests and waits for the adapter's messages.
 */
abstract class IdeSide
{
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The blocking queue lets await wait for messages that receive adds later.
     */
    private final BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
    /**
     * Messages await has read but no caller has claimed yet; they are touched only inside the
     * synchronized await.
     */
    private final List<JsonNode> pending = new ArrayList<>();
    /**
     * The last request number used, so the first send uses 1.
     */
    private int seq;

    abstract void write(String payload);

    void receive(String text)
    {
        try
        {
            received.add(JSON.readTree(text));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    int send(String command, String arguments)
    {
        seq++;
        // arguments is inserted as it is, so it must already be JSON text, such as {} or a string
        // from quote; command is inserted between quotes unescaped, so it must be a plain name.
        write("{\"seq\":" + seq + ",\"type\":\"request\",\"command\":\"" + command + "\",\"arguments\":" + arguments + "}");
        return seq;
    }

    JsonNode request(String command, String arguments)
    {
        return response(send(command, arguments));
    }

    JsonNode response(int requestSeq)
    {
        // path() gives a missing node instead of null, so a message without these fields just
        // fails to match.
        return await(message -> "response".equals(message.path("type").asText())
                && message.path("request_seq").asInt() == requestSeq);
    }

    JsonNode event(String name)
    {
        return await(message -> name.equals(message.path("event").asText()));
    }

    JsonNode stopped(String reason)
    {
        JsonNode event = event("stopped");
        // A stopped event with another reason is consumed here and fails the test; it is not kept
        // for later calls.
        if (!reason.equals(event.path("body").path("reason").asText()))
        {
            throw new AssertionError("expected a stop on " + reason + ", got " + event);
        }
        return event;
    }

    /**
     * The text of the next console line.
     */
    String output()
    {
        return event("output").path("body").path("output").asText();
    }

    static String quote(String text)
    {
        try
        {
            // Jackson writes the text as a quoted, escaped JSON string, ready to splice into
            // send's arguments.
            return JSON.writeValueAsString(text);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The first message so far or within 10 seconds that matches; the others stay for later calls.
     */
    synchronized JsonNode await(Predicate<JsonNode> matching)
    {
        for (Iterator<JsonNode> it = pending.iterator(); it.hasNext();)
        {
            JsonNode message = it.next();
            if (matching.test(message))
            {
                it.remove();
                return message;
            }
        }
        // The deadline is set once, so skipped messages don't extend the total wait; poll gets the
        // remaining time, returns null once it has run out and does not block when the time left
        // is zero or negative.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        try
        {
            for (JsonNode message; (message = received.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null;)
            {
                if (matching.test(message))
                {
                    return message;
                }
                pending.add(message);
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag, then falls through to the failure below.
            Thread.currentThread().interrupt();
        }
        // Lists the messages that arrived but matched nothing, to show what came instead.
        throw new AssertionError("no such message; got " + pending + " " + this);
    }
}
