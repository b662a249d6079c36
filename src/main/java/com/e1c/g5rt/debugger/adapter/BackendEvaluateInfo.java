/*
 * Immutable holder for one evaluate request: the request id, the frame it runs in, the expression
 * text and its context.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.client.EvaluateContext;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;

import net.jcip.annotations.Immutable;

@Immutable
class BackendEvaluateInfo
{
    private final int frameId;
    private final int requestId;
    private final String expression;
    private final EvaluateContext context;

    BackendEvaluateInfo(int requestId, int frameId, String expression, EvaluateContext context)
    {
        // The context is stored without any check, so it may be null.
        this.context = context;
        // Negative ids throw IllegalStateException, and a null or empty expression is rejected
        // too.
        Preconditions.checkState(frameId >= 0);
        Preconditions.checkState(requestId >= 0);
        G5Preconditions.checkIsNotNullOrEmpty(expression, "expression should not be null or empty.");
        this.frameId = frameId;
        this.requestId = requestId;
        this.expression = expression;
    }

    int getFrameId()
    {
        return frameId;
    }

    int getRequestId()
    {
        return requestId;
    }

    String getExpression()
    {
        return expression;
    }

    public EvaluateContext getContext()
    {
        return context;
    }
}
