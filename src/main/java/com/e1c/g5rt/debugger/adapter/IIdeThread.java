/*
 * Represents one debuggee thread as the IDE sees it: an integer id and a name, plus handlers that
 * take an IDE request, and its lsp4j arguments where there are any, and return the Response to
 * send back.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.debugger.adapter.protocol.Request;
import com.e1c.g5rt.debugger.adapter.protocol.Response;

import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.ScopesArguments;
import org.eclipse.lsp4j.debug.SetVariableArguments;
import org.eclipse.lsp4j.debug.VariablesArguments;

public interface IIdeThread {

    int getThreadId();

    String getName();

    Response getVariablesFromFrame(
            Request ideRequest,
            VariablesArguments arguments
    );

    Response execGetScopes(
            Request ideRequest,
            ScopesArguments arguments
    );

    Response execStepOut(Request ideRequest);

    Response execNext(Request ideRequest);

    Response execStepIn(Request ideRequest);

    Response execPause(Request ideRequest);

    Response execContinue(Request ideRequest);

    /**
     * Four handlers (set variable, variable lookup by reference, stack trace and evaluate) may
     * return null, so callers must handle a missing Response; the stepping, pause, continue and
     * scope handlers carry no such marking.
     */
    @Nullable
    Response execSetVariable(
            Request ideRequest,
            SetVariableArguments arguments
    );

    @Nullable
    Response execGetVariableFromReference(
            Request ideRequest,
            VariablesArguments arguments
    );

    @Nullable
    Response execStackTrace(Request ideRequest);

    @Nullable
    Response execEvaluate(
            Request ideRequest,
            EvaluateArguments arguments
    );

}
