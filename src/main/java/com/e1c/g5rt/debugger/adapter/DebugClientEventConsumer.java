/*
 * Turns debug-client callbacks into debug protocol events and responses for the IDE, all sent
 * through one output channel. These callbacks cover targets starting, stopping and exiting,
 * evaluation results, variable and call-stack results, breakpoint answers, detach and connection
 * loss. Target ids become IDE thread ids through the threads manager. Backend variable ids become
 * IDE variable references through the backend-to-IDE mapper before they go into response bodies.
 * An attach flag, backed by a lock and condition, lets waitUntilAttached block until onAttached
 * runs. Detach, shutdown and connection failures hand control to the exit helper rather than
 * sending anything to the IDE.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.core.debug.BreakpointAnswer;
import com.e1c.g5rt.core.debug.IBreakpoint;
import com.e1c.g5rt.core.debug.IStackObjectInfo;
import com.e1c.g5rt.core.debug.Reason;
import com.e1c.g5rt.core.debug.StackObjectInfo;
import com.e1c.g5rt.debugger.adapter.interfaces.IBackendForIdeMapper;
import com.e1c.g5rt.debugger.adapter.interfaces.IDebugEventsWriter;
import com.e1c.g5rt.debugger.adapter.interfaces.IExitHelper;
import com.e1c.g5rt.debugger.adapter.interfaces.IIdeProtocolOutput;
import com.e1c.g5rt.debugger.adapter.protocol.BreakpointEvent;
import com.e1c.g5rt.debugger.adapter.protocol.ProtocolMessage;
import com.e1c.g5rt.debugger.adapter.protocol.Request;
import com.e1c.g5rt.debugger.adapter.protocol.Response;
import com.e1c.g5rt.debugger.adapter.protocol.StoppedEvent;
import com.e1c.g5rt.debugger.adapter.protocol.ThreadEvent;
import com.e1c.g5rt.debugger.client.DebugServerConnectionException;
import com.e1c.g5rt.debugger.client.EvaluateContext;
import com.e1c.g5rt.debugger.client.IDebugAgent;
import com.e1c.g5rt.debugger.client.IDebugClientEventConsumer;
import com.e1c.g5rt.debugger.client.IDebugTarget;
import com.e1c.g5rt.debugger.client.IDebugTargetResolver;
import com.e1c.g5rt.debugger.client.NullDebugTarget;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.BreakpointEventArguments;
import org.eclipse.lsp4j.debug.EvaluateResponse;
import org.eclipse.lsp4j.debug.SetBreakpointsResponse;
import org.eclipse.lsp4j.debug.SetVariableResponse;
import org.eclipse.lsp4j.debug.StackTraceResponse;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.ThreadEventArguments;
import org.eclipse.lsp4j.debug.Variable;
import org.eclipse.lsp4j.debug.VariablesResponse;
import org.slf4j.Logger;

final class DebugClientEventConsumer implements IDebugClientEventConsumer, IDebugEventsWriter
{

	private static final Logger LOGGER = AdapterLoggerFactory.getLogger();
	private final IdeType ideType;
	private final IIdeProtocolOutput channelToIde;
	private final IBackendForIdeMapper backendToIdeMapper;
	private final IIdeThreadsManager threadsManager;
	private final ProtocolBuilder protocolMessagesBuilder;
	private final IExitHelper exitHelper;

	/**
	 * Volatile so that isAttached() sees the latest value without taking the lock; the detach and
	 * shutdown callbacks write it without the lock.
	 */
	private volatile boolean isAttached = false;

	private final Lock lock = new ReentrantLock();

	/**
	 * Signalled by onAttached and awaited by waitUntilAttached; it must be used while holding
	 * lock.
	 */
	private final Condition attached = lock.newCondition();

	DebugClientEventConsumer(final IIdeProtocolOutput channelToIde, final IExitHelper exitHelper,
			final IIdeBackendBridge bridge)
	{
		// Uses IdeType.UNKNOWN when the caller does not name the IDE.
		this(IdeType.UNKNOWN, channelToIde, exitHelper, bridge);
	}

	DebugClientEventConsumer(final IdeType ideType, final IIdeProtocolOutput channelToIde,
			final IExitHelper exitHelper, final IIdeBackendBridge bridge)
	{
		this.ideType = ideType;
		this.channelToIde = channelToIde;
		this.exitHelper = exitHelper;
		// The mapper, threads manager and message builder are taken from the bridge once, so this
		// consumer shares that state with other users of the same bridge.
		backendToIdeMapper = bridge.backendForIdeMapper();
		threadsManager = bridge.ideThreadsManager();
		protocolMessagesBuilder = bridge.protocolMessagesBuilder();
	}

	@Override
	public boolean isAttached()
	{
		return isAttached;
	}

	/**
	 * Returns at once if already attached. Otherwise it re-checks the flag after every wakeup, so
	 * a spurious wakeup cannot end the wait early. Interruption propagates as
	 * InterruptedException.
	 */
	void waitUntilAttached() throws InterruptedException
	{
		lock.lock();
		try
		{
			while (!isAttached)
			{
				attached.await();
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void onDebugAgentAttached(final IDebugAgent debugAgent)
	{
		// do nothing
	}

	@Override
	public void onDebugAgentDetached(final IDebugAgent debugAgent)
	{
		// Every non-null target id of the agent is unregistered from the threads manager; unlike
		// onDebugTargetExited, no thread-exited event is sent to the IDE here.
		final List<String> targetsToExit = debugAgent.getDebugTargetIds();
		targetsToExit.stream()
			.filter(Objects::nonNull)
			.forEach(threadsManager::unregister);
	}

	@Override
	public void onDebugTargetStarted(final IDebugTarget debugTarget)
	{
		// Registering the target yields the IDE thread number that the "started" event carries.
		final int threadId = threadsManager.register(debugTarget.getId());

		final ThreadEventArguments arguments = new ThreadEventArguments();
		arguments.setThreadId(threadId);
		arguments.setReason("started");
		sendResponseToIde(new ThreadEvent(arguments));
	}

	@Override
	public void onDebugTargetExited(final IDebugTarget debugTarget)
	{
		onDebugTargetExited(debugTarget.getId());
	}

	@Override
	public void onDebugTargetExited(final String targetId)
	{
		// unregister reports NO_SUCH_THREAD_ID when the target was not mapped; that case is only
		// logged, and processing continues with that id.
		final int threadId = threadsManager.unregister(targetId);
		if (threadId == IIdeThreadsManager.NO_SUCH_THREAD_ID)
		{
			LOGGER.warn("Target exited but thread was not present.");
		}
		final IIdeThread thread = threadsManager.getThreadOrDefault(threadId, NoSuchThread.INSTANCE);

		// The exited event is sent only when the manager no longer knows a thread for this id
		// after unregistering, so a thread it still returns gets no exited event.
		if (thread.getThreadId() == IIdeThreadsManager.NO_SUCH_THREAD_ID)
		{
			final ThreadEventArguments arguments = new ThreadEventArguments();
			arguments.setThreadId(threadId);
			arguments.setReason("exited");
			sendResponseToIde(new ThreadEvent(arguments));
		}
	}

	@Override
	public void onDebugTargetStopped(final IDebugTarget debugTarget)
	{
		final StoppedEventArguments arguments = new StoppedEventArguments();
		// The stopped event is addressed by the IDE thread number mapped to this target.
		final int threadId = threadsManager.getThreadId(debugTarget.getId());
		arguments.setThreadId(threadId);

		final Reason stopReason = debugTarget.getStopReason();
		// Each backend stop reason maps to a protocol reason string and a localized description.
		// Any reason not listed throws IllegalStateException, and no event is sent.
		switch (stopReason)
		{
		case Step:
			arguments.setReason("step");
			arguments.setDescription(IMessageList.Messages.stopped_on_step());
			break;
		case Pause:
			arguments.setReason("pause");
			arguments.setDescription(IMessageList.Messages.stopped_on_pause());
			break;
		case Breakpoint:
			arguments.setReason("breakpoint");
			arguments.setDescription(IMessageList.Messages.stopped_on_breakpoint());
			break;
		case Exception:
		// Both exception kinds are reported as "exception" and carry the target's message as the
		// event text.
		case BreakpointException: // FALLTHROUGH
			arguments.setReason("exception");
			arguments.setText(debugTarget.getMessage());
			arguments.setDescription(IMessageList.Messages.stopped_on_exception());
			break;
		case Entry:
			arguments.setReason("entry");
			arguments.setDescription(IMessageList.Messages.stopped_on_entry());
			break;
		case FunctionBreakpoint:
			arguments.setReason("function breakpoint");
			arguments.setDescription(IMessageList.Messages.stopped_on_function_breakpoint());
			break;
		default:
			throw new IllegalStateException();
		}
		sendResponseToIde(new StoppedEvent(arguments));
	}

	@Override
	public void onDebugTargetResumed(final IDebugTarget debugTarget)
	{
		// do nothing
	}

	@Override
	public void onEvaluated(final int requestId, final IDebugTarget debugTarget, final EvaluateContext context,
			final IStackObjectInfo info)
	{
		final EvaluateResponse response = new EvaluateResponse();
		response.setResult(info.getValue());
		// A backend variable id above zero marks the result as expandable. It is registered with
		// frame 0 to get an IDE reference, and child counts are sent only in that case; otherwise
		// the reference is left unset.
		if (info.getVariableId() > 0)
		{
			response.setVariablesReference(
					backendToIdeMapper.registerVariableReference(info.getVariableId(), 0, debugTarget.getId()));
			response.setIndexedVariables(info.getNumberOfIndexedElements());
			response.setNamedVariables(info.getNumberOfNamedFields());
		}
		sendResponseToIde(new Response(requestId, "evaluate").withBody(response));
	}


	@Override
	public void onEvaluationFailed(final int requestId, final IDebugTarget debugTarget,
			final EvaluateContext context, final String error)
	{
		sendResponseToIde(new Response(requestId, "evaluate").withError(error));
	}
	

	@Override
	public void onVariableInfoReceived(final int requestId, final IDebugTarget debugTarget,
			final int variableId, final Collection<StackObjectInfo> infos)
	{
		// The array is sized from the collection and filled in its iteration order, so the IDE
		// sees variables in the order the backend returned them.
		final Variable[] variables = new Variable[infos.size()];
		int i = 0;
		for (final StackObjectInfo info : infos)
		{
			final Variable variable = new Variable();
			variable.setName(info.getName());
			variable.setType(info.getType());
			variable.setValue(info.getValue());
			// For example, evaluation index 3 gives the evaluate name "!3".
			variable.setEvaluateName("!" + info.getEvaluationIndex());

			final int infoVariableId = info.getVariableId();
			if (infoVariableId > 0)
			{
				final String targetId = debugTarget.getId();
				// Frame 0 is used as in onEvaluated, so the same backend variable seen through
				// evaluate and through variables maps to one IDE reference.
				final int variableReference = backendToIdeMapper.registerVariableReference(
						infoVariableId, 0, targetId);

				variable.setVariablesReference(variableReference);
				variable.setNamedVariables(info.getNumberOfNamedFields());
				variable.setIndexedVariables(info.getNumberOfIndexedElements());
			}
			variables[i] = variable;
			i++;
		}
		final VariablesResponse response = new VariablesResponse();
		response.setVariables(variables);
		sendResponseToIde(new Response(new Request(requestId, "variables")).withBody(response));
	}

	@Override
	public void onVariableInfoReceiveFailed(final int requestId, final IDebugTarget debugTarget,
			final int variableId, final String error)
	{
		final Request getVariableInfoRequest = new Request(requestId, "variables");

		final Response response = new Response(getVariableInfoRequest).withError(error);
		sendResponseToIde(response);
	}

	@Override
	public void onCallStackReceived(final int requestId, final IDebugTarget target)
	{
		// The thread must exist, or checkState throws IllegalStateException. The stack is then
		// built for the first target registered on that thread, which may differ from the target
		// passed in; get(0) throws if that list is empty.
		final int threadId = threadsManager.getThreadId(target.getId());

		final IIdeThread thread = threadsManager.getThreadOrDefault(threadId, NoSuchThread.INSTANCE);
		Preconditions.checkState(thread.getThreadId() != NoSuchThread.INSTANCE.getThreadId());
		final String currentTargetId = threadsManager.getTargets(threadId).get(0);
		final IDebugTargetResolver targetsResolver = threadsManager.threadsContext().targetsResolver();
		final IDebugTarget currentTarget = targetsResolver.getTarget(currentTargetId);
		final Response response = onStackTraceResponse(requestId, currentTarget);
		sendResponseToIde(response);
	}

	@Override
	public void onAttached()
	{
		// The flag is set while holding the lock, so a waiter cannot miss the signal between its
		// check and its await.
		lock.lock();
		isAttached = true;
		try
		{
			attached.signalAll();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void onDetached()
	{
		// Clearing the flag does not wake waiters; the exit helper handles shutdown with its
		// default message.
		isAttached = false;
		exitHelper.triggerExitWithDefaultMessage();
	}

	@Override
	public void onDetached(final String reason)
	{
		isAttached = false;
		exitHelper.triggerExitWithMessage(reason);
	}

	@Override
	public void onSessionShutdown()
	{
		isAttached = false;
		exitHelper.triggerExitWithDefaultMessage();
	}

	@Override
	public void onExecuted(final int requestId, final IDebugTarget debugTarget, final int frameId,
			final IStackObjectInfo variable)
	{
		// A body is sent only when the target is suspended and a result exists; otherwise the IDE
		// gets a bare setVariable response with neither body nor error.
		if (debugTarget.isSuspended() && variable != null)
		{
			final SetVariableResponse response = new SetVariableResponse();
			response.setValue(variable.getValue());
			response.setType(variable.getType());
			final int backendVarId = variable.getVariableId();
			if (backendVarId > 0)
			{
				response.setIndexedVariables(variable.getNumberOfIndexedElements());
				response.setNamedVariables(variable.getNumberOfNamedFields());
				final String targetId = debugTarget.getId();
				final int ideVarRef =
						backendToIdeMapper.registerVariableReference(backendVarId, frameId, targetId);
				response.setVariablesReference(ideVarRef);
			}
			sendResponseToIde(new Response(requestId, "setVariable").withBody(response));
		}
		else
		{
			sendResponseToIde(new Response(requestId, "setVariable"));
		}
	}

	@Override
	public void onExecutionFailed(final int requestId, final IDebugTarget debugTarget, final String error)
	{
		// Every execution failure is reported as a failed setVariable response for the request id.
		sendResponseToIde(new Response(requestId, "setVariable").withError(error));
	}

	@Override
	public void onConnectionError(final Throwable cause)
	{
		LOGGER.error("Connection error occurred", cause);
		// The cause is wrapped in DebugServerConnectionException so that the exit path receives a
		// typed error.
		exitHelper.triggerExitWithException(new DebugServerConnectionException(cause));
	}

	@Override
	public void onDisconnect()
	{
		LOGGER.error("Unexpected disconnect.");
		exitHelper.triggerExitWithErrorMessage(IMessageList.Messages.unexpected_disconnect());
	}

	@Override
	public void onSetBreakpointsResponse(final int requestId, final BreakpointAnswer[] answers)
	{
		// One protocol breakpoint is built per answer in the same order, so the IDE can match
		// results to the breakpoints it sent by position.
		final Breakpoint[] result = new Breakpoint[answers.length];
		for (int i = 0; i < answers.length; i++)
		{
			result[i] = makeIdeProtocolBreakpoint(answers[i]);
		}

		final SetBreakpointsResponse response = new SetBreakpointsResponse();
		response.setBreakpoints(result);
		sendResponseToIde(new Response(new Request(requestId, "setBreakpoints")) //
				.withBody(response));
	}

	@Override
	public void onBreakpointStateChanged(final BreakpointAnswer breakpointInfo)
	{
		// UNINTENDED answers are dropped; every other status becomes a "changed" breakpoint event.
		if (breakpointInfo.getStatus() == BreakpointAnswer.Status.UNINTENDED)
		{
			return;
		}
		final BreakpointEventArguments args = new BreakpointEventArguments();
		args.setReason(BreakpointEvent.Reason.CHANGED.getId());
		args.setBreakpoint(makeIdeProtocolBreakpoint(breakpointInfo));
		sendResponseToIde(new BreakpointEvent(args));
	}
	
	@Override
	public void onLogPointReached(final String message)
	{
		// Log point text goes to the IDE as a stdout output event.
		channelToIde.send(DebugConsoleEventsBuilder.buildConsoleMessageEvent(message));
	}

	private static Breakpoint makeIdeProtocolBreakpoint(final BreakpointAnswer answer)
	{
		final Breakpoint breakpoint = new Breakpoint();
		final IBreakpoint answerBreakpoint = answer.getBreakpoint();
		breakpoint.setId(answerBreakpoint.getIdentifier());
		breakpoint.setLine(answer.getBreakpoint().getLineNumber());

		// ERROR carries the backend's error text and UNVERIFIED a generic message; both are sent
		// unverified, and every other status counts as verified.
		if (answer.getStatus() == BreakpointAnswer.Status.ERROR)
		{
			breakpoint.setVerified(false);
			breakpoint.setMessage(answer.getError());
		}
		else if (answer.getStatus() == BreakpointAnswer.Status.UNVERIFIED)
		{
			breakpoint.setVerified(false);
			breakpoint.setMessage(IMessageList.Messages.breakpoint_is_unverified());
		}
		else
		{
			breakpoint.setVerified(true);
		}
		return breakpoint;
	}

	private Response onStackTraceResponse(final int requestId, final IDebugTarget target)
	{
		final Request request = new Request(requestId, "stackTrace");
		final Response response = new Response(request);

		// A target that is not suspended yields an error response rather than a stack.
		if (target.isSuspended())
		{
			final StackTraceResponse responseBody = buildStackTraceResponse(target);
			return response.withBody(responseBody);
		}

		return response.withError(IMessageList.Messages.thread_is_not_suspended());
	}

	private StackTraceResponse buildStackTraceResponse(final IDebugTarget target)
	{
		final IDebugTarget parent = target.parent();
		final StackTraceResponse responseBody;
		// The parent is compared by identity with the NullDebugTarget sentinel. When a parent
		// exists, the builder receives both targets; otherwise the stack is built from the target
		// alone and a warning is logged.
		if (parent != NullDebugTarget.INSTANCE)
		{
			responseBody = protocolMessagesBuilder.buildStackTraceResponse(parent, target);
		}
		else
		{
			LOGGER.warn("Call stack received but no parent target found for target id={}", target.getId());
			responseBody = protocolMessagesBuilder.buildStackTraceResponse(target);
		}
		return responseBody;
	}

	private void sendResponseToIde(final ProtocolMessage message)
	{
		channelToIde.send(message);
	}

}
