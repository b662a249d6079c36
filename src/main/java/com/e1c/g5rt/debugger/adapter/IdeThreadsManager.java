/*
 * Keeps the mapping from backend debug target ids to IDE thread ids and hands out the shared
 * context that IdeThread instances use. A registered target joins the thread of its registered
 * parent, else that of its registered child, else gets a new id from a counter starting at 1, so a
 * parent/child chain of targets shows in the IDE as one thread. Unregistering removes only the
 * target's entry, and a thread disappears once no target maps to it. IdeThread objects are built
 * on demand from the distinct thread ids in the map and read their targets back through
 * getTargets.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.debugger.client.IDebugTarget;
import com.e1c.g5rt.debugger.client.IDebugTargetResolver;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;

final class IdeThreadsManager implements IIdeThreadsManager, IIdeThreadContext {

    private static final Logger LOGGER = AdapterLoggerFactory.getLogger();

    /**
     * Next thread id to issue; it starts at 1 and only grows, so ids are not reused after
     * unregistering.
     */
    private int currentThreadIndex = 1;

    /**
     * Maps target id to IDE thread id, and several targets may share one thread id; since register
     * rejects empty ids, an empty id is never stored.
     */
    private final Map<String, Integer> threadsByTargets = new ConcurrentHashMap<>();

    private final IDebugTargetResolver targetsResolver;
    private final ProtocolBuilder protocolMessagesBuilder;
    private final DebugReferencesIdsManager debugReferencesIdsManager;

    IdeThreadsManager(
            IDebugTargetResolver targetsResolver,
            ProtocolBuilder protocolMessagesBuilder,
            DebugReferencesIdsManager debugReferencesIdsManager
    ) {
        this.targetsResolver = targetsResolver;
        this.protocolMessagesBuilder = protocolMessagesBuilder;
        this.debugReferencesIdsManager = debugReferencesIdsManager;
    }

    @Override
    public int register(String targetId) {
        LOGGER.debug("Registering new target id={}", targetId);
        G5Preconditions.checkArgumentNotNull(targetId);

        IDebugTarget target = targetsResolver.getTarget(targetId);

        G5Preconditions.checkArgumentNotNull(target);
        // Registering the same target twice fails with IllegalStateException.
        checkTargetIsNotRegistered(target);

        // An empty id marks the target as missing, and such a target is rejected.
        boolean targetIsMissing = target.getId().equals("");

        Preconditions.checkState(!targetIsMissing, "Target must exist.");

        IDebugTarget parent = target.parent();
        // getThread maps empty or unregistered ids to NO_SUCH_THREAD_ID, so a target with no
        // registered parent or child takes the first branch below.
        int parentThreadId = getThread(parent.getId());

        IDebugTarget child = target.child();
        int childThreadId = getThread(child.getId());

        int resultThreadId;

        // With parent P registered on thread 2 and no registered child, the target also gets 2;
        // with neither registered, it gets the next counter value.
        if (parentThreadId == NO_SUCH_THREAD_ID && childThreadId == NO_SUCH_THREAD_ID) {
            // No parent and no child. Just create thread for current target
            resultThreadId = addThread(target, issueNewThreadId());
        } else if (parentThreadId != NO_SUCH_THREAD_ID) {
            LOGGER.debug(
                    "Found appropriate IDE threadId={} for targetId={} with parentId={}",
                    parentThreadId, target.getId(), parent.getId()
            );
            // A target whose parent and child are both registered is rejected here.
            Preconditions.checkState(childThreadId == NO_SUCH_THREAD_ID);
            // Binding this target to existing thread
            resultThreadId = addThread(target, parentThreadId);
        } else {
            LOGGER.debug(
                    "Found appropriate IDE threadId={} for targetId={} with childId={}",
                    childThreadId, target.getId(), child.getId()
            );
            // Binding to existing thread
            resultThreadId = addThread(target, childThreadId);
        }

        return resultThreadId;
    }

    @Override
    public int unregister(String targetId) {
        LOGGER.debug("Unregistering targetId={}", targetId);
        IDebugTarget target = targetsResolver.getTarget(targetId);
        G5Preconditions.checkArgumentNotNull(target);

        // Targets with empty IDs are never registered
        if ("".equals(target.getId())) {
            return NO_SUCH_THREAD_ID;
        }

        // This is NO_SUCH_THREAD_ID if the target was never registered, and that value is then
        // returned after a removal that changes nothing.
        int threadId = getThread(target.getId());

        IDebugTarget parent = target.parent();
        int pThreadId = getThread(parent.getId());

        IDebugTarget child = target.child();
        int cThreadId = getThread(child.getId());

        if (pThreadId != NO_SUCH_THREAD_ID) {
            // A target sharing its parent's thread must not have a registered child
            Preconditions.checkState(threadId == pThreadId);
            Preconditions.checkState(cThreadId == NO_SUCH_THREAD_ID);
        }
        removeThreadByTarget(target);
        return threadId;
    }

    @Override
    public int getThreadId(String debugTargetId) {
        return getThread(debugTargetId);
    }

    @Override
    public Map<Integer, IIdeThread> allThreads() {
        Collection<Integer> threadsIds = threadsByTargets.values();

        // Copying the values into a set keeps one entry per thread id, so toMap sees no duplicate
        // keys; each call builds fresh IdeThread objects.
        return new HashSet<>(threadsIds)
                .stream()
                .map(this::createThread)
                .collect(
                        Collectors.toMap(IdeThread::getThreadId, t -> t)
                );
    }

    @Override
    public IIdeThreadContext threadsContext() {
        return this;
    }

    private int addThread(IDebugTarget target, int threadId) {
        Preconditions.checkState(threadId != NO_SUCH_THREAD_ID);
        G5Preconditions.checkArgumentNotNull(target);
        Preconditions.checkState(!threadsByTargets.containsKey(target.getId()));

        threadsByTargets.put(target.getId(), threadId);
        return threadId;
    }

    private void checkTargetIsNotRegistered(IDebugTarget target) {
        Preconditions.checkState(getThreadId(target.getId()) == NO_SUCH_THREAD_ID);
    }

    // Returns -1 if thread not found
    private int getThread(String targetId) {
        // Empty ids and ids absent from the map both yield NoSuchThread's id.
        return Optional.of(targetId)
                .filter(x -> ! "".equals(x))
                .map(threadsByTargets::get)
                .orElseGet(NoSuchThread.INSTANCE::getThreadId);
    }

    private void removeThreadByTarget(IDebugTarget target) {
        // Removing an id that is not in the map leaves the map unchanged.
        Optional.of(target)
                .map(IDebugTarget::getId)
                .ifPresent(threadsByTargets::remove);
    }

    @Override
    public List<String> getTargets(int threadId) {
        List<String> result = new LinkedList<>();

        // The result is a new list, so callers may keep it while the map changes.
        threadsByTargets.entrySet().stream()
                .filter(e -> e.getValue().equals(threadId))
                .forEach(e -> result.add(e.getKey()));

        // Sorting puts each target before its ancestors; IdeThread takes the first entry as its
        // current target.
        result.sort(this::compareTargets);
        return result;
    }

    private int issueNewThreadId() {
        LOGGER.info("Registering new IDE thread id={}", currentThreadIndex);
        // Post-increment returns the current value and then advances the counter: the first call
        // returns 1 and leaves 2.
        return currentThreadIndex++;
    }

    private IdeThread createThread(int id) {
        return new IdeThread(id, threadsContext());
    }

    @Override
    public ProtocolBuilder protocolMessagesBuilder() {
        return protocolMessagesBuilder;
    }

    @Override
    public IDebugTargetResolver targetsResolver() {
        return targetsResolver;
    }

    @Override
    public IIdeForBackendMapper ideForBackendMapper() {
        // The references-ids manager serves as the IDE-to-backend id mapper that IdeThread uses.
        return debugReferencesIdsManager;
    }

    @Override
    public IIdeThreadsManager threadsManager() {
        return this;
    }

    /**
     * Orders a target before its ancestors: -1 only when right is left's parent, or that parent's
     * parent and so on, otherwise 1, including for unrelated ids.
     */
    private int compareTargets(String leftId, String rightId) {
        Preconditions.checkState(!"".equals(leftId));
        Preconditions.checkState(! "".equals(rightId));

        if (leftId.equals(rightId)) {
            return 0;
        }

        // For the chain C with parent B with parent A, compare(C, A) walks B, then A, and returns
        // -1, while compare(A, C) stops at A's empty parent id and returns 1.
        String parentIdOfLeft = targetsResolver.getTarget(leftId).parent().getId();
        while (!parentIdOfLeft.equals(rightId) && !"".equals(parentIdOfLeft)) {
            parentIdOfLeft = targetsResolver.getTarget(parentIdOfLeft).parent().getId();
        }

        boolean leftIsLesserThanRight = parentIdOfLeft.equals(rightId);

        return leftIsLesserThanRight ? -1 : 1; // Any number not zero will do
    }
}
