/*
 * Serves debug-adapter requests for one IDE thread id by passing them to backend debug targets.
 * Frame ids and variable references become target ids through the mapper, and the resolver turns
 * those ids into targets. Step, pause, continue and stack-trace calls act on the current target,
 * which is the first id the threads manager lists for this thread. Most requests first check that
 * the chosen target is suspended and otherwise answer with a not-suspended error. Methods that
 * return null have handed the work to a target, using the request's sequence number as its request
 * id, so no response is built here.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.debugger.adapter.mapping.BackendVariablePosition;
import com.e1c.g5rt.debugger.adapter.protocol.Request;
import com.e1c.g5rt.debugger.adapter.protocol.Response;
import com.e1c.g5rt.debugger.client.IDebugTarget;
import com.e1c.g5rt.debugger.client.IDebugTargetResolver;
import com.e1c.g5rt.debugger.client.NullDebugTarget;
import com.google.common.base.Preconditions;

import java.util.List;

import java8.util.Objects;

import org.eclipse.lsp4j.debug.ContinueResponse;
import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.Scope;
import org.eclipse.lsp4j.debug.ScopesArguments;
import org.eclipse.lsp4j.debug.ScopesResponse;
import org.eclipse.lsp4j.debug.SetVariableArguments;
import org.eclipse.lsp4j.debug.StackTraceResponse;
import org.eclipse.lsp4j.debug.Variable;
import org.eclipse.lsp4j.debug.VariablesArguments;
import org.eclipse.lsp4j.debug.VariablesResponse;
import org.slf4j.Logger;

/**
 * Holds no state beyond its id and the collaborators taken from the context, so two instances
 * built for the same id behave alike.
 */
final class IdeThread implements IIdeThread {
    private static final Logger LOGGER = AdapterLoggerFactory.getLogger();

    private final IIdeForBackendMapper mapper;
    private final int threadId;
    private final IDebugTargetResolver targetsResolver;
    private final ProtocolBuilder protocolMessagesBuilder;
    private final IIdeThreadsManager threadsManager;

    IdeThread(int id, IIdeThreadContext context) {
        threadId = id;
        targetsResolver = context.targetsResolver();
        protocolMessagesBuilder = context.protocolMessagesBuilder();
        mapper = context.ideForBackendMapper();
        threadsManager = context.threadsManager();
    }

    @Override
    public int getThreadId() {
        return threadId;
    }

    @Override
    public String getName() {
        // When the current target's name is not empty it follows the preamble in parentheses:
        // target name N gives the preamble plus " (N)".
        String preamble = IMessageList.Messages.thread_with_id(String.valueOf(threadId));
        // Throws IllegalStateException if no target is registered for this thread any more.
        String targetName = getCurrentTarget().getName();

        if (!targetName.isEmpty()) {
            return preamble + " (" + targetName + ")";
        } else {
            return preamble;
        }
    }

    @Override
    public Response getVariablesFromFrame(Request request, VariablesArguments arguments) {
        Response response = new Response(request);
        // For this request the variables reference is looked up as a frame id, not through the
        // variable mapping.
        int frameId = arguments.getVariablesReference();
        IDebugTarget target = getTargetByFrameId(frameId);

        if (target.isSuspended()) {
            VariablesResponse variablesResponse = buildVariablesResponse(arguments, target);
            return response.withBody(variablesResponse);
        } else {
            return response.withError(IMessageList.Messages.thread_is_not_suspended());
        }
    }

    @Override
    public Response execGetScopes(Request request, ScopesArguments arguments) {
        Response response = new Response(request);
        int frameId = arguments.getFrameId();
        IDebugTarget target = getTargetByFrameId(frameId);
        ScopesResponse scopesResponse;
        // Unlike the variable requests, a running target gets an empty scope list instead of an
        // error.
        if (target.isSuspended()) {
            scopesResponse = buildScopesResponse(arguments);
        } else {
            scopesResponse = buildEmptyScopesResponse();
        }
        return response.withBody(scopesResponse);
    }

    @Override
    public Response execStepOut(Request request) {
        IDebugTarget currentTarget = getCurrentTarget();
        // Stepping a running target is skipped without notice, and the IDE still gets an empty
        // success response; execNext and execStepIn work the same way.
        if (currentTarget.isSuspended()) {
            requestStepOut();
        }
        return new Response(request);
    }

    @Override
    public Response execNext(Request request) {
        IDebugTarget currentTarget = getCurrentTarget();
        if (currentTarget.isSuspended()) {
            requestNext();
        }
        return new Response(request);
    }

    @Override
    public Response execStepIn(Request request) {
        IDebugTarget currentTarget = getCurrentTarget();
        if (currentTarget.isSuspended()) {
            requestStepIn();
        }
        return new Response(request);
    }

