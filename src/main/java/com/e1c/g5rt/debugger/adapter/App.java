/*
 * Runs the debug adapter process, talking to the IDE over stdin and stdout using Content-Length
 * framed messages. main sets up logging and the stream redirects, starts a flusher thread, builds
 * the first dispatcher, then blocks in the reading loop on the main thread. The loop turns each
 * received body into a string and passes it to the current dispatcher. Replies go through
 * JsonWriter into the MESSAGES queue, and the flusher thread writes them to stdout. The pipeline
 * builder's callback can swap the dispatcher and the events writer, and failures are passed to
 * ExitHelper.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.adapter.interfaces.IDebugEventsWriter;
import com.e1c.g5rt.debugger.adapter.interfaces.IMessageDispatcher;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.bridge.SLF4JBridgeHandler;

public final class App
{
    // Variables

    private static final Logger LOGGER = AdapterLoggerFactory.getLogger();

    /**
     * Blank line that ends a header block, which the reading loop looks for before parsing
     * Content-Length.
     */
    private static final String DOUBLE_SEPARATOR = "\r\n\r\n";

    private static final int CHUNK_SIZE = 64 * 1024;

    /**
     * Holds at most 2048 outgoing messages, so send blocks once the flusher falls that far behind.
     */
    private static final BlockingQueue<String> MESSAGES = new ArrayBlockingQueue<>(2048);

    private static final JsonWriter WRITER = new JsonWriter(App::send, App::exitWithException);

    private static final ExitHelper EXIT_HELPER = new ExitHelper(WRITER::send);

    /**
     * A single thread, so messages reach stdout in the order they were queued.
     */
    private static final ScheduledExecutorService executor = Executors
            .newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "ide-messages-flusher"));

    private static final String EXECUTOR_ASSEMBLY = "--executor-assembly";

    /**
     * The callback given to DebuggingPipelineBuilder replaces this, and its isAlive result keeps
     * the reading loop running.
     */
    private static IMessageDispatcher currentDispatcher;

    /**
     * Volatile because the flusher thread reads it while the pipeline callback sets it.
     */
    private static volatile IDebugEventsWriter debugEventsWriter;

    /**
     * Assigned in main before startWriteResponses, because the flusher writes through it.
     */
    private static PrintStream out;

    // Methods

    /**
     * Entrypoint for the debug adapter.
     *
     * @param args command line arguments.
     */
    public static void main(String[] args)
    {
        LOGGER.info("Debug adapter started");
        // Checked before the try block: any argument equal to the executor flag selects EXECUTOR,
        // and otherwise ELEMENT is used.
        DebugAssemblyType debugAssemblyType = calcDebugAssemblyType(args);
        try
        {
            // Registered first, so the adapter exits with its parent even if a later setup step
            // hangs.
            setupParentKiller();

            // Autoflush with UTF-8, matching the byte count the flusher puts in each header.
            out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
            Thread.currentThread().setName("Reading from IDE");

            System.setErr(new ErrorLoggingOutputStream(System.err));

            // Routes java.util.logging records into SLF4J.
            SLF4JBridgeHandler.install();

            // Started before a dispatcher exists; it cannot shut down until debugEventsWriter has
            // been set by the callback.
            startWriteResponses();

            LOGGER.trace("Setting as currentDispatcher DebuggingPipelineBuilder");

            currentDispatcher = new DebuggingPipelineBuilder(WRITER::send, EXIT_HELPER, (dispatcher, consumer) -> {
                LOGGER.trace("Setting as currentDispatcher {}", dispatcher);
                currentDispatcher = dispatcher;
                debugEventsWriter = consumer;
            }, debugAssemblyType);

            // Blocks this thread until the dispatcher stops being alive or stdin ends.
            startMessagesCycle();
        }
        catch (Exception e)
        {
            exitWithException(e);
        }
    }

    private static void startMessagesCycle()
    {
        LOGGER.info("Starting reading messages cycle from IDE.");
        ByteBuffer buffer = ByteBuffer.allocate(CHUNK_SIZE);
        // After the flip the buffer is empty, so the first pass reads from stdin.
        buffer.flip();
        // -1 means no header has been parsed yet for the next message.
        int bodyLength = -1;
        Pattern pattern = Pattern.compile("Content-Length: (\\d+)");
        while (currentDispatcher.isAlive())
        {
            try
            {
                if (buffer.remaining() == 0)
                {
                    byte[] input = new byte[CHUNK_SIZE];
                    int n = System.in.read(input, 0, CHUNK_SIZE);
                    if (n <= 0)
                    {
                        // The IDE closed stdin, so nothing more can come: the session ends.
                        EXIT_HELPER.triggerExitWithDefaultMessage();
                        return;
                    }

                    // Position still sits after the bytes kept so far, because get only advanced
                    // it. The new chunk is appended to them, and the next flip exposes both. A
                    // buffer too small for both is replaced by a larger one holding the kept bytes.
                    buffer.limit(buffer.capacity());
                    if (buffer.remaining() < n)
                    {
                        // Example: capacity 65536, 60000 bytes kept, n 10000 gives 5536 free, so
                        // the new capacity is max(131072, 70000) = 131072.
                        buffer = ByteBuffer.allocate(Math.max(2 * buffer.capacity(), buffer.position() + n)).put(buffer.flip());
                    }
                    buffer.put(input, 0, n);
                }

                while (currentDispatcher.isAlive())
                {
                    buffer.flip();

                    // The header branch; it consumes the whole buffer into buf, and the bytes stay
                    // counted by the position for the next append.
                    if (bodyLength < 0 || buffer.limit() < bodyLength)
                    {
                        byte[] buf = new byte[buffer.remaining()];
                        buffer.get(buf);
                        String raw = new String(buf, StandardCharsets.UTF_8);

                        int idx = raw.indexOf(DOUBLE_SEPARATOR);
                        if (idx == -1)
                        {
                            // No complete header yet, so the outer loop reads another chunk.
                            break;
                        }

                        Matcher match = pattern.matcher(raw);
                        if (!match.find())
                        {
                            break;
                        }

                        // This is a byte count, not a character count, so the body is cut from raw
                        // bytes.
                        bodyLength = Integer.parseInt(match.group(1));
                        // Only the bytes after the header are put back, so the buffer now starts
                        // at the body. They are copied as they came, since a chunk may end inside
                        // a character.
                        int headerLength = raw.substring(0, idx + DOUBLE_SEPARATOR.length()).getBytes(StandardCharsets.UTF_8).length;
                        buffer.clear();
                        buffer.put(buf, headerLength, buf.length - headerLength);
                    }
                    else
                    {
                        // The whole body is present: exactly bodyLength bytes are taken, and any
                        // following bytes, such as the start of the next message, are moved to the
                        // front.
                        byte[] bytes = new byte[bodyLength];
                        buffer.get(bytes, 0, bodyLength);
                        byte[] remaining = new byte[buffer.remaining()];
                        buffer.get(remaining);
                        buffer.clear();
                        buffer.put(remaining);
                        bodyLength = -1;

                        String message = new String(bytes, StandardCharsets.UTF_8);
                        LOGGER.debug("Received message from IDE: {}", message);
                        currentDispatcher.dispatch(message);
                        // After this break the buffer still has free room, so the outer loop skips
                        // reading and parses any leftover bytes first.
                        break;
                    }
                }
            }
            catch (IOException e)
            {
                // Exit is only triggered here; the loop keeps going while the dispatcher stays
                // alive.
                exitWithException(e);
            }
        }
    }

    private static void startWriteResponses()
    {
        LOGGER.trace("Starting writing responses");
        // Runs every millisecond and writes at most one message per run.
        executor.scheduleAtFixedRate(() -> {
            // Stops only when exit was requested, the events writer exists and is detached, and
            // nothing is queued.
            if (EXIT_HELPER.isReadyForExit() && debugEventsWriter != null && !debugEventsWriter.isAttached() && MESSAGES.isEmpty())
            {
                LOGGER.trace("Calling executor.shutdown()");
                executor.shutdown();
                return;
            }

            try
            {
                if (!MESSAGES.isEmpty())
                {
                    String msg = MESSAGES.take();

                    LOGGER.trace("To IDE [STDOUT]: {}", msg);

                    // UTF-8 byte length, e.g. "é" counts as 2, because the reader on the IDE side
                    // frames by bytes.
                    int len = msg.getBytes(StandardCharsets.UTF_8).length;
                    out.printf("Content-Length: %d\r\n\r\n", len);
                    out.print(msg);
                    out.flush();
                }
            }
            catch (Exception e)
            {
                exitWithException(e);
            }
        }, 0, 1, TimeUnit.MILLISECONDS);
    }

    private static void send(String msg)
    {
        try
        {
            // Blocks while the queue is full; an interrupt ends the session.
            MESSAGES.put(msg);
        }
        catch (InterruptedException e)
        {
            exitWithException(e);
        }
    }

    private static void exitWithException(Throwable e)
    {
        EXIT_HELPER.triggerExitWithException(e);
    }

    /**
     * Registers callback to shutdown the current process when the parent process has died.
     */
    private static void setupParentKiller()
    {
        LOGGER.debug("Setting up parent killer");

        // Without a parent handle, no hook is registered.
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenAccept(processHandle -> {
            LOGGER.error("Parent process of the debug adapter is dead, exiting.");
            System.exit(1);
        }));
    }

    private static DebugAssemblyType calcDebugAssemblyType(String[] args)
    {
        for (String arg : args)
        {
            if (arg.equals(EXECUTOR_ASSEMBLY))
            {
                return DebugAssemblyType.EXECUTOR;
            }
        }

        return DebugAssemblyType.ELEMENT;
    }
}
