/*
 * Builds protocol output events for the IDE debug console, tagging plain messages as "stdout" and
 * error messages as "stderr"; the class has only static methods and a private constructor.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.adapter.protocol.OutputEvent;

import org.eclipse.lsp4j.debug.OutputEventArguments;

final class DebugConsoleEventsBuilder
{
	private DebugConsoleEventsBuilder()
	{
	}

	static OutputEvent buildConsoleMessageEvent(final String message)
	{
		return buildEvent(message, "stdout");
	}

	static OutputEvent buildConsoleErrorMessageEvent(final String message)
	{
		return buildEvent(message, "stderr");
	}

	private static OutputEvent buildEvent(final String message, final String category)
	{
		final OutputEventArguments arguments = new OutputEventArguments();
		arguments.setCategory(category);
		arguments.setOutput(message);
		return new OutputEvent(arguments);
	}
}
