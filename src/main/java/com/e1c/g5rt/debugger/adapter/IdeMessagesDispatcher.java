/*
 * Receives raw JSON payloads from the IDE, keeps only those of type "request", and routes each
 * command to a handler that either acts on the debug client directly (breakpoints, exception
 * filters, disconnect) or forwards the request to the IDE thread found from a thread id, frame id
 * or variables reference. Every dispatch runs under the debug client's locale and holds the shared
 * sync object, so handlers never overlap with other code that locks the same object. Any Throwable
 * raised while handling, including failed argument checks, is passed to the exit helper instead of
 * being answered. Replies go to the IDE channel; a handler whose thread call returns null sends
 * nothing.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.G5I18nActionTemplate;
import com.e1c.g5rt.core.debug.BreakpointInfo;
import com.e1c.g5rt.debugger.adapter.interfaces.IExitHelper;
import com.e1c.g5rt.debugger.adapter.interfaces.IIdeProtocolOutput;
import com.e1c.g5rt.debugger.adapter.interfaces.IMessageDispatcher;
import com.e1c.g5rt.debugger.adapter.protocol.ProtocolMessage;
import com.e1c.g5rt.debugger.adapter.protocol.Request;
import com.e1c.g5rt.debugger.adapter.protocol.Response;
import com.e1c.g5rt.debugger.client.ExceptionFilter;
import com.e1c.g5rt.debugger.client.IDebugClient;
import com.e1c.g5rt.debugger.client.IDebugTarget;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.ContinueArguments;
import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.FunctionBreakpoint;
import org.eclipse.lsp4j.debug.NextArguments;
import org.eclipse.lsp4j.debug.PauseArguments;
import org.eclipse.lsp4j.debug.ScopesArguments;
import org.eclipse.lsp4j.debug.SetBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetBreakpointsResponse;
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsResponse;
import org.eclipse.lsp4j.debug.SetVariableArguments;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.SourceBreakpoint;
import org.eclipse.lsp4j.debug.StackTraceArguments;
import org.eclipse.lsp4j.debug.StepInArguments;
import org.eclipse.lsp4j.debug.StepOutArguments;
import org.eclipse.lsp4j.debug.ThreadsResponse;
import org.eclipse.lsp4j.debug.VariablesArguments;
import org.slf4j.Logger;

/**
 * Represents class that dispatches messages from IDE by executing
 * the code that can affect current debug session.
 */
final class IdeMessagesDispatcher extends JsonReader implements IMessageDispatcher {

	private static final Logger LOGGER = AdapterLoggerFactory.getLogger();

	/**
	 * Only sink for replies; the breakpoint and exception-filter handlers call it directly, the
	 * rest go through sendResponseToIdeIfNotNull.
	 */
	private final IIdeProtocolOutput channelToIde;
	/**
	 * Receives every Throwable thrown during dispatching, so an invalid request ends the session
	 * rather than producing an error reply.
	 */
	private final IExitHelper exitTracker;

	/**
	 * Maps IDE frame ids and variables references to backend target ids; an empty string result
	 * means no match, which several handlers rely on.
	 */
	private final IIdeForBackendMapper ideForBackendMapper;
	private final IIdeThreadsManager threadsManager;

	/**
	 * Captured once from the debug client in the constructor and applied to every dispatch.
	 */
	private final Locale locale;

	private final IDebugClient debugClient;
	/**
	 * Lock supplied by the caller; holding it for the whole of each dispatch serializes request
	 * handling with any other code that uses the same object.
	 */
	private final Object syncObject;
	private final IdeModulePathResolver modulePathResolver;

	public IdeMessagesDispatcher(IIdeProtocolOutput channelToIde, IExitHelper exitTracker, IDebugClient debugClient,
			IIdeBackendBridge bridge, Object syncObject, IdeModulePathResolver modulePathResolver) {
		this.channelToIde = channelToIde;
		this.exitTracker = exitTracker;

		this.ideForBackendMapper = bridge.ideForBackendMapper();
		this.threadsManager = bridge.ideThreadsManager();

		this.debugClient = debugClient;
		this.syncObject = syncObject;

		this.locale = debugClient.locale();
		this.modulePathResolver = modulePathResolver;
	}

