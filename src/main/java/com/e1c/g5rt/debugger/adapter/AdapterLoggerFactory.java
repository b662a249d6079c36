package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.client.logging.LoggerConfigurator;

import org.slf4j.Logger;

/**
 * Factory of loggers for the debugger adapter component.
 */
public final class AdapterLoggerFactory
{
    private AdapterLoggerFactory()
    {
    }

    /**
     * Return a logger used for logging of debug adapter part messages.
     *
     * @return a logger instance
     */
    public static Logger getLogger()
    {
        return LOGGER;
    }

    private static final String DEBUG_ADAPTER_LOGGER_NAME = "DebugAdapter";

    /**
     * Created once when the class loads, so every caller of getLogger shares one configured logger
     * named "DebugAdapter".
     */
    private static final Logger LOGGER = LoggerConfigurator.getConfiguredLogger(DEBUG_ADAPTER_LOGGER_NAME);
}
