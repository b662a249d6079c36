/*
 * Stands in for a debug thread that does not exist: each request handler logs a warning and
 * answers with an error response built from the localized "non-existent execution thread" message,
 * and touches no debug target. The private constructor leaves INSTANCE as the only instance. That
 * instance reports the manager's reserved NO_SUCH_THREAD_ID as its id, so a lookup for an unknown
 * thread can still return an object and be dispatched like any real thread.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.adapter.protocol.Request;
import com.e1c.g5rt.debugger.adapter.protocol.Response;

import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.ScopesArguments;
import org.eclipse.lsp4j.debug.SetVariableArguments;
import org.eclipse.lsp4j.debug.VariablesArguments;
import org.slf4j.Logger;

/**
 * Заглушка для гарантирования отсутствии NPE в случае запроса данных у несуществующей IdeThread.
 */
final class NoSuchThread implements IIdeThread {

    private static final Logger LOGGER = AdapterLoggerFactory.getLogger();

    /**
     * One shared instance is enough because the class keeps no per-instance state; the only field
     * is the static logger.
     */
    static final NoSuchThread INSTANCE = new NoSuchThread();

    private NoSuchThread() {}

    /**
     * Builds the Response from the incoming request, so the error stays paired with the request it
     * answers. Every handler below returns this instead of a real result.
     */
    private static Response createNoSuchThreadError(Request request) {
        return new Response(request)
                .withError(IMessageList.Messages.attempted_to_execute_a_request_for_non_existent_execution_thread());
    }

    @Override
    public int getThreadId() {
        // Returning the manager's reserved id lets callers recognize the placeholder by comparing
        // against IIdeThreadsManager.NO_SUCH_THREAD_ID.
        return IIdeThreadsManager.NO_SUCH_THREAD_ID;
    }

    @Override
    public String getName() {
        // This fixed label is not localized, unlike the error text, which comes from the message
        // list.
        return "No such debug thread";
    }

    @Override
    public Response getVariablesFromFrame(Request request, VariablesArguments arguments) {
        // Unlike the other handlers, this one logs neither the request nor its arguments.
        LOGGER.warn("getVariablesFromFrame on not presented thread.");
        return createNoSuchThreadError(request);
    }

    @Override
    public Response execGetScopes(Request request, ScopesArguments arguments) {
        LOGGER.warn("Got ScopesRequest for not presented thread. request={} arguments={}", request, arguments);
        return createNoSuchThreadError(request);
    }

    @Override
    public Response execStepOut(Request request) {
        LOGGER.warn("send StepOut command on not presented thread. request={}", request);
        return createNoSuchThreadError(request);
    }

    @Override
    public Response execNext(Request request) {
        LOGGER.warn("send Next command to not presented thread. request={}", request);
        return createNoSuchThreadError(request);
    }

    @Override
    public Response execStepIn(Request request) {
        LOGGER.warn("Send StepIn command to not presented thread. request={}", request);
        return createNoSuchThreadError(request);
    }

    @Override
    public Response execPause(Request request) {
        LOGGER.warn("Send Pause command to not presented thread. request={}", request);
        return createNoSuchThreadError(request);
    }

    @Override
    public Response execContinue(Request request) {
        LOGGER.warn("Send Continue command to not presented thread with. request={}", request);
        return createNoSuchThreadError(request);
    }

    @Override
    public Response execSetVariable(Request request, SetVariableArguments arguments) {
        LOGGER.warn("Send SetVariable command to not presented thread. request={} arguments={}", request, arguments);
        return createNoSuchThreadError(request);
    }

    @Override
    public Response execGetVariableFromReference(Request request, VariablesArguments arguments) {
        LOGGER.warn("send GetVariableFromReference on not presented thread. request={} arguments={}", request,
                arguments);
        return createNoSuchThreadError(request);
    }

    @Override
    public Response execStackTrace(Request request) {
        LOGGER.warn("Call StackTrace on not presented thread. request={}", request);
        return createNoSuchThreadError(request);
    }

    @Override
    public Response execEvaluate(Request request, EvaluateArguments arguments) {
        LOGGER.warn("Send Evaluate command to not presented thread. request={} arguments={}", request, arguments);
        return createNoSuchThreadError(request);
    }
}