	@Override
	public void dispatch(String payload) {
		LOGGER.trace("Dispatching payload={} with locale={}", payload, locale);

		// Handling runs inside the client's locale so any localized text built during it, such as
		// the evaluation error message, uses that locale.
		G5I18nActionTemplate.executeWithLocale(locale, () -> dispatchNoLocaleCheck(payload));
	}

	private void dispatchNoLocaleCheck(String payload) {
		// The lock is taken inside the locale wrapper and held across parsing, handling and
		// sending the reply.
		synchronized (syncObject) {
			try {
				dispatchUnsafe(payload);
			} catch (Throwable e) {
				exitTracker.triggerExitWithException(e);
			}
		}
	}

	@Override
	public boolean isAlive() {
		return debugClient.isAttached();
	}

	private void dispatchUnsafe(String payload) throws IOException {
		// The payload is parsed twice: first only to read the message type, so events and
		// responses coming from the IDE are silently ignored.
		ProtocolMessage message = read(payload, ProtocolMessage.class);
		if (!message.getType().equals("request")) {
			return;
		}
		dispatchRequest(payload);
	}

	private void dispatchRequest(String payload) throws IOException {
		Request request = read(payload, Request.class);
		// Each command's arguments are parsed from the same payload into the matching lsp4j
		// argument class before calling its handler.
		switch (request.getCommand()) {
		case "threads"://$NON-NLS-1$
			fillThreadDescriptors(request);
			break;
		case "setBreakpoints"://$NON-NLS-1$
			execSetBreakpoints(request, getCommandArguments(payload, SetBreakpointsArguments.class));
			break;
		case "setExceptionBreakpoints"://$NON-NLS-1$
			execSetExceptionBreakpoints(request, getCommandArguments(payload, SetExceptionBreakpointsArguments.class));
			break;
		case "setFunctionBreakpoints"://$NON-NLS-1$
			execSetFunctionBreakpoints(request, getCommandArguments(payload, SetFunctionBreakpointsArguments.class));
			break;
		case "scopes"://$NON-NLS-1$
			execScopes(request, getCommandArguments(payload, ScopesArguments.class));
			break;
		case "variables"://$NON-NLS-1$
			execVariables(request, getCommandArguments(payload, VariablesArguments.class));
			break;
		case "setVariable"://$NON-NLS-1$
			execSetVariable(request, getCommandArguments(payload, SetVariableArguments.class));
			break;
		case "evaluate"://$NON-NLS-1$
			execEvaluate(request, getCommandArguments(payload, EvaluateArguments.class));
			break;
		case "stackTrace"://$NON-NLS-1$
			execStackTrace(request, getCommandArguments(payload, StackTraceArguments.class));
			break;
		case "continue"://$NON-NLS-1$
			execContinue(request, getCommandArguments(payload, ContinueArguments.class));
			break;
		case "stepIn"://$NON-NLS-1$
			execStepIn(request, getCommandArguments(payload, StepInArguments.class));
			break;
		case "next"://$NON-NLS-1$
			execNext(request, getCommandArguments(payload, NextArguments.class));
			break;
		case "stepOut"://$NON-NLS-1$
			execStepOut(request, getCommandArguments(payload, StepOutArguments.class));
			break;
		case "pause"://$NON-NLS-1$
			execPause(request, getCommandArguments(payload, PauseArguments.class));
			break;
		case "disconnect"://$NON-NLS-1$
			execDisconnect(request);
			break;
		default:
			// Unrecognized commands still get a reply built from the request alone, so the IDE is
			// not left waiting.
			sendResponseToIdeIfNotNull(new Response(request));
		}
	}

	public int threadsCount() {
		return threadsManager.threadsCount();
	}

