/*
 * Outgoing reply to a request. It starts as a success with no body or message and is changed in
 * place by the chainable withError and withBody. It copies the request's seq into request_seq and
 * also copies its command, while the response's own seq is 0.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import java.util.Objects;

@SuppressWarnings("checkstyle:MethodCount")
public class Response extends ProtocolMessage
{
    public Response(int requestId, String command)
    {
        super(0, "response");

        this.request_seq = requestId;
        this.command = command;

        this.body = null;
        this.message = null;
    }

    /**
     * request must not be null, because getSeq and getCommand are read from it at once.
     */
    public Response(Request request)
    {
        super(0, "response");

        request_seq = request.getSeq();
        command = request.getCommand();

        this.body = null;
        this.message = null;
    }

    /**
     * Changes this object and returns it, so new Response(req).withError("x") yields success false
     * with message "x". No method sets success back to true.
     */
    public Response withError(String message)
    {
        this.success = false;
        this.message = message;

        return this;
    }

    public Response withBody(Object body)
    {
        this.body = body;

        return this;
    }

    public String getCommand()
    {
        return command;
    }

    public int getRequest_seq()
    {
        return request_seq;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public Object getBody()
    {
        return body;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals a plain Response, even
        // when all fields match.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        Response response = (Response)o;
        return request_seq == response.request_seq && success == response.success && Objects.equals(command,
                response.command) && Objects.equals(message, response.message) && Objects.equals(body, response.body);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same five fields that equals compares, so equal responses hash alike. Because
        // withError and withBody change these fields, a Response used as a hash key must not be
        // modified afterwards.
        return Objects.hash(command, request_seq, success, message, body);
    }

    @Override
    public String toString()
    {
        return "Response{"
                + "command='" + command + '\''
                + ", request_seq=" + request_seq
                + ", success=" + success
                + ", message='" + message + '\''
                + ", body=" + body
                + "} " + super.toString();
    }

    private final String command;
    private final int request_seq;
    private boolean success = true;
    private String message;
    private Object body;
}
