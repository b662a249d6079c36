// Stand-in for an outside library: where in the IDE an expression is evaluated.
package com.e1c.g5rt.debugger.client;

public enum EvaluateContext
{
    WATCH, HOVER, UNSPECIFIED
}
