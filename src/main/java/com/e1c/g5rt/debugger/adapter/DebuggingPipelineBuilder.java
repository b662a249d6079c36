/*
 * Receives raw JSON messages from the IDE's debug-adapter channel and builds the debugging
 * pipeline when the IDE asks for it. On initialize it records the IDE type and answers with fixed
 * capabilities. On attach it picks a locale, builds the server connection, debug client, event
 * consumer and IDE dispatcher, then replays breakpoint requests that were queued before them. On
 * configurationDone it connects, waits for the attach and hands the dispatcher and consumer to the
 * finisher. Later requests read the fields that attach writes, so the expected order is
 * initialize, attach, configurationDone, and any exception during dispatch ends the process
 * through the exit helper.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5.i18n.G5I18nActionTemplate;
import com.e1c.g5.i18n.G5I18nSupplierTemplate;
import com.e1c.g5.i18n.NotSupportedLocaleException;
import com.e1c.g5.i18n.ThreadLocaleManager;
import com.e1c.g5rt.core.lang.LangAlias;
import com.e1c.g5rt.debugger.adapter.interfaces.IExitHelper;
import com.e1c.g5rt.debugger.adapter.interfaces.IIdeProtocolOutput;
import com.e1c.g5rt.debugger.adapter.interfaces.IMessageDispatcher;
import com.e1c.g5rt.debugger.adapter.interfaces.IOnConfigurationDoneFinishing;
import com.e1c.g5rt.debugger.adapter.protocol.AttachRequest;
import com.e1c.g5rt.debugger.adapter.protocol.AttachRequestArguments;
import com.e1c.g5rt.debugger.adapter.protocol.ExceptionBreakpointsFilter;
import com.e1c.g5rt.debugger.adapter.protocol.InitializeRequestArguments;
import com.e1c.g5rt.debugger.adapter.protocol.InitializedEvent;
import com.e1c.g5rt.debugger.adapter.protocol.OutputEvent;
import com.e1c.g5rt.debugger.adapter.protocol.ProtocolMessage;
import com.e1c.g5rt.debugger.adapter.protocol.Request;
import com.e1c.g5rt.debugger.adapter.protocol.Response;
import com.e1c.g5rt.debugger.client.DebugClient;
import com.e1c.g5rt.debugger.client.DebugServerConnectionException;
import com.e1c.g5rt.debugger.client.DebuggingStartOptions;
import com.e1c.g5rt.debugger.client.IConnection;
import com.e1c.g5rt.debugger.client.IDebugAgentsManager;
import com.e1c.g5rt.debugger.client.MessageFormat;
import com.e1c.g5rt.debugger.client.connection.ClientConnection;
import com.e1c.g5rt.debugger.client.connection.WebTransport;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.debug.Capabilities;
import org.eclipse.lsp4j.debug.ChecksumAlgorithm;
import org.eclipse.lsp4j.debug.ColumnDescriptor;
import org.slf4j.Logger;

/**
 * Inherits read and getCommandArguments from JsonReader, which parse each payload into protocol
 * types.
 */
class DebuggingPipelineBuilder extends JsonReader implements IMessageDispatcher {

    private static final Logger LOGGER = AdapterLoggerFactory.getLogger();

    /**
     * Built once at class load and sent unchanged in every initialize response.
     */
    private static final Capabilities DEBUG_CAPABILITIES = initializeDebugCapabilities();

    /**
     * The locale of the thread that loads the class; it is the fallback whenever the IDE gives no
     * usable tag or alias.
     */
    private static final Locale DEFAULT_LOCALE = ThreadLocaleManager.getLocale();

    /**
     * Set by buildAdapter only on a successful attach; execConfigurationDone calls connect on it.
     */
    private IConnection connectionToDebugServer;

    private final IIdeProtocolOutput channelToIde;

    private final IExitHelper exitTracker;

    private final IOnConfigurationDoneFinishing finisher;

    /**
     * Passed on to IdeModulePathResolver when buildAdapter runs.
     */
    private final DebugAssemblyType debugAssemblyType;

    /**
     * The same monitor object is given to both the ClientConnection and the IdeMessagesDispatcher.
     */
    private final Object syncObject = new Object();

    /**
     * The locale that dispatch runs under; execAttach replaces it with the locale the IDE asked
     * for.
     */
    private Locale adapterLocale = DEFAULT_LOCALE;

    /**
     * Returned by isAlive; execDisconnect clears it and configurationDone sets it to the attach
     * result.
     */
    private boolean isAlive = true;

