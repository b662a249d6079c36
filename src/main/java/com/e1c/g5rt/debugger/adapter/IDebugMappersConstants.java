/*
 * Sentinel values that mean no such frame, variable or target id.
 */
package com.e1c.g5rt.debugger.adapter;

public interface IDebugMappersConstants {
    int NO_SUCH_FRAME_ID = -1;
    int NO_SUCH_VARIABLE_ID = -1;

    String NO_SUCH_TARGET_ID = "";
}
