/*
 * Wraps a PrintStream so that text passed to print(String) or println(String) is written to the
 * real stream and also logged at error level. Only these two overloads are overridden; other
 * PrintStream methods go through the superclass without logging.
 */
package com.e1c.g5rt.debugger.adapter;

import java.io.PrintStream;

import org.slf4j.Logger;

public class ErrorLoggingOutputStream extends PrintStream {

    private static final Logger LOGGER = AdapterLoggerFactory.getLogger();

    private final PrintStream realPrintStream;

    ErrorLoggingOutputStream(PrintStream realPrintStream) {
        super(realPrintStream);
        this.realPrintStream = realPrintStream;
    }

    @Override
    public void print(String string) {
        realPrintStream.print(string);
        log(string);
    }

    @Override
    public void println(String string) {
        realPrintStream.println(string);
        log(string);
    }

    private void log(String string) {
        LOGGER.error(string);
    }

}
