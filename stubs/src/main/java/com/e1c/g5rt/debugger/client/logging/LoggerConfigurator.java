// Stand-in for an outside library: hands out loggers that write to the process's standard error.
package com.e1c.g5rt.debugger.client.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggerConfigurator
{
    static
    {
        // stdout carries the protocol, so logs go to stderr. The stream is taken once, before the
        // adapter swaps System.err for a stream that logs what is printed to it.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.err");
        System.setProperty("org.slf4j.simpleLogger.cacheOutputStream", "true");
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null)
        {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        }
    }

    private LoggerConfigurator()
    {
    }

    public static Logger getConfiguredLogger(String name)
    {
        return LoggerFactory.getLogger(name);
    }
}
