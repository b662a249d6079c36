/*
 * Starts App in a separate JVM and talks to it as the IDE would, over its stdin and stdout with
 * Content-Length framing. write frames a payload and sends it whole. A daemon thread reads frames
 * from stdout and hands each body to receive from IdeSide. At the first bytes that don't form a
 * header, the reader keeps them in garbage and stops, so tests can check that stdout carried
 * nothing but frames. close kills the child, and exitCode waits up to 15 seconds for the child to
 * end by itself.
 */
package com.e1c.g5rt.debugger.adapter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The adapter started as the IDE starts it, as a child process speaking framed messages over its
 * stdin and stdout; anything else on stdout fails the reading.
 */
final class AdapterProcess extends IdeSide implements AutoCloseable
{
    /**
     * Only its length is used by the reader, which reads exactly that many bytes before comparing
     * them with the header text.
     */
    private static final byte[] HEADER = "Content-Length: ".getBytes(StandardCharsets.US_ASCII);

    final Process process;
    private final OutputStream stdin;
    /**
     * Written by the reader thread and read by the test thread, hence volatile; it stays null
     * while only well-formed frames arrive.
     */
    volatile String garbage;

    AdapterProcess(String... arguments) throws IOException
    {
        // Stderr is discarded, so only stdout is read and checked.
        process = new ProcessBuilder(java(App.class.getName(), arguments)).redirectError(ProcessBuilder.Redirect.DISCARD)
            .start();
        stdin = process.getOutputStream();
        Thread reader = new Thread(this::readFrames, "ide-reader");
        // A daemon thread, so a reader still blocked on stdout doesn't keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The command that runs a main class of the build in a new JVM with English as its language.
     */
    static List<String> java(String mainClass, String... arguments)
    {
        // The child gets the same JDK and class path as the tests, and its language is fixed to
        // English, because tests compare its messages word for word.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Duser.language=en",
                "-Duser.country=US", "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(arguments));
        return command;
    }

    @Override
    void write(String payload)
    {
        writeRaw(frame(payload));
    }

    static byte[] frame(String payload)
    {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not chars: "Тест" is 4 chars but 8 bytes, and the child
        // reads exactly that many bytes.
        byte[] header = ("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] framed = new byte[header.length + body.length];
        System.arraycopy(header, 0, framed, 0, header.length);
        System.arraycopy(body, 0, framed, header.length, body.length);
        return framed;
    }

    void writeRaw(byte[] bytes)
    {
        try
        {
            stdin.write(bytes);
            // Flushed at once so the child sees the bytes now; this lets a test time a split frame
            // as two separate writes.
            stdin.flush();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    int exitCode() throws InterruptedException
    {
        // If the child hasn't ended within 15 seconds, the test fails instead of hanging; it is
        // not killed here, close does that.
        if (!process.waitFor(15, TimeUnit.SECONDS))
        {
            throw new AssertionError("the adapter did not exit");
        }
        return process.exitValue();
    }

    private void readFrames()
    {
        DataInputStream stdout = new DataInputStream(process.getInputStream());
        try
        {
            while (true)
            {
                // readFully blocks until all 16 bytes arrive, so a header split across reads still
                // comes whole; at end of stream it throws, which ends the reader below.
                byte[] header = new byte[HEADER.length];
                stdout.readFully(header);
                StringBuilder length = new StringBuilder();
                // The digits of the length are collected up to the CR that ends the header line.
                for (int symbol = stdout.read(); symbol != '\r'; symbol = stdout.read())
                {
                    length.append((char)symbol);
                }
                // A wrong header text, or anything other than LF CR LF after the digits, counts as
                // stray output: it is kept in garbage and the reader stops, so no later frame is
                // received.
                if (!new String(header, StandardCharsets.US_ASCII).equals("Content-Length: ") || stdout.read() != '\n'
                        || stdout.read() != '\r' || stdout.read() != '\n')
                {
                    garbage = new String(header, StandardCharsets.US_ASCII) + length;
                    return;
                }
                // A length that isn't a number throws NumberFormatException, which the catch below
                // treats as the end of the adapter.
                byte[] body = new byte[Integer.parseInt(length.toString())];
                stdout.readFully(body);
                // The body is decoded only after all its bytes are in, so a letter whose bytes
                // arrive in two reads still decodes whole.
                receive(new String(body, StandardCharsets.UTF_8));
            }
        }
        catch (IOException | RuntimeException e)
        {
            // The adapter ended.
        }
    }

    @Override
    public void close()
    {
        process.destroyForcibly();
    }

    @Override
    public String toString()
    {
        // Used as the description of the process; it shows what the reader rejected, or null.
        return "garbage on stdout: " + garbage;
    }
}