	private void execDisconnect(Request request) {
		LOGGER.trace("IDE is requesting disconnect (execDisconnect): request={}", request);

		// The reply is sent before detaching, so the IDE receives it while the debug client is
		// still attached.
		sendResponseToIdeIfNotNull(new Response(request));
		debugClient.detach();
	}

	/**
	 * Stepping, pause, continue and stack-trace handlers share one pattern: thread id and sequence
	 * number must be positive, the thread is looked up by its IDE id, and the thread's reply is
	 * forwarded only if non-null.
	 */
	private void execStepOut(Request request, StepOutArguments arguments) {
		LOGGER.trace("IDE is requesting step out (execStepOut): request={}, NextArguments={}", request, //$NON-NLS-1$
				arguments);

		checkAboveZero(arguments.getThreadId());
		checkAboveZero(request.getSeq());

		int threadId = arguments.getThreadId();

		// An unknown thread id yields NoSuchThread.INSTANCE rather than null, so the call below
		// never needs a null check here.
		IIdeThread thread = getThreadById(threadId);
		Response response = thread.execStepOut(request);

		sendResponseToIdeIfNotNull(response);
	}

	private void execNext(Request request, NextArguments arguments) {
		LOGGER.trace("IDE is requesting step over (execNext): request={}, NextArguments={}", request, //$NON-NLS-1$
				arguments);

		checkAboveZero(arguments.getThreadId());
		checkAboveZero(request.getSeq());

		int threadId = arguments.getThreadId();

		IIdeThread thread = getThreadById(threadId);
		Response response = thread.execNext(request);

		sendResponseToIdeIfNotNull(response);
	}

	private void execStepIn(Request request, StepInArguments arguments) {
		LOGGER.trace("IDE is requesting stepIn (execStepIn): request={}, StepInArguments={}", request, //$NON-NLS-1$
				arguments);

		checkAboveZero(arguments.getThreadId());
		checkAboveZero(request.getSeq());

		int threadId = arguments.getThreadId();

		IIdeThread thread = getThreadById(threadId);
		Response response = thread.execStepIn(request);

		sendResponseToIdeIfNotNull(response);
	}

	private void execPause(Request request, PauseArguments arguments) {
		LOGGER.trace("IDE is requesting pause (execPause): request={}, StepInArguments={}", request, //$NON-NLS-1$
				arguments);

		checkAboveZero(arguments.getThreadId());
		checkAboveZero(request.getSeq());

		int threadId = arguments.getThreadId();

		IIdeThread thread = getThreadById(threadId);
		Response response = thread.execPause(request);

		sendResponseToIdeIfNotNull(response);
	}

	private void execContinue(Request request, ContinueArguments arguments) {
		LOGGER.trace("IDE is requesting continue (execContinue): request={}, ContinueArguments={}", request, //$NON-NLS-1$
				arguments);

		checkAboveZero(arguments.getThreadId());
		checkAboveZero(request.getSeq());

		int threadId = arguments.getThreadId();

		IIdeThread thread = getThreadById(threadId);
		Response response = thread.execContinue(request);

		sendResponseToIdeIfNotNull(response);
	}

	private void execStackTrace(Request request, StackTraceArguments arguments) {
		LOGGER.trace("IDE is requesting call stack (execStackTrace): request={}, StackTraceArguments={}", request, //$NON-NLS-1$
				arguments);

		checkAboveZero(arguments.getThreadId());
		checkAboveZero(request.getSeq());

		int threadId = arguments.getThreadId();

		IIdeThread thread = getThreadById(threadId);
		Response response = thread.execStackTrace(request);

		sendResponseToIdeIfNotNull(response);
	}

