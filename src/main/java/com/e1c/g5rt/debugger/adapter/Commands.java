/*
 * Holds the Debug Adapter Protocol command strings that the IDE sends.
 */
package com.e1c.g5rt.debugger.adapter;

/**
 * This class contains Debug Adapter Protocol command values.
 */
public class Commands
{
    public static final String INITIALIZE = "initialize";

    /**
     * The protocol name is "attach".
     */
    public static final String ATTACH_TO_SERVER = "attach";

    public static final String CONFIGURATION_DONE = "configurationDone";

    public static final String GET_THREADS = "threads";

    public static final String SET_BREAKPOINTS = "setBreakpoints";

    public static final String SET_EXCEPTION_BREAKPOINTS = "setExceptionBreakpoints";

    public static final String SET_FUNCTION_BREAKPOINTS = "setFunctionBreakpoints";

    public static final String GET_VARIABLES_SCOPES = "scopes";

    /**
     * The value is the plural "variables".
     */
    public static final String GET_VARIABLE = "variables";

    public static final String SET_VARIABLE = "setVariable";

    public static final String EVALUATE = "evaluate";

    public static final String GET_STACKTRACE = "stackTrace";

    public static final String EXEC_CONTINUE = "continue";

    public static final String STEP_IN = "stepIn";

    public static final String NEXT = "next";

    public static final String STEP_OUT = "stepOut";

    /**
     * The protocol name is "disconnect".
     */
    public static final String CLOSE_SESSION = "disconnect";

    public static final String PAUSE = "pause";
}
