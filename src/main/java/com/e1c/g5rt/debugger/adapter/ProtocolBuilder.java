/*
 * Converts debugger backend data into Debug Adapter Protocol objects, and converts IDE requests
 * back into backend descriptors. A shared mapper hands out the integer ids the IDE sees and
 * resolves them when the IDE sends them back. Stack traces go through the inner StackTraceBuilder.
 * It registers each backend frame with the mapper, builds a Source from the frame's module, and
 * tags the last frame with the target's name. The frame ids and variable references issued here
 * are what later variable, set-variable and evaluate requests pass back in. The workspace is
 * checked once at construction and later serves as the fallback root for module paths.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5rt.core.debug.StackObjectInfo;
import com.e1c.g5rt.debugger.adapter.mapping.BackendFramePosition;
import com.e1c.g5rt.debugger.adapter.mapping.BackendVariablePosition;
import com.e1c.g5rt.debugger.client.EvaluateContext;
import com.e1c.g5rt.debugger.client.IDebugTarget;
import com.e1c.g5rt.debugger.client.StackFrameInfo;
import com.e1c.g5rt.debugger.protocol.DebuggerException;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.lsp4j.debug.Checksum;
import org.eclipse.lsp4j.debug.ChecksumAlgorithm;
import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.Scope;
import org.eclipse.lsp4j.debug.ScopesResponse;
import org.eclipse.lsp4j.debug.SetVariableArguments;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.StackFrame;
import org.eclipse.lsp4j.debug.StackTraceResponse;
import org.eclipse.lsp4j.debug.Variable;
import org.eclipse.lsp4j.debug.VariablesArguments;
import org.slf4j.Logger;

/**
 * Строит из внутренних DTO запросы для отправки по протоколу дебаг адаптера.
 */
final class ProtocolBuilder {

    private static final Logger LOGGER = AdapterLoggerFactory.getLogger();

    /**
     * Issues the integer ids placed in frames and variables, and turns ids sent back by the IDE
     * into backend frame and variable positions.
     */
    private final IIdeForBackendMapper ideForBackendMapper;
    /**
     * Checked at construction. Its absolute form is the prefix for a module id whenever the
     * resolver gives no path.
     */
    private final String workspace;
    private final IdeModulePathResolver modulePathResolver;

    ProtocolBuilder(IIdeForBackendMapper mapper, String workspace, IdeModulePathResolver modulePathResolver) {
        LOGGER.debug("Creating ProtocolBuilder with workspace={}", workspace);
        this.ideForBackendMapper = mapper;
        // An unparsable workspace aborts construction with a DebuggerException rather than failing
        // later while building source paths.
        validateWorkspace(workspace);
        this.workspace = workspace;
        this.modulePathResolver = modulePathResolver;
    }

    /**
     * Resolves the IDE frame id to its backend frame and converts each of that frame's variables
     * into a DAP Variable, keeping the order of the frame's variable collection.
     */
    Variable[] buildVariables(int ideFramePosition, IDebugTarget target) {
        BackendFramePosition framePosition = ideForBackendMapper.resolveFramePosition(ideFramePosition);
        int frameId = framePosition.getFrameId();
        StackFrameInfo frame = target.getFrame(frameId);
        String targetId = target.getId();

        Collection<StackObjectInfo> frameVariables = frame.getVariables();
        StackObjectInfo[] stackObjects = frameVariables.toArray(new StackObjectInfo[0]);

        Variable[] variables = new Variable[stackObjects.length];
        for (int i = 0; i < stackObjects.length; i++) {
            StackObjectInfo info = stackObjects[i];
            String name = info.getName();
            int varId = info.getVariableId();

            Variable variable = new Variable();
            variable.setName(name);
            variable.setType(info.getType());
            variable.setValue(info.getValue());
            // The evaluate name is the variable name prefixed with '!'. For example, a variable
            // named Total gets the evaluate name !Total.
            variable.setEvaluateName("!" + name);

            // Only a variable with a positive backend id gets a reference and child counts. The id
            // is registered against this frame and target, so a later variables request carrying
            // the returned reference can be routed back to it. Other variables are left without a
            // reference.
            if (varId > 0) {
                int variableReference = ideForBackendMapper.registerVariableReference(varId, frameId, targetId);
                variable.setVariablesReference(variableReference);
                variable.setNamedVariables(info.getNumberOfNamedFields());
                variable.setIndexedVariables(info.getNumberOfIndexedElements());
            }
            variables[i] = variable;
        }

        return variables;
    }

