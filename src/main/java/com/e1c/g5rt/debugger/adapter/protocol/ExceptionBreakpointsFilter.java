/*
 * Extends the lsp4j exception breakpoint filter with a condition flag and a condition description.
 * It also defines the ids of the raised-exceptions and unhandled-exceptions filters. Unknown JSON
 * fields are ignored when reading.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.eclipse.lsp4j.jsonrpc.validation.NonNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExceptionBreakpointsFilter extends org.eclipse.lsp4j.debug.ExceptionBreakpointsFilter
{
    public static final String RAISED_EXCEPTIONS_FILTER_ID = "raisedExceptions";
    public static final String UNHANDLED_EXCEPTIONS_FILTER_ID = "unhandledExceptions";

    public void setSupportsCondition(boolean supportsCondition)
    {
        this.supportsCondition = supportsCondition;
    }

    public boolean supportsCondition()
    {
        return supportsCondition;
    }

    /**
     * Returns null until setConditionDescription has been called.
     */
    public String conditionDescription()
    {
        return conditionDescription;
    }

    /*
     * Описание фильтра.
     */
    public void setConditionDescription(@NonNull String conditionDescription)
    {
        this.conditionDescription = conditionDescription;
    }

    /**
     * Stays false unless setSupportsCondition(true) is called.
     */
    private boolean supportsCondition;
    private String conditionDescription;
}