	/**
	 * The filter list replaces the previous one: all filters are cleared first, so an empty list
	 * leaves no exception filters set. For ["raisedExceptions", "other"] the reply holds two
	 * breakpoints, verified true then false, in request order.
	 */
	private void execSetExceptionBreakpoints(Request request, SetExceptionBreakpointsArguments arguments) {
		LOGGER.trace(
				"IDE is setting exception breakpoints (execSetExceptionBreakpoint): request={}, SetExceptionBreakpointsArguments={}", //$NON-NLS-1$
				request, arguments);

		checkAboveZero(request.getSeq());
		String[] filters = arguments.getFilters();
		Breakpoint[] responseBreakpoints = new Breakpoint[filters.length];

		debugClient.clearExceptionFilters();
		for (int i = 0; i < filters.length; ++i) {
			String filterId = filters[i];
			Breakpoint bp = new Breakpoint();
			try {
				if (filterId.equals("raisedExceptions")) { //$NON-NLS-1$
					debugClient.setExceptionFilter(ExceptionFilter.raisedException());
					bp.setVerified(true);
				} else if (filterId.equals("unhandledExceptions")) { //$NON-NLS-1$
					debugClient.setExceptionFilter(ExceptionFilter.unhandledException());
					bp.setVerified(true);
				} else {
					bp.setVerified(false);
				}
			} catch (Exception e) {
				LOGGER.error("Can't set exception filter " + filterId, e);//$NON-NLS-1$
				throw e;
			}
			responseBreakpoints[i] = bp;
		}

		SetBreakpointsResponse response = new SetBreakpointsResponse();
		response.setBreakpoints(responseBreakpoints);
		// The reply body is a SetBreakpointsResponse carrying one entry per requested filter.
		channelToIde.send(new Response(request).withBody(response));
	}

	/**
	 * Every function breakpoint is reported verified without asking the debug client; the names
	 * are passed as patterns in the same order as the request.
	 */
	private void execSetFunctionBreakpoints(Request request, SetFunctionBreakpointsArguments arguments) {
		LOGGER.trace(
				"IDE is setting function breakpoints (execSetFunctionBreakpoints): request={}, SetFunctionBreakpointsArguments={}", //$NON-NLS-1$
				request, arguments);

		checkAboveZero(request.getSeq());

		FunctionBreakpoint[] requestBreakpoints = arguments.getBreakpoints();
		Breakpoint[] responseBreakpoints = new Breakpoint[requestBreakpoints.length];
		String[] functionPatterns = new String[requestBreakpoints.length];

		for (int i = 0; i < requestBreakpoints.length; ++i) {
			responseBreakpoints[i] = new Breakpoint();
			responseBreakpoints[i].setVerified(true);
			functionPatterns[i] = requestBreakpoints[i].getName();
		}

		debugClient.setFunctionBreakpoints(functionPatterns);

		SetFunctionBreakpointsResponse response = new SetFunctionBreakpointsResponse();
		response.setBreakpoints(responseBreakpoints);

		channelToIde.send(new Response(request).withBody(response));
	}

	/**
	 * Maps the source path to a module id; an unmappable path is answered at once with unverified
	 * breakpoints, otherwise no reply is sent from here and the request sequence number is handed
	 * to the debug client with the built breakpoints.
	 */
	private void execSetBreakpoints(Request request, SetBreakpointsArguments arguments) {
		LOGGER.trace("IDE is setting breakpoints (execSetBreakpoint): request={}, SetBreakpointsArguments={}", request, //$NON-NLS-1$
				arguments);

		checkAboveZero(request.getSeq());

		Source source = arguments.getSource();
		SourceBreakpoint[] sourceBreakpoints = arguments.getBreakpoints();
		String moduleId = modulePathResolver.resolveModuleId(source.getPath());

		if (moduleId == null) {
			reportWrongBreakpointsToIde(request, sourceBreakpoints);
			return;
		}

		BreakpointInfo[] breakpoints = new BreakpointInfo[sourceBreakpoints.length];
		for (int i = 0; i < sourceBreakpoints.length; ++i) {
			SourceBreakpoint breakpoint = sourceBreakpoints[i];
			// A missing condition becomes an empty string; the log message template and hit
			// condition are converted by MessageUtils before building the backend breakpoint.
			breakpoints[i] = BreakpointInfo.build(moduleId, breakpoint.getLine(),
					Objects.requireNonNullElse(breakpoint.getCondition(), ""), //$NON-NLS-1$
					MessageUtils.convertTemplateToBsl(breakpoint.getLogMessage()),
					MessageUtils.convertHitConditionToNumber(breakpoint.getHitCondition()));
		}

		debugClient.setBreakpoints(request.getSeq(), moduleId, breakpoints);
	}

