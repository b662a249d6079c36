/*
 * Maps IDE integer ids to backend positions in two tables: variables keyed by target, frame and
 * backend variable id, and frames keyed by target and backend frame id. Registering a position
 * that is already known returns its existing id, found by scanning map values, so repeated
 * requests get stable ids. New ids come from two counters in IndexFactory. Lookups of unknown ids
 * fall back to NO_SUCH_ sentinels, except resolveFramePosition, which returns null. No shown
 * method removes entries.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.adapter.interfaces.IBackendForIdeMapper;
import com.e1c.g5rt.debugger.adapter.mapping.BackendFramePosition;
import com.e1c.g5rt.debugger.adapter.mapping.BackendVariablePosition;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

final class DebugReferencesIdsManager implements IBackendForIdeMapper, IIdeForBackendMapper
{

	private static final Logger LOGGER = AdapterLoggerFactory.getLogger();

	private final IndexFactory indexFactory = new IndexFactory();

	private final HashMap<Integer, BackendVariablePosition> backendVariablesPositions =
			new HashMap<Integer, BackendVariablePosition>();

	private final HashMap<Integer, BackendFramePosition> backendFramePositions =
			new HashMap<Integer, BackendFramePosition>();

	@Override
	public int registerVariableReference(final int variableId, final int backendFrameId,
			final String targetId)
	{
		// containsValue and getKeyByValue scan every entry, so the cost of each registration grows
		// with the number of variables registered so far.
		final BackendVariablePosition pos =
				new BackendVariablePosition(targetId, backendFrameId, variableId);

		// If exists already
		if (backendVariablesPositions.containsValue(pos))
		{
			return getKeyByValue(backendVariablesPositions, pos);
		}

		final int id = indexFactory.newVariable();

		// put returns any earlier mapping for the fresh id, and such an entry is only logged
		// before being replaced.
		final BackendVariablePosition prev = backendVariablesPositions.put(id, pos);

		if (prev != null)
		{
			LOGGER.trace("variable removed: {}", prev);
		}

		LOGGER.trace("variable {} got id {} . ", pos, id);

		return id;
	}

	@Override
	public int getVariableReference(final int variableId, final int backendFrameId,
			final String targetId)
	{
		final BackendVariablePosition pos =
				new BackendVariablePosition(targetId, backendFrameId, variableId);

		// If exists already
		if (backendVariablesPositions.containsValue(pos))
		{
			return getKeyByValue(backendVariablesPositions, pos);
		}

		LOGGER.warn("Can't find variable for {}", pos);

		// 0 is the protocol's null reference; both id counters start far above it, so it never
		// collides with a real id.
		return 0; // null reference
	}

	@Override
	public String getTargetIdByFrameId(final int ideFrameId)
	{
		// Unknown frame ids resolve to the NO_SUCH_FRAME sentinel, so callers get its target id
		// rather than an exception.
		final BackendFramePosition position =
				backendFramePositions.getOrDefault(ideFrameId, BackendFramePosition.NO_SUCH_FRAME);
		return position.getTargetId();
	}

	@Override
	public String getTargetIdByVariableReference(final int ideVariableReference)
	{
		final BackendVariablePosition position = getBackendVariablePosition(ideVariableReference);
		return position.getTargetId();
	}

	@Override
	public BackendVariablePosition resolveVariablesReference(final int ideVariableReference)
	{
		return backendVariablesPositions.getOrDefault(ideVariableReference,
				BackendVariablePosition.NO_SUCH_VARIABLE);
	}

	@Override
	public BackendFramePosition resolveFramePosition(final int ideFrameReference)
	{
		// Unlike the variable lookups, an unknown frame id returns null here.
		return backendFramePositions.get(ideFrameReference);
	}

	@Override
	public int registerFrame(final int backendFrameId, final String targetId)
	{
		// A null or empty target id throws IllegalStateException before anything is stored.
		checkTargetId(targetId);
		
		final BackendFramePosition framePosition = new BackendFramePosition(targetId, backendFrameId);
		if (backendFramePositions.containsValue(framePosition))
		{
			return getKeyByValue(backendFramePositions, framePosition);
		}

		final int id = indexFactory.newFrame();
		backendFramePositions.put(id, framePosition);
		return id;
	}

	private BackendVariablePosition getBackendVariablePosition(final int ideVariableReference)
	{
		return backendVariablesPositions.getOrDefault(ideVariableReference,
				BackendVariablePosition.NO_SUCH_VARIABLE);
	}

	/**
	 * Returns the key of the first entry whose value equals the given one; orElseThrow throws
	 * NoSuchElementException if none matches, which is why callers check containsValue first.
	 */
	private static <T> T getKeyByValue(final Map<T, ?> map, final Object value)
	{
		return map.entrySet()
			.stream()
			.filter(entry -> value.equals(entry.getValue()))
			.findFirst()
			.map(Map.Entry::getKey)
			.orElseThrow();
	}

	private static void checkTargetId(final String targetId)
	{
		Preconditions.checkState(targetId != null);
		Preconditions.checkState(!Objects.equals(targetId, ""));
	}

	private static class IndexFactory
	{
		// Variable and frame ids are taken from separate ranges
		private int variableIndex = Integer.MAX_VALUE >> 1;
		/**
		 * Integer.MAX_VALUE >> 1 is 1073741823, so variables start there and frames start at
		 * 536870911; frame ids would reach the variable range only after 536870912 frames.
		 */
		private int frameIndex = variableIndex / 2;

		private int newVariable()
		{
			// Post-increment returns the current value and then advances, so the first variable id
			// is 1073741823 and the next is 1073741824.
			return variableIndex++;
		}

		private int newFrame()
		{
			return frameIndex++;
		}

	}
}
