/*
 * Checks the adapter's id rules with its real classes. DebugReferencesIdsManager gives one
 * reference per position and target, with frame ids below variable references. IdeThreadsManager
 * is fed targetStarted and targetExited events through DebugClientEventConsumer. It puts a child
 * target in its parent's thread, ahead of its ancestors, and drops a thread when its last target
 * exits. BackendExpressionInfo takes the leading "!" index marker off a name.
 */
package com.e1c.g5rt.debugger.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.debugger.adapter.protocol.ProtocolMessage;
import com.e1c.g5rt.debugger.client.DebugClient;
import com.e1c.g5rt.debugger.client.IDebugAgentsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules that map backend targets, frames and variables to the ids the IDE sees.
 */
class MappingTest
{
    @Test
    void referencesAreStablePerPositionAndTakenFromSeparateRanges()
    {
        DebugReferencesIdsManager ids = new DebugReferencesIdsManager();
        // The same (4, 0, target) triple must give the same reference again; a different target
        // must get a new one.
        int variable = ids.registerVariableReference(4, 0, "t1");
        assertEquals(variable, ids.registerVariableReference(4, 0, "t1"));
        assertNotEquals(variable, ids.registerVariableReference(4, 0, "t2"));
        assertEquals(variable, ids.getVariableReference(4, 0, "t1"));
        // 0 is the expected answer for a triple that was never registered.
        assertEquals(0, ids.getVariableReference(5, 0, "t1"));
        int frame = ids.registerFrame(0, "t1");
        assertTrue(frame < variable);
        assertEquals("t1", ids.getTargetIdByFrameId(frame));
        assertEquals("t1", ids.getTargetIdByVariableReference(variable));

        // Unknown ids, and ids of the other kind, give an empty target or null instead of an
        // exception.
        assertEquals("", ids.getTargetIdByFrameId(frame + 1));
        assertNull(ids.resolveFramePosition(variable));
        assertEquals("", ids.getTargetIdByVariableReference(frame));
        // A frame with an empty target id is refused.
        assertThrows(IllegalStateException.class, () -> ids.registerFrame(0, ""));
    }

    @Test
    void relatedTargetsShareOneThreadAndTheChildComesFirst()
    {
        // The test drives the manager itself by calling onEvent.
        IDebugAgentsManager targets = DebugClient.createAgentsManager(null, Locale.ENGLISH);
        IdeBackendBridge bridge = new IdeBackendBridge("/ws", targets,
                new IdeModulePathResolver(DebugAssemblyType.ELEMENT, "/ws", Map.of()));
        List<ProtocolMessage> sent = new ArrayList<>();
        // sent collects the protocol messages the consumer emits; they are counted below.
        targets.setConsumer(new DebugClientEventConsumer(sent::add, null, bridge));
        start(targets, "t1", "");
        // t2 names t1 as its parent, so it is expected to join t1's thread; t1 and t3 have empty
        // parents and each get a thread of their own.
        start(targets, "t2", "t1");
        start(targets, "t3", "");
        IdeThreadsManager threads = bridge.ideThreadsManager();

        // Threads are numbered from 1 in the order new ones appear: t1 and its child share 1, and
        // t3 gets 2.
        assertEquals(List.of(1, 1, 2), List.of(threads.getThreadId("t1"), threads.getThreadId("t2"), threads.getThreadId("t3")));
        assertEquals(List.of("t2", "t1"), threads.getTargets(1));
        assertEquals(2, threads.threadsCount());
        // A target that already has a thread cannot be registered again.
        assertThrows(IllegalStateException.class, () -> threads.register("t1"));

        // The child's exit only removes the child; thread 1 stays while t1 is alive.
        targets.onEvent("targetExited", Map.of("target", "t2"));
        assertEquals(List.of("t1"), threads.getTargets(1));
        targets.onEvent("targetExited", Map.of("target", "t1"));
        assertFalse(threads.allThreads().containsKey(1));
        // -1 is expected for a target that was never registered.
        assertEquals(-1, threads.unregister("unknown"));
        // Started events for t1, t2 (sharing thread 1) and t3; one exited event, when thread 1 ended.
        assertEquals(4, sent.size());

        // Three generations in one thread: each target comes before all its ancestors.
        start(targets, "t4", "");
        start(targets, "t6", "t4");
        // t5 is started after t6 but is t4's grandchild, so it is expected at the head of the
        // thread found through t6.
        start(targets, "t5", "t6");
        assertEquals(List.of("t5", "t6", "t4"), threads.getTargets(threads.getThreadId("t4")));
    }

    @Test
    void anIndexMarkerIsTakenOffTheVariableName()
    {
        // The fourth argument is the name; its leading "!" marks an index, here 3.
        BackendExpressionInfo index = new BackendExpressionInfo(1, 7, 0, "!3", "1");
        assertTrue(index.isIndex());
        assertEquals("3", index.getVariableName());
        assertFalse(new BackendExpressionInfo(1, 0, 0, "n", "1").isIndex());
        // An empty name is refused.
        assertThrows(IllegalArgumentException.class, () -> new BackendExpressionInfo(1, 0, 0, "", "1"));
    }

    /**
     * Sends a targetStarted event whose name equals its id, with a fixed agent; an empty parent
     * gives the target its own thread.
     */
    private static void start(IDebugAgentsManager targets, String id, String parent)
    {
        targets.onEvent("targetStarted", Map.of("target", id, "name", id, "parent", parent, "agent", "a"));
    }
}