    @Override
    public Response execPause(Request request) {
        // Pause is sent whatever the target's state, unlike the step and continue commands.
        requestPause();
        return new Response(request);
    }

    @Override
    public Response execContinue(Request request) {
        IDebugTarget currentTarget = getCurrentTarget();

        if (currentTarget.isSuspended()) {
            requestContinue();
        }

        ContinueResponse response = new ContinueResponse();
        // Only this thread's target is resumed, so the body tells the IDE that not every thread
        // continued.
        response.setAllThreadsContinued(false);
        return new Response(request).withBody(response);
    }

    @Override
    @Nullable
    public Response execSetVariable(Request request, SetVariableArguments arguments) {
        Response response = new Response(request);
        int variablesReference = arguments.getVariablesReference();
        // The reference may name either a variable or a frame; getTargetByVariablesReference tries
        // both.
        IDebugTarget target = getTargetByVariablesReference(variablesReference);

        if (target.isSuspended()) {
            requestSetVariable(request, arguments, target);
            // Null means no response is built here; the target was given the request's sequence
            // number as its request id.
            return null;
        } else {
            String errorMessage = IMessageList.Messages.thread_is_not_suspended();
            return response.withError(errorMessage);
        }
    }

    @Override
    @Nullable
    public Response execGetVariableFromReference(Request request, VariablesArguments arguments) {
        Response response = new Response(request);
        int variablesReference = arguments.getVariablesReference();
        // Here the reference is looked up only as a variable reference, with no fallback to frame
        // ids.
        IDebugTarget target = getTargetByVariableId(variablesReference);

        if (target.isSuspended()) {
            requestVariableInfo(request.getSeq(), arguments, target);
            return null;
        } else {
            String errorMessage = IMessageList.Messages.thread_is_not_suspended();
            return response.withError(errorMessage);
        }
    }

    @Override
    @Nullable
    public Response execStackTrace(Request request) {
        Response response = new Response(request);
        IDebugTarget target = getCurrentTarget();

        // A stack trace is built at once only for a target with no parent; otherwise frames are
        // requested from the parent and null is returned.
        if (target.isSuspended()) {
            return execStackTraceOnSuspendedTarget(request, response);
        } else {
            return response.withError(IMessageList.Messages.thread_is_not_suspended());
        }
    }

    @Override
    @Nullable
    public Response execEvaluate(Request request, EvaluateArguments arguments) {
        Response response = new Response(request);
        Integer frameId = arguments.getFrameId();
        IDebugTarget target = getTargetByFrameId(frameId);

        if (target.isSuspended()) {
            String evaluateResult = execEvaluateOnSuspendedTarget(request, arguments, target);
            // Null covers both an expression sent to the target and a null expression; a blank
            // expression such as "  " comes back unchanged and becomes the body.
            if (evaluateResult == null) {
                return null;
            }
            return response.withBody(evaluateResult);
        } else {
            String errorMessage = IMessageList.Messages.thread_is_not_suspended();
            return response.withError(errorMessage);
        }
    }

    private String execEvaluateOnSuspendedTarget(Request request, EvaluateArguments arguments, IDebugTarget target) {
        // Only a non-blank expression reaches the target, with the request id, frame id and
        // context the builder derives from the sequence number and arguments.
        if (arguments.getExpression() != null && !arguments.getExpression().isBlank()) {
            // Result is delivered asynchronously by the target
            BackendEvaluateInfo evaluateInfo = protocolMessagesBuilder.buildEvaluate(request.getSeq(), arguments);
            target.evaluate(evaluateInfo.getRequestId(), evaluateInfo.getFrameId(), evaluateInfo.getExpression(),
                    evaluateInfo.getContext());
            return null;
        } else {
            return arguments.getExpression();
        }
    }

    private VariablesResponse buildVariablesResponse(VariablesArguments arguments, IDebugTarget target) {
        VariablesResponse variablesResponse = new VariablesResponse();
        int variablesReference = arguments.getVariablesReference();
        // Variables are built synchronously from the reference and the target, unlike the
        // variable-info path, which goes to the target.
        Variable[] variables = protocolMessagesBuilder.buildVariables(variablesReference, target);
        variablesResponse.setVariables(variables);
        return variablesResponse;
    }

    private ScopesResponse buildEmptyScopesResponse() {
        // An empty array yields a scopes response with no scopes, which is used while the target
        // runs.
        return ProtocolBuilder.buildScopesResponse(new Scope[0]);
    }