    private DebugClient debugClient;

    private IdeMessagesDispatcher ideMessagesDispatcher;

    private DebugClientEventConsumer consumerOfDebugServerEvents;

    /**
     * Holds breakpoint requests that arrive before attach has created ideMessagesDispatcher; they
     * are replayed in arrival order after a successful attach.
     */
    private final Queue<String> queuedPayloads = new ArrayDeque<>(2);

    /**
     * Taken from the client id in the initialize request and passed into DebugClientEventConsumer,
     * so it only has an effect if initialize comes before attach.
     */
    private IdeType ideType = IdeType.UNKNOWN;

    DebuggingPipelineBuilder(
            IIdeProtocolOutput channelToIde,
            IExitHelper exitTracker,
            IOnConfigurationDoneFinishing finisher,
            DebugAssemblyType debugAssemblyType) {
        this.channelToIde = channelToIde;
        this.exitTracker = exitTracker;
        this.finisher = finisher;
        this.debugAssemblyType = debugAssemblyType;
    }

    @Override
    public void dispatch(String payload) {
        // Reads adapterLocale when the call starts; attach changes the field during the call,
        // which is why it wraps its own work again.
        G5I18nActionTemplate.executeWithLocale(adapterLocale, () -> dispatchWithExceptionHandling(payload));
    }

    private void dispatchWithExceptionHandling(String payload) {
        try {
            // Parses twice: first only the envelope to check the type, then as a Request; events
            // and responses from the IDE are dropped without notice.
            ProtocolMessage message = read(payload, ProtocolMessage.class);
            if (message.getType().equals("request")) {
                Request request = read(payload, Request.class);
                dispatchRequest(request, payload);
            }
        } catch (Exception e) {
            // Any failure here, including a failed parse or the IllegalStateException from a
            // second attach, terminates the adapter.
            exitTracker.triggerExitWithException(e);
        }
    }

    private void dispatchRequest(Request request, String payload) throws IOException, InterruptedException {
        switch (request.getCommand()) {
            case "initialize" -> {
                InitializeRequestArguments arguments = getCommandArguments(payload, InitializeRequestArguments.class);
                execInitialize(request, arguments);
            }
            case "attach" -> execAttach(payload);
            case "setBreakpoints" -> execSetBreakpoints(payload);
            case "setExceptionBreakpoints" -> execSetExceptionBreakpoints(payload);
            case "setFunctionBreakpoints" -> execSetFunctionBreakpoints(payload);
            case "configurationDone" -> execConfigurationDone(request);
            case "disconnect" -> execDisconnect();
            // Unknown commands get a success response rather than an error.
            default -> {
                LOGGER.warn("Unknown request command in request from IDE: request={}. Sending succeed response.", request);
                channelToIde.send(new Response(request));
            }
        }
    }

    @Override
    public boolean isAlive() {
        return isAlive;
    }

    private void execDisconnect() {
        // debugClient stays null until an attach succeeds, so detach is skipped when there is no
        // client.
        if (debugClient != null) {
            debugClient.detach();
        }
        isAlive = false;
        // Exits the JVM directly, so no disconnect response reaches the IDE.
        System.exit(0);
    }

    private void execAttach(String payload) throws IOException {
        // A client exists only after buildAdapter has finished, so a failed attach can be retried
        // but a second successful one is refused.
        if (debugClient != null) {
            throw new IllegalStateException(
                    "client already initialised. Reinitialization may lead to incorrect work."
            );
        }
        AttachRequest attachRequest = read(payload, AttachRequest.class);
        AttachRequestArguments attachParams = attachRequest.getArguments();
        LOGGER.debug("Got attach params: {}", attachParams.toString());

        // The locale is fixed before buildAdapter so the connection language and the error
        // messages use the locale the IDE requested.
        adapterLocale = extractLocale(attachParams);
        LOGGER.info("Active locale is set to {}", adapterLocale);

        Response attachResponse = new Response(attachRequest.getSeq(), "attach");
        boolean connectionSuccessful = false;
        try {
            // Applies adapterLocale again because the outer dispatch wrapper still holds the
            // locale from before this request.
            G5I18nSupplierTemplate.executeWithLocale(adapterLocale, () -> buildAdapter(attachParams));
            LOGGER.debug("Notifying user to debug console that session started: sessionId={}", attachParams.getSessionId());
            notifyUserDebugSessionStarting(attachParams.getSessionId());
            connectionSuccessful = true;
        } catch (DebugServerConnectionException | IllegalArgumentException e) {
            LOGGER.error("Attach to debug server failed. attachParams={}, err={}", attachParams, e.toString());
            attachResponse.withError(e.getMessage());
        }
        // The response goes out before the queued breakpoints are replayed, so the IDE sees the
        // attach result first.
        channelToIde.send(attachResponse);
        LOGGER.debug("Response for attach request sent. attachResponse={}", attachResponse);
        // After a failure the queue is kept, so a later successful attach still replays it.
        if (connectionSuccessful && !queuedPayloads.isEmpty()) {
            queuedPayloads.forEach(data -> ideMessagesDispatcher.dispatch(data));
            queuedPayloads.clear();
        }
    }