	/**
	 * Each reported breakpoint keeps the requested line so the IDE can match results to its
	 * breakpoints, all marked unverified.
	 */
	private void reportWrongBreakpointsToIde(Request request, SourceBreakpoint[] sourceBreakpoints) {
		Breakpoint[] result = new Breakpoint[sourceBreakpoints.length];
		for (int i = 0; i < result.length; ++i) {
			Breakpoint breakpoint = new Breakpoint();
			breakpoint.setLine(sourceBreakpoints[i].getLine());
			breakpoint.setVerified(false);
			result[i] = breakpoint;
		}

		SetBreakpointsResponse response = new SetBreakpointsResponse();
		response.setBreakpoints(result);

		sendResponseToIdeIfNotNull(new Response(request).withBody(response));
	}

	private void execEvaluate(Request request, EvaluateArguments arguments) {
		LOGGER.trace("IDE is evaluating expression (execEvaluate): request={}, EvaluateArguments={}", request, //$NON-NLS-1$
				arguments);

		// frameId is optional in the protocol: null is answered with an error reply, while zero or
		// negative values fail the state check and end the session.
		Integer frameId = arguments.getFrameId();
		Preconditions.checkState(frameId == null || frameId > 0);
		checkAboveZero(request.getSeq());

		Response response;
		if (frameId == null) {
			LOGGER.debug("Evaluation without active frame is not supported. Skipping with error message."); //$NON-NLS-1$
			response = new Response(request).withError(IMessageList.Messages.error_evaluation_no_active_frame());
		} else {
			// Frame id resolves to a target id, then to the IDE thread that evaluates the
			// expression.
			String targetId = ideForBackendMapper.getTargetIdByFrameId(frameId);
			IIdeThread thread = getThreadByTargetId(targetId);
			response = thread.execEvaluate(request, arguments);
		}

		sendResponseToIdeIfNotNull(response);
	}

	private void execSetVariable(Request request, SetVariableArguments arguments) {
		LOGGER.trace("IDE is setting variable (execSetVariable): request={}, SetVariableArguments={}", request, //$NON-NLS-1$
				arguments);

		checkAboveZero(arguments.getVariablesReference());
		checkAboveZero(request.getSeq());

		int ref = arguments.getVariablesReference();
		String targetId = findTargetIdByVariablesReference(ref);
		IIdeThread thread = getThreadByTargetId(targetId);
		Response response = thread.execSetVariable(request, arguments);

		sendResponseToIdeIfNotNull(response);
	}

	/**
	 * A reference is first treated as a variables reference; if that yields the empty string it is
	 * retried as a frame id. For example, a reference known only as a frame id resolves through
	 * the second lookup, and one unknown to both throws IllegalStateException.
	 */
	private String findTargetIdByVariablesReference(int variablesReference) {
		String targetId = ideForBackendMapper.getTargetIdByVariableReference(variablesReference);
		if ("".equals(targetId)) {//$NON-NLS-1$
			targetId = ideForBackendMapper.getTargetIdByFrameId(variablesReference);
		}
		String errorMessage = "target must be found by variable reference.";//$NON-NLS-1$
		Preconditions.checkState(!"".equals(targetId), errorMessage);//$NON-NLS-1$
		return targetId;
	}