    private ScopesResponse buildScopesResponse(ScopesArguments arguments) {
        // Scopes depend only on the frame id through a static builder method, not on the target.
        return ProtocolBuilder.buildScopesResponse(arguments.getFrameId());
    }

    /**
     * Each of these helpers resolves the current target again instead of reusing the one its
     * caller checked.
     */
    private void requestStepOut() {
        getCurrentTarget().stepOut();
    }

    private void requestNext() {
        getCurrentTarget().stepOver();
    }

    private void requestStepIn() {
        getCurrentTarget().stepIn();
    }

    private void requestPause() {
        getCurrentTarget().pause();
    }

    private void requestContinue() {
        getCurrentTarget().resume();
    }

    private void requestSetVariable(Request request, SetVariableArguments arguments, IDebugTarget target) {
        int requestId = request.getSeq();
        BackendExpressionInfo info = protocolMessagesBuilder.buildExpression(requestId, arguments);
        // All six values come from the BackendExpressionInfo built from the request's sequence
        // number and arguments, and the target receives them in this order.
        target.execute(
                info.getRequestId(),
                info.getParentVariableId(),
                info.getFrameId(),
                info.getVariableName(),
                info.getValue(),
                info.isIndex()
        );
    }

    private void requestVariableInfo(int requestId, VariablesArguments arguments, IDebugTarget target) {
        LOGGER.debug("requesting variable info: arguments={}", arguments.toString());
        // The target receives the variables reference taken from this backend position, not the
        // IDE's own reference.
        BackendVariablePosition position = protocolMessagesBuilder.buildGetVariableAndCreateContext(arguments);
        // A missing filter becomes the empty string; otherwise the filter's toString form is sent.
        String filter = arguments.getFilter() != null ? arguments.getFilter().toString() : "";

        // A missing start means 0, and a missing or zero count becomes 10000, so start null with
        // count 0 is sent as start 0, count 10000.
        Integer start = Objects.requireNonNullElse(arguments.getStart(), 0);
        Integer count = arguments.getCount();
        if (count == null || count == 0) {
            count = 10000;
        }

        target.getVariableInfo(requestId, position.getVariablesReference(), filter, start, count);
    }

    private Response execStackTraceOnSuspendedTarget(Request request, Response response) {
        StackTraceResponse responseBody = tryBuildStackTraceResponse();
        if (responseBody == null) {
            // In this case response will be sent when target response with
            // stack frames will be received
            requestStackFrames(request);
            return null;
        } else {
            return response.withBody(responseBody);
        }
    }

    private void requestStackFrames(Request request) {
        IDebugTarget currentTarget = getCurrentTarget();
        // Frames are requested from the parent target, not from the current one, under the
        // request's sequence number.
        IDebugTarget parent = currentTarget.parent();

        int requestId = request.getSeq();
        parent.requestFrames(requestId);
    }

    private StackTraceResponse tryBuildStackTraceResponse() {
        IDebugTarget currentTarget = getCurrentTarget();
        IDebugTarget parent = currentTarget.parent();
        StackTraceResponse responseBody;
        // An identity match with the shared null-target instance marks a target that has no
        // parent.
        if (parent == NullDebugTarget.INSTANCE) {
            responseBody = protocolMessagesBuilder.buildStackTraceResponse(currentTarget);
        } else {
            responseBody = null;
        }
        return responseBody;
    }

    private IDebugTarget getTargetByFrameId(int frameId) {
        // The mapper gives a target id string, which the resolver turns into a target.
        String targetId = mapper.getTargetIdByFrameId(frameId);
        return targetsResolver.getTarget(targetId);
    }

    private IDebugTarget getTargetByVariableId(int variableId) {
        String targetId = mapper.getTargetIdByVariableReference(variableId);
        return targetsResolver.getTarget(targetId);
    }

    private IDebugTarget getTargetByVariablesReference(int variablesReference) {
        String targetId = mapper.getTargetIdByVariableReference(variablesReference);

        // An empty id from the variable mapping means the number is not a known variable
        // reference, so it is tried again as a frame id.
        if ("".equals(targetId)) {
            targetId = mapper.getTargetIdByFrameId(variablesReference);
        }

        return targetsResolver.getTarget(targetId);
    }

    private IDebugTarget getCurrentTarget() {
        int currentThreadId = getThreadId();
        // The manager sorts this list so each target comes before its ancestors, so when the
        // targets form one parent chain the first entry is the most nested one.
        List<String> targets = threadsManager.getTargets(currentThreadId);
        // An empty list throws IllegalStateException, so every public method that uses the current
        // target needs at least one target registered for this thread.
        Preconditions.checkState(!targets.isEmpty());
        String targetId = targets.get(0);
        return targetsResolver.getTarget(targetId);
    }
}
