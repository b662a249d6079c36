/*
 * Ends the adapter process after telling the IDE why. Each public trigger passes
 * exitWithActionBefore an action that sends a console output event: the default text, a given
 * message, or text derived from an exception. The IDE then receives a TerminatedEvent, the ready
 * flag is set, and the JVM exits with status 0, or with status 1 if any of those steps throws.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.debugger.adapter.interfaces.IExitHelper;
import com.e1c.g5rt.debugger.adapter.interfaces.IIdeProtocolOutput;
import com.e1c.g5rt.debugger.adapter.protocol.OutputEvent;
import com.e1c.g5rt.debugger.adapter.protocol.TerminatedEvent;
import com.e1c.g5rt.debugger.protocol.DebuggerException;
import com.e1c.g5rt.utils.common.G5Preconditions;

import org.slf4j.Logger;

final class ExitHelper implements IExitHelper {

    private static final Logger LOGGER = AdapterLoggerFactory.getLogger();

    private final IIdeProtocolOutput channelToIde;

    /**
     * Becomes true only after the TerminatedEvent has been sent, just before the pause and exit.
     */
    private boolean readyForExit = false;

    ExitHelper(IIdeProtocolOutput protocolChannelToIde) {
        this.channelToIde = protocolChannelToIde;
    }

    @Override
    public void triggerExitWithDefaultMessage() {
        exitWithActionBefore(() -> {
            LOGGER.info("Exiting with default message for user.");
            String defaultMessage = IMessageList.Messages.debug_session_finished();
            OutputEvent event = DebugConsoleEventsBuilder.buildConsoleErrorMessageEvent(defaultMessage);
            channelToIde.send(event);
        });
    }

    @Override
    public void triggerExitWithErrorMessage(String message) {
        exitWithActionBefore(() -> {
            LOGGER.info("Exiting with error message for user: {}", message);
            OutputEvent event = DebugConsoleEventsBuilder.buildConsoleErrorMessageEvent(message);
            LOGGER.debug("Sending error message event to IDE: event={}", event);
            channelToIde.send(event);
        });
    }

    @Override
    public boolean isReadyForExit() {
        return readyForExit;
    }

    @Override
    public void triggerExitWithMessage(String message) {
        exitWithActionBefore(() -> {
            LOGGER.info("Exiting with message for user: {}", message);
            OutputEvent event = DebugConsoleEventsBuilder.buildConsoleMessageEvent(message);
            LOGGER.debug("Sending message event to IDE: event={}", event);
            channelToIde.send(event);
        });
    }

    @Override
    public void triggerExitWithException(Throwable e) {
        exitWithActionBefore(() -> {
            String errorMessage = buildErrorMessageWithExceptionLogging(e);
            LOGGER.info("Exiting with error message for user: {}", errorMessage);
            OutputEvent event = DebugConsoleEventsBuilder.buildConsoleErrorMessageEvent(errorMessage);
            LOGGER.debug("Sending error message event to IDE: event={}", event);
            channelToIde.send(event);
        });
    }

    /**
     * The 100 ms pause comes after readyForExit is set and before System.exit, so callers polling
     * isReadyForExit can see it before the process ends. Any Throwable, including an interrupt
     * during the sleep, exits with status 1 instead of 0.
     */
    private void exitWithActionBefore(Runnable beforeExit) {
        try {
            beforeExit.run();
            TerminatedEvent terminated = new TerminatedEvent();
            channelToIde.send(terminated);
            readyForExit = true;
            Thread.sleep(100);
        } catch (Throwable e) {
            LOGGER.warn("Unexpected exception during exit occurred", e);
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * A DebuggerException is logged at info and its own message shown, with null becoming an empty
     * string. Any other throwable is logged at error and the user sees only the generic localized
     * internal-error text.
     */
    private static String buildErrorMessageWithExceptionLogging(@Nonnull Throwable cause) {
        G5Preconditions.checkArgumentNotNull(cause);
        if (cause instanceof DebuggerException) {
            LOGGER.info("Exiting normally due to DebuggerException", cause);
            String message = cause.getMessage();
            return message == null ? "" : message;
        } else {
            LOGGER.error("Error due to internal error with exception", cause);
            return IMessageList.Messages.internal_error();
        }
    }

}