    /**
     * Builds the text under adapterLocale and sends it as a plain console output event rather than
     * an error event.
     */
    private void notifyUserDebugSessionStarting(String sessionId) {
        String message = G5I18nSupplierTemplate.executeWithLocale(
                adapterLocale,
                () -> IMessageList.Messages.starting_debug_session(sessionId)
        );
        OutputEvent event = DebugConsoleEventsBuilder.buildConsoleMessageEvent(message);
        channelToIde.send(event);
    }

    private Locale extractLocale(AttachRequestArguments attachParams) {
        String languageTag = attachParams.getLocale();
        LOGGER.info("Got locale (languageTag) from IDE: {}", languageTag);
        return getLocale(languageTag, attachParams.getLangAlias());
    }

    /**
     * Passes the stop-on-entry and end-session flags through unchanged and converts the language
     * alias to the core enum.
     */
    private static DebuggingStartOptions buildStartOptions(AttachRequestArguments attachParams, Locale locale) {
        return DebuggingStartOptions.create(
                attachParams.getStopOnEntry(),
                attachParams.getEndSessionIfClientDisconnected(),
                getLangAlias(attachParams.getLangAlias()),
                locale
        );
    }

    /**
     * Any value other than English, null included, maps to Russian.
     */
    private static LangAlias getLangAlias(com.e1c.g5rt.utils.common.LangAlias langAlias) {
        return langAlias == com.e1c.g5rt.utils.common.LangAlias.English ? LangAlias.English : LangAlias.Russian;
    }

    /**
     * Precedence is explicit tag, then alias, then default. An unsupported tag falls back to the
     * default, not to the alias; for example, a null tag with alias English gives Locale.ENGLISH.
     */
    private static Locale getLocale(String languageTag, com.e1c.g5rt.utils.common.LangAlias langAlias) {
        Locale locale;
        if (languageTag != null) {
            locale = getLocaleFromTagIfAllowedOrElseGetDefault(languageTag);
        } else if (langAlias != null) {
            locale = getLocaleFromLangAlias(langAlias);
        } else {
            locale = DEFAULT_LOCALE;
        }
        return locale;
    }

    /**
     * Uses setAllowableLocale as a probe: an unsupported locale throws NotSupportedLocaleException
     * and yields the default. The finally block puts back the previous locale whatever the
     * outcome.
     */
    private static Locale getLocaleFromTagIfAllowedOrElseGetDefault(String rawLocale) {
        Locale locale = parseLocale(rawLocale);
        Locale prevLocale = ThreadLocaleManager.getLocale();
        try {
            ThreadLocaleManager.setAllowableLocale(locale);
            return locale;
        } catch (NotSupportedLocaleException e) {
            LOGGER.warn("Locale {} isn't supported. Using default locale instead: {}", rawLocale, DEFAULT_LOCALE, e);
            return DEFAULT_LOCALE;
        } finally {
            ThreadLocaleManager.setAllowableLocale(prevLocale);
        }
    }

    /**
     * Accepts a language, or a language and country joined by '-' or '_'. For example, "ru-RU"
     * gives language ru and country RU, "en" gives en, and "zh-Hant-TW" has three parts and yields
     * the default.
     */
    private static Locale parseLocale(String rawLocale) {
        String[] splitLocale = rawLocale.split("[-_]");
        if (splitLocale.length == 1) {
            return new Locale(splitLocale[0]);
        } else if (splitLocale.length == 2) {
            return new Locale(splitLocale[0], splitLocale[1]);
        } else {
            LOGGER.warn("Locale {} isn't supported. Using default locale instead: {}", rawLocale, DEFAULT_LOCALE);
            return DEFAULT_LOCALE;
        }
    }