    /**
     * totalFrames is set to the number of frames built, so the IDE receives the whole stack of
     * this target in one response.
     */
    StackTraceResponse buildStackTraceResponse(IDebugTarget target) {
        StackTraceResponse result = new StackTraceResponse();

        List<StackFrame> stackFrames = new StackTraceBuilder(target).buildStackTrace();
        result.setStackFrames(stackFrames.toArray(new StackFrame[0]));

        result.setTotalFrames(result.getStackFrames().length);
        return result;
    }

    /**
     * Puts the callee's frames first and the caller's after them, so the callee is on top. Each
     * part's bottom frame carries its own target name in brackets, which marks where one target's
     * stack ends.
     */
    StackTraceResponse buildStackTraceResponse(IDebugTarget caller, IDebugTarget callee) {
        List<StackFrame> childFrames = new StackTraceBuilder(callee).buildStackTrace();
        List<StackFrame> parentFrames = new StackTraceBuilder(caller).buildStackTrace();
        childFrames.addAll(parentFrames);
        return buildStackTraceResponse(childFrames);
    }

    private StackTraceResponse buildStackTraceResponse(List<StackFrame> frames) {
        StackTraceResponse result = new StackTraceResponse();
        result.setStackFrames(frames.toArray(new StackFrame[0]));
        result.setTotalFrames(result.getStackFrames().length);
        return result;
    }

    /**
     * There is exactly one scope, local variables. Its variables reference is the IDE frame id
     * itself, which is why buildExpression tries that number as a frame position first.
     */
    static Scope[] buildScope(int ideFrameId) {
        Scope scope = new Scope();
        String name = IMessageList.Messages.local_variables_message();
        scope.setName(name);
        scope.setVariablesReference(ideFrameId);
        return new Scope[] { scope  };
    }

    static ScopesResponse buildScopesResponse(int ideFrameId) {
        return buildScopesResponse(buildScope(ideFrameId));
    }

    static ScopesResponse buildScopesResponse(Scope[] scopes) {
        ScopesResponse scopesResponse = new ScopesResponse();
        scopesResponse.setScopes(scopes);
        return scopesResponse;
    }

    /**
     * The reference may be a frame id taken from the scope above, or a variable reference
     * registered in buildVariables. The frame lookup is tried first.
     */
    BackendExpressionInfo buildExpression(int requestId, SetVariableArguments arguments) {
        int varRef = arguments.getVariablesReference();
        String name = arguments.getName();
        String value = arguments.getValue();

        BackendFramePosition address = ideForBackendMapper.resolveFramePosition(varRef);
        // If the reference is not a frame position, it is resolved as a variable reference. A
        // resolved position with an empty target id is rejected with an IllegalStateException
        // carrying the message built below.
        if (address == null) {
            BackendVariablePosition variablePosition = ideForBackendMapper.resolveVariablesReference(varRef);
            // MessageFormat groups the digits, so a reference of 1234 renders as "1,234".
            String errorMessage = MessageFormat.format("variable (ref={0}) position must exist.", varRef);
            Preconditions.checkState(!variablePosition.getTargetId().isEmpty(), errorMessage);
            return new BackendExpressionInfo(requestId, variablePosition.getVariablesReference(),
                    variablePosition.getFrameId(), name, value);
        } else {
            // For a frame-level scope, the backend variable reference is passed as 0, and the
            // frame id and name identify the variable.
            return new BackendExpressionInfo(requestId, 0, address.getFrameId(), name, value);
        }
    }

    /**
     * The variables reference is treated as one registered in buildVariables and resolved to its
     * backend variable, frame and target.
     */
    BackendVariablePosition buildGetVariableAndCreateContext(VariablesArguments arguments) {
        return ideForBackendMapper.resolveVariablesReference(arguments.getVariablesReference());
    }

    BackendEvaluateInfo buildEvaluate(int requestId, EvaluateArguments arguments) {
        BackendFramePosition position = ideForBackendMapper.resolveFramePosition(arguments.getFrameId());
        // The context is optional in evaluate requests
        String evaluateContext = arguments.getContext();
        EvaluateContext context;
        // Null is mapped to the empty string because a switch on a null String throws. Any context
        // other than watch or hover, such as repl, becomes UNSPECIFIED.
        switch (evaluateContext == null ? "" : evaluateContext) {
            case "watch":
                context = EvaluateContext.WATCH;
                break;
            case "hover":
                context = EvaluateContext.HOVER;
                break;
            default:
                context = EvaluateContext.UNSPECIFIED;
                break;
        }
        return new BackendEvaluateInfo(requestId, position.getFrameId(), arguments.getExpression(), context);
    }