	/**
	 * An empty target id from the variables-reference lookup means the reference is treated as a
	 * frame id and the variables are read from that frame instead.
	 */
	private void execVariables(Request request, VariablesArguments arguments) {
		LOGGER.trace("IDE is requesting variables infos (execVariables): request={}, VariablesArguments={}", request, //$NON-NLS-1$
				arguments);

		checkAboveZero(arguments.getVariablesReference());
		checkAboveZero(request.getSeq());

		int variableOrFrameId = arguments.getVariablesReference();
		String targetId = ideForBackendMapper.getTargetIdByVariableReference(variableOrFrameId);
		IIdeThread thread = getThreadByTargetId(targetId);
		Response response = targetId.equals("") ? execVariablesByFrameId(request, arguments) //$NON-NLS-1$
				: thread.execGetVariableFromReference(request, arguments);

		sendResponseToIdeIfNotNull(response);
	}

	/**
	 * Reinterprets the variables reference as a frame id, used when it is not a known variables
	 * reference.
	 */
	private Response execVariablesByFrameId(Request request, VariablesArguments arguments) {
		int frameId = arguments.getVariablesReference();
		String targetId = ideForBackendMapper.getTargetIdByFrameId(frameId);
		IIdeThread thread = getThreadByTargetId(targetId);
		return thread.getVariablesFromFrame(request, arguments);
	}

	private void execScopes(Request request, ScopesArguments arguments) {
		LOGGER.trace("IDE is requesting scopes (execScopes): request={}, ScopesArguments={}", request, arguments); //$NON-NLS-1$

		checkAboveZero(arguments.getFrameId());
		checkAboveZero(request.getSeq());

		int frameId = arguments.getFrameId();

		String targetId = ideForBackendMapper.getTargetIdByFrameId(frameId);
		IIdeThread thread = getThreadByTargetId(targetId);
		Response response = thread.execGetScopes(request, arguments);

		// Unlike the other handlers, a null scopes reply is treated as an error here rather than
		// skipped.
		G5Preconditions.checkArgumentNotNull(response);
		sendResponseToIdeIfNotNull(response);
	}

	/**
	 * The array is sized from threadsCount and filled in the iteration order of allThreads values,
	 * giving each IDE thread its name and id.
	 */
	private void fillThreadDescriptors(Request request) {
		LOGGER.trace("IDE is requesting threads info (getThreads): request={}", request); //$NON-NLS-1$

		int threadsCount = threadsManager.threadsCount();
		org.eclipse.lsp4j.debug.Thread[] threads = new org.eclipse.lsp4j.debug.Thread[threadsCount];

		int i = 0;
		for (IIdeThread thread : threadsManager.allThreads().values()) {
			org.eclipse.lsp4j.debug.Thread threadDescription = new org.eclipse.lsp4j.debug.Thread();
			threadDescription.setName(thread.getName());
			threadDescription.setId(thread.getThreadId());
			threads[i] = threadDescription;
			++i;
		}

		ThreadsResponse responseBody = new ThreadsResponse();
		responseBody.setThreads(threads);

		Response response = new Response(request);
		sendResponseToIdeIfNotNull(response.withBody(responseBody));
	}

	/**
	 * Goes from target id to debug target, then from that target's id to the IDE thread id, and
	 * finally to the thread or NoSuchThread.INSTANCE.
	 */
	private IIdeThread getThreadByTargetId(String targetId) {
		IDebugTarget target = debugClient.getDebugTarget(targetId);
		int threadId = threadsManager.getThreadId(target.getId());
		return getThreadById(threadId);
	}

	private IIdeThread getThreadById(int threadId) {
		return threadsManager.getThreadOrDefault(threadId, NoSuchThread.INSTANCE);
	}

	private void sendResponseToIdeIfNotNull(@Nullable Response response) {
		if (response != null) {
			channelToIde.send(response);
		}
	}

	/**
	 * Zero and negative values are rejected; the exception is caught in dispatchNoLocaleCheck and
	 * ends the session.
	 */
	private static void checkAboveZero(int value) {
		if (value <= 0) {
			throw new IllegalArgumentException();
		}
	}

}