    private static Locale getLocaleFromLangAlias(com.e1c.g5rt.utils.common.LangAlias langAlias) {
        return langAlias == com.e1c.g5rt.utils.common.LangAlias.Russian ? ThreadLocaleManager.RUSSIAN : Locale.ENGLISH;
    }

    /**
     * Returns Void so it fits the supplier-based locale template. The fields are assigned only at
     * the end, after every component is built, so an exception leaves the builder unattached and
     * attach can be retried.
     */
    private Void buildAdapter(AttachRequestArguments attachParams) {
        LOGGER.debug("Building adapter via attach params: {}", attachParams.toString());
        IConnection toSrvConnection = initDebugServerConnection(attachParams);
        IDebugAgentsManager debugAgentsManager = DebugClient.createAgentsManager(toSrvConnection, adapterLocale);
        String workspace = attachParams.getWorkspace();
        // Converts each project location string into a Path, keeping the same keys as in the
        // attach arguments.
        Map<String, Path> projectLocations = attachParams.getProjectLocations()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> Path.of(entry.getValue())
                ));
        IdeModulePathResolver modulePathResolver = new IdeModulePathResolver(
                debugAssemblyType, workspace, projectLocations
        );
        IIdeBackendBridge bridge = new IdeBackendBridge(workspace, debugAgentsManager, modulePathResolver);
        // The event consumer writes to the IDE channel directly and uses the ideType recorded by
        // initialize, or UNKNOWN if initialize has not run.
        DebugClientEventConsumer fromSrvConsumer = new DebugClientEventConsumer(ideType, channelToIde, exitTracker, bridge);
        DebugClient dbgClient = new DebugClient(fromSrvConsumer, debugAgentsManager);
        DebuggingStartOptions startOptions = buildStartOptions(attachParams, adapterLocale);
        LOGGER.debug("Setting debug client start options={}", startOptions);
        dbgClient.setStartOptions(startOptions);
        IdeMessagesDispatcher fromIdeConsumer = new IdeMessagesDispatcher(
                channelToIde,
                exitTracker,
                dbgClient,
                bridge,
                syncObject,
                modulePathResolver
        );
        connectionToDebugServer = toSrvConnection;
        consumerOfDebugServerEvents = fromSrvConsumer;
        debugClient = dbgClient;
        ideMessagesDispatcher = fromIdeConsumer;
        return null;
    }

    private IConnection initDebugServerConnection(AttachRequestArguments attachParams) {
        // An empty URI becomes a DebugServerConnectionException with a localized hint, which
        // execAttach reports back in the attach response.
        if (attachParams.getUri().isEmpty()) {
            LOGGER.info("Got empty url for connection to the debug server.");
            LOGGER.info("Unable to debug without connection to the debug server.");
            LOGGER.info("Shutdown debug adapter.");
            throw new DebugServerConnectionException(IMessageList.Messages.may_be_debug_server_disabled());
        }
        try {
            return new ClientConnection(
                    new WebTransport(),
                    syncObject,
                    MessageFormat.PROTOBUF,
                    attachParams.getSessionId(),
                    new URI(attachParams.getUri()),
                    attachParams.getDebugToken(),
                    attachParams.getTimeout(),
                    22,
                    adapterLocale.getLanguage()
            );
        } catch (URISyntaxException e) {
            LOGGER.error("Error occurred during initialization connection to debug server", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Forwards the request when the dispatcher exists and otherwise queues it for execAttach to
     * replay; the two handlers below follow the same rule.
     */
    private void execSetBreakpoints(String payload) {
        if (ideMessagesDispatcher != null) {
            LOGGER.debug("Dispatching execSetBreakpoints.");
            ideMessagesDispatcher.dispatch(payload);
        } else {
            LOGGER.debug("Storing request execSetBreakpoints for dispatching it later, payload={}", payload);
            queuedPayloads.add(payload);
        }
    }

    private void execSetExceptionBreakpoints(String payload) {
        if (ideMessagesDispatcher != null) {
            LOGGER.debug("Dispatching execSetExceptionBreakpoints.");
            ideMessagesDispatcher.dispatch(payload);
        } else {
            LOGGER.debug("Storing request execSetExceptionBreakpoints for dispatching it later, payload={}", payload);
            queuedPayloads.add(payload);
        }
    }

    private void execSetFunctionBreakpoints(String payload) {
        if (ideMessagesDispatcher != null) {
            LOGGER.debug("Dispatching execSetFunctionBreakpoints.");
            ideMessagesDispatcher.dispatch(payload);
        } else {
            LOGGER.debug("Storing request execSetFunctionBreakpoints for dispatching it later, payload={}", payload);
            queuedPayloads.add(payload);
        }
    }

    /**
     * Needs the fields set by a successful attach; without them these calls throw and the adapter
     * exits. It blocks the dispatching thread until the event consumer reports that it is
     * attached, and only then answers the IDE.
     */
    private void execConfigurationDone(Request request) throws InterruptedException {
        String logPrefix = "execConfigurationDone:";
        LOGGER.debug("{} started. request={}", logPrefix, request);
        LOGGER.debug("{} Connecting to the debug server.", logPrefix);
        connectionToDebugServer.connect(debugClient);
        LOGGER.debug("{} Connected to the debug server.", logPrefix);
        LOGGER.debug("{}, Waiting until debug client is attached to debug server.", logPrefix);
        consumerOfDebugServerEvents.waitUntilAttached();
        LOGGER.debug("{} Attached to the debug server successfully.", logPrefix);
        // If the attachment did not succeed, isAlive becomes false, but the response below is
        // still sent.
        isAlive = consumerOfDebugServerEvents.isAttached();
        // The finisher receives both halves of the pipeline before the IDE gets its response.
        finisher.onFinish(ideMessagesDispatcher, consumerOfDebugServerEvents);
        channelToIde.send(new Response(request));
        LOGGER.debug("{} finished", logPrefix);
    }

    private void execInitialize(Request request, InitializeRequestArguments arguments) {
        LOGGER.trace("execInitialize: started. InitializeRequestArguments={}", arguments);
        ideType = IdeType.findById(arguments.getClientID());
        LOGGER.info("Current IDE is " + ideType.getId());
        // The capabilities response comes before InitializedEvent, and the IDE sends its
        // breakpoint configuration only after that event.
        channelToIde.send(new Response(request).withBody(DEBUG_CAPABILITIES));
        channelToIde.send(new InitializedEvent());
    }

    /**
     * Declares which optional debug-protocol features are supported, offers MD5 as the only
     * checksum algorithm and adds no extra module columns.
     */
    private static Capabilities initializeDebugCapabilities() {
        Capabilities capabilities = new Capabilities();
        capabilities.setSupportsConfigurationDoneRequest(true);
        capabilities.setSupportsFunctionBreakpoints(true);
        capabilities.setSupportsEvaluateForHovers(true);
        capabilities.setSupportsConditionalBreakpoints(true);
        capabilities.setSupportsLogPoints(true);
        capabilities.setSupportsHitConditionalBreakpoints(true);
        capabilities.setSupportsStepBack(false);
        capabilities.setSupportsSetVariable(true);
        capabilities.setSupportsRestartFrame(false);
        capabilities.setSupportsGotoTargetsRequest(false);
        capabilities.setSupportsStepInTargetsRequest(false);
        capabilities.setSupportsCompletionsRequest(false);
        capabilities.setSupportsModulesRequest(false);
        capabilities.setSupportsRestartRequest(false);
        capabilities.setSupportsExceptionOptions(false);
        capabilities.setSupportsValueFormattingOptions(false);
        capabilities.setSupportsExceptionInfoRequest(false);
        capabilities.setSupportTerminateDebuggee(false);

        capabilities.setExceptionBreakpointFilters(availableExceptionFilters());
        capabilities.setAdditionalModuleColumns(new ColumnDescriptor[0]);
        capabilities.setSupportedChecksumAlgorithms(new ChecksumAlgorithm[]{ChecksumAlgorithm.MD5});

        return capabilities;
    }

    /**
     * The IDE sends these filter ids back in setExceptionBreakpoints. Neither filter supports a
     * condition, although the raised filter still carries a condition description.
     */
    private static ExceptionBreakpointsFilter[] availableExceptionFilters() {
        ExceptionBreakpointsFilter raised = new ExceptionBreakpointsFilter();
        raised.setFilter("raisedExceptions");
        raised.setLabel(IMessageList.Messages.raised_exceptions());
        raised.setSupportsCondition(false);
        raised.setConditionDescription(IMessageList.Messages.stop_on_exceptions_containing_text());

        ExceptionBreakpointsFilter unhandled = new ExceptionBreakpointsFilter();
        unhandled.setFilter("unhandledExceptions");
        unhandled.setLabel(IMessageList.Messages.unhandled_exceptions());
        unhandled.setSupportsCondition(false);

        return new ExceptionBreakpointsFilter[]{ raised, unhandled };
    }
}