    /**
     * Only syntax is checked: Paths.get throws InvalidPathException for a string the file system
     * cannot parse, and a path that does not exist still passes.
     */
    private static void validateWorkspace(String workspace) {
        try {
            Paths.get(workspace).toAbsolutePath();
        } catch (InvalidPathException e) {
            LOGGER.info("Can not construct path from given workspace={}", workspace);
            throw new DebuggerException(e);
        }
    }

    /**
     * An inner (non-static) class, so it shares the enclosing mapper, workspace and resolver. A
     * new one is created for each target whose trace is built.
     */
    private class StackTraceBuilder {

        private final IDebugTarget target;

        private StackTraceBuilder(IDebugTarget target) {
            this.target = target;
        }

        /**
         * Frames keep the target's order. Each is registered with the mapper under the target id
         * to get the id the IDE will send back.
         */
        private List<StackFrame> buildStackTrace() {
            String targetId = target.getId();
            List<StackFrameInfo> targetFrames = target.getFrames();

            List<StackFrame> frames = new ArrayList<>();
            for (StackFrameInfo frame : targetFrames) {
                Source source = buildSource(frame);
                int id = ideForBackendMapper.registerFrame(frame.getId(), targetId);
                StackFrame stackFrame = buildFrame(frame, source, id);
                frames.add(stackFrame);
            }
            updateBorderFrameName(frames);

            return frames;
        }

        private void updateBorderFrameName(List<StackFrame> frames) {
            // A target with no frames fails here with an IllegalStateException, since there is no
            // bottom frame to label.
            Preconditions.checkState(!frames.isEmpty());
            int lastIdx = frames.size() - 1;
            StackFrame borderFrame = frames.get(lastIdx);
            String old = borderFrame.getName();
            // For example, a bottom frame named "Run(): 12, M" on a target named Client becomes
            // "Run(): 12, M [Client]".
            String newName = createBorderFrameName(old);
            borderFrame.setName(newName);
        }

        private String createBorderFrameName(String oldName) {
            String targetName = target.getName();
            return MessageFormat.format("{0} [{1}]", oldName, targetName);
        }

        private Source buildSource(StackFrameInfo frame) {
            String moduleId = normalizeDebugModuleId(frame.getDebugModuleId());
            String path = buildDebugModulePath(moduleId);

            Source source = new Source();
            source.setName(frame.getModuleName().getName());
            source.setPath(path);

            Checksum checksum = new Checksum();
            checksum.setAlgorithm(ChecksumAlgorithm.MD5);
            // The checksum bytes are copied and decoded as UTF-8 text rather than hex-encoded,
            // then labelled as MD5.
            checksum.setChecksum(ByteString.copyFrom(frame.getChecksum()).toStringUtf8());
            source.setChecksums(new Checksum[] { checksum });

            return source;
        }

        /**
         * The resolver's path is used when it is not null. When it is null or the resolver throws
         * InvalidPathException, the module id is appended to the absolute workspace path with no
         * separator added: workspace /ws and module id /a/b give /ws/a/b.
         */
        private String buildDebugModulePath(String moduleId) {
            try {
                String modulePath = modulePathResolver.resolveModulePath(moduleId);
                if (modulePath != null) {
                    return modulePath;
                }
            } catch (InvalidPathException e) {
                LOGGER.warn("Can't construct path from workspace={}, debugModuleId={}", workspace, moduleId);
                LOGGER.warn("Exception occurred during path construction. Skipping it.", e);
            }

            return Paths.get(workspace).toAbsolutePath() + moduleId;
        }

        private String normalizeDebugModuleId(String debugModuleId) {
            // Removes every "#sys#" marker, so x#sys#y becomes xy. The same normalized id is used
            // for both the source path and the frame name.
            return debugModuleId.replace("#sys#", "");
        }

        private StackFrame buildFrame(StackFrameInfo frame, Source source, int id) {
            StackFrame stackFrame = new StackFrame();
            stackFrame.setSource(source);
            stackFrame.setName(buildStackFrameName(frame));
            stackFrame.setLine(frame.getLineNumber());
            stackFrame.setId(id);
            return stackFrame;
        }

        private String buildStackFrameName(StackFrameInfo frame) {
            String methodName = frame.getMethod();
            int lineNumber = frame.getLineNumber();
            String debugModuleId = normalizeDebugModuleId(frame.getDebugModuleId());
            String stackFrameNameFormat = "{0}(): {1,number,#}, {2}";
            return MessageFormat.format(stackFrameNameFormat, methodName, lineNumber, debugModuleId);
        }
    }
}
