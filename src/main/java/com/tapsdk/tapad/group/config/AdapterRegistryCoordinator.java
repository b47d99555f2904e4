/*
 * Drives the initialization of a set of ad-network adapters through a native registry session, and
 * tracks which adapters are ready. A replace call bumps a shared revision counter and queues work
 * on the runtime queue. That work tears down the previous Run, builds a new one and feeds the
 * session's command batches through consume. Initialize commands create each adapter by reflection
 * on the IO executor, and every result is posted back to the queue and applied to the session,
 * which answers with publish or drop commands. The revision counter and the volatile current Run
 * together make work from a replaced or cancelled run a no-op. Each run reports through Completion
 * at most once, either on its terminal batch or when it fails.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.os.SystemClock;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Run maps and the session are changed only inside tasks given to post, or in methods those tasks
 * call, so they need no locking. The IO initialization task hands its results back through post.
 */
final class AdapterRegistryCoordinator {

    /**
     * Called on the runtime queue, except when replace cannot queue its work; then it is called
     * synchronously on the caller's thread.
     */
    public interface Completion {
        void onComplete(long requestEpoch, boolean success, int errorCode, String errorMessage);
    }

    /**
     * Holds one adapter's inputs for a replace call; networkType's value becomes the key in
     * Run.bindings, so it must be non-negative and unique within one call.
     */
    public static final class Binding {
        final AdNetworkType networkType;
        final AdapterInitConfig adapterConfig;
        final String managerHolderClassName;
        final AdapterRegistryNativeBridge.Fact fact;
        final boolean showAdnVersionMismatchToast;

        public Binding(
                AdNetworkType networkType,
                AdapterInitConfig adapterConfig,
                String managerHolderClassName,
                AdapterRegistryNativeBridge.Fact fact,
                boolean showAdnVersionMismatchToast
        ) {
            this.networkType = networkType;
            this.adapterConfig = adapterConfig;
            this.managerHolderClassName = managerHolderClassName;
            this.fact = fact;
            this.showAdnVersionMismatchToast = showAdnVersionMismatchToast;
        }
    }

    /**
     * Every external effect the coordinator needs goes through this class, so a subclass passed to
     * the three-argument constructor can replace any of them.
     */
    public static class Operations {
        /**
         * Wraps the native session in the Session interface, so the coordinator only ever talks to
         * the session through Operations.
         */
        public Session begin(List<AdapterRegistryNativeBridge.Fact> facts)
                throws AdapterRegistryNativeBridge.RegistryException {
            AdapterRegistryNativeBridge.Session session = AdapterRegistryNativeBridge.begin(facts);
            return new Session() {
                @Override public AdapterRegistryNativeBridge.CommandBatch initialCommands() {
                    return session.initialCommands;
                }
                @Override public AdapterRegistryNativeBridge.CommandBatch apply(
                        int lifecycleToken,
                        boolean success
                ) throws AdapterRegistryNativeBridge.RegistryException {
                    return session.apply(lifecycleToken, success);
                }
                @Override public AdapterRegistryNativeBridge.CommandBatch close()
                        throws AdapterRegistryNativeBridge.RegistryException {
                    return session.close();
                }
                @Override public void abort() {
                    session.abort();
                }
            };
        }

        /**
         * Any non-success status from the core bridge becomes a RegistryException, which
         * completeTerminal turns into failClosed with that status.
         */
        public JSONObject resolveTerminal(AdapterRegistryNativeBridge.CommandBatch batch)
                throws AdapterRegistryNativeBridge.RegistryException {
            MediationRuntimeCoreBridge.Result result =
                    MediationRuntimeCoreBridge.resolveAdapterRegistryTerminal(
                            batch.readyCount, batch.failedCount, batch.unavailableCount);
            if (!result.isSuccess()) {
                throw new AdapterRegistryNativeBridge.RegistryException(result.status);
            }
            return result.output;
        }

        /**
         * Loads the class by name and calls its no-argument constructor; every reflection failure
         * propagates to the catch in initialize, which reports it and posts a failed result.
         */
        public AdapterInitializer createInitializer(String className) throws ClassNotFoundException,
                IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException {
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            Object value = constructor.newInstance();
            if (!(value instanceof AdapterInitializer)) {
                throw new IllegalStateException(className
                        + " does not implement AdapterInitializer");
            }
            return (AdapterInitializer) value;
        }

        /**
         * Returns false when the executor refuses the task; initialize then posts an
         * INIT_EXECUTOR_REJECTED failure itself.
         */
        public boolean executeIO(Runnable runnable) {
            return AsyncExecutor.tryExecuteIO(runnable);
        }

        public void observe(JSONObject fact) {
            MediationControlBridge.submitAdapterRegistryObservation(fact);
        }

        public boolean post(Runnable runnable) {
            return DirichletRuntime.getInstance().runOnRuntimeQueue(runnable);
        }
    }

    /**
     * initialCommands yields the first batch, apply feeds back one initialization result by its
     * lifecycle token, close returns the commands for shutting down, and abort discards the
     * session without them.
     */
    public interface Session {
        AdapterRegistryNativeBridge.CommandBatch initialCommands();
        AdapterRegistryNativeBridge.CommandBatch apply(int lifecycleToken, boolean success)
                throws AdapterRegistryNativeBridge.RegistryException;
        AdapterRegistryNativeBridge.CommandBatch close()
                throws AdapterRegistryNativeBridge.RegistryException;
        void abort();
    }

    /**
     * Holds the state of one replace call: instances maps ids to created initializers and
     * published maps ids to the ones the session has published. terminalDelivered stops completion
     * from firing twice for one run.
     */
    public static final class Run {
        final long requestEpoch;
        final long revision;
        final Map<Integer, Binding> bindings;
        final Map<Integer, AdapterInitializer> instances = new LinkedHashMap<>();
        final Map<Integer, AdapterInitializer> published = new LinkedHashMap<>();
        Session session;
        boolean terminalDelivered;

        public Run(long requestEpoch, long revision, Map<Integer, Binding> bindings) {
            this.requestEpoch = requestEpoch;
            this.revision = revision;
            this.bindings = bindings;
        }
    }

    /**
     * An immutable snapshot of published network ids, tagged with the request epoch that produced
     * them; EMPTY's epoch of 0 makes isEmpty true.
     */
    public static final class ReadyAdapters {
        static final ReadyAdapters EMPTY =
                new ReadyAdapters(0, Collections.emptyList());

        final long registryEpoch;
        final List<Integer> networkIds;

        private ReadyAdapters(long registryEpoch, List<Integer> networkIds) {
            this.registryEpoch = registryEpoch;
            this.networkIds = networkIds;
        }

        /**
         * Existing with epoch 7 and ids {2,5}, merged with a candidate of epoch 7 and ids {3,5},
         * gives {2,3,5} sorted by the TreeSet. A candidate from epoch 8 is ignored, and an
         * existing snapshot with epoch 0 or less is replaced by the candidate, or by EMPTY if the
         * candidate is null.
         */
        public static ReadyAdapters merge(ReadyAdapters existing, ReadyAdapters candidate) {
            if (existing == null || existing.registryEpoch <= 0) {
                return candidate == null ? EMPTY : candidate;
            }
            if (candidate == null || candidate.isEmpty() || existing.registryEpoch != candidate.registryEpoch) {
                return existing;
            }
            if (existing.isEmpty()) {
                return candidate;
            }
            TreeSet<Integer> merged = new TreeSet<>(existing.networkIds);
            merged.addAll(candidate.networkIds);
            return new ReadyAdapters(existing.registryEpoch,
                    Collections.unmodifiableList(new ArrayList<>(merged)));
        }

        public boolean isEmpty() {
            return registryEpoch <= 0 || networkIds.isEmpty();
        }
    }

    /**
     * Reported by replace when the runtime queue refuses its work; the OBSERVATION values are sent
     * as the stage field by observe.
     */
    private static final int RUNTIME_UNAVAILABLE = -9502;
    private static final int OBSERVATION_INITIALIZE_START = 1;
    private static final int OBSERVATION_INITIALIZE_RESULT = 2;
    private static final int OBSERVATION_PUBLISH = 3;
    private static final int OBSERVATION_SKIP = 4;

    /**
     * Reported for an adapter whose IO task the executor refused.
     */
    private static final int INIT_EXECUTOR_REJECTED = -9505;

    private final Context context;
    private final Completion completion;
    private final Operations operations;
    /**
     * cancel and replace increment this; a queued task or Run that captured an older value treats
     * itself as stale and does nothing.
     */
    private final AtomicLong revision = new AtomicLong();
    /**
     * Null after cancel, closeCurrent or failClosed. readyAdapters is always swapped whole, never
     * modified in place.
     */
    private volatile Run current;
    private volatile ReadyAdapters readyAdapters = ReadyAdapters.EMPTY;

    public AdapterRegistryCoordinator(Context context, Completion completion) {
        this(context, completion, new Operations());
    }

    public AdapterRegistryCoordinator(Context context, Completion completion, Operations operations) {
        // Only the application context is kept; the same context is later passed to adapters and
        // to the version-mismatch notifier.
        this.context = context.getApplicationContext();
        this.completion = completion;
        this.operations = operations;
    }

    /**
     * Bumping the revision right away makes all in-flight work for the old run stale before the
     * queue runs. The queued close only runs if no later replace or cancel has happened since, and
     * no completion is reported.
     */
    public void cancel() {
        long closeRevision = revision.incrementAndGet();
        readyAdapters = ReadyAdapters.EMPTY;
        post(() -> {
            if (revision.get() == closeRevision) {
                closeCurrent();
            }
        });
    }

    /**
     * Gives EMPTY unless a run exists and still matches the revision, so a cancel hides the ready
     * set even before its close task runs.
     */
    public ReadyAdapters readyAdapters() {
        Run run = current;
        return run != null && isCurrent(run) ? readyAdapters : ReadyAdapters.EMPTY;
    }

    /**
     * The inputs are copied so that later changes by the caller cannot affect the queued work; a
     * null list is treated as empty. With an empty list, the session's first batch must be
     * terminal, because 0 of 0 bindings are accounted for.
     */
    public void replace(long requestEpoch, List<Binding> inputs) {
        long replacementRevision = revision.incrementAndGet();
        readyAdapters = ReadyAdapters.EMPTY;
        List<Binding> bindings = inputs == null ? new ArrayList<>() : new ArrayList<>(inputs);
        if (!post(() -> replaceOnQueue(requestEpoch, replacementRevision, bindings))) {
            completion.onComplete(requestEpoch, false, RUNTIME_UNAVAILABLE,
                    "共享 Rust AdapterRegistry 不可用");
        }
    }

    /**
     * The settings are serialized now so that later mutation by the caller has no effect. The
     * current revision is captured without bumping it, so the update applies only to the run of
     * the latest replace or cancel that had been queued when this was called.
     */
    public void updatePublisherSettings(
            JSONObject settings,
            String key,
            String value
    ) {
        if (settings == null) return;
        String settingsJson = settings.toString();
        long settingsRevision = revision.get();
        post(() -> updatePublisherSettingsOnQueue(
                settingsRevision, settingsJson, key, value));
    }

    private boolean post(Runnable runnable) {
        return operations.post(runnable);
    }

    /**
     * The previous run is closed before the new bindings are checked, so invalid input still tears
     * down the old run and leaves current null.
     */
    private void replaceOnQueue(long requestEpoch, long replacementRevision, List<Binding> bindings) {
        if (revision.get() != replacementRevision) return;
        closeCurrent();
        Map<Integer, Binding> byId = new LinkedHashMap<>();
        for (Binding binding : bindings) {
            // A null binding, a null or negative network type, or a duplicate id rejects the whole
            // list; with two bindings of value 4, the second put returns the first one and the
            // call fails with -9501.
            if (binding == null || binding.networkType == null
                    || binding.networkType.getValue() < 0
                    || byId.put(binding.networkType.getValue(), binding) != null) {
                completion.onComplete(requestEpoch, false, -9501,
                        "共享 Rust AdapterRegistry 不可用");
                return;
            }
        }
        // The LinkedHashMap keeps input order, which begin uses to build the facts list.
        current = new Run(requestEpoch, replacementRevision, byId);
        begin(current);
    }

    private void updatePublisherSettingsOnQueue(
            long settingsRevision,
            String settingsJson,
            String key,
            String value
    ) {
        Run run = current;
        // Stops if a replace or cancel has happened since the settings were captured, or if no run
        // is current.
        if (run == null || run.revision != settingsRevision || !isCurrent(run)) return;
        JSONObject settings;
        try {
            settings = new JSONObject(settingsJson);
        } catch (Exception ignored) {
            return;
        }
        // Every binding's config is refreshed, including adapters not yet initialized; only
        // published initializers are also told about the key and value.
        for (Binding binding : run.bindings.values()) {
            try {
                AdapterInitConfigFactory.refreshPublisherSettings(binding.adapterConfig, settings);
                AdapterInitializer initializer = run.published.get(binding.networkType.getValue());
                if (initializer != null) {
                    initializer.updateGlobalSettings(binding.adapterConfig,
                            key, value);
                }
            } catch (Throwable ignored) {
                // A failing adapter must not stop the remaining ones.
            }
        }
    }

    /**
     * The session is stored on the run before its initial commands are consumed, because
     * postResult checks run.session and failClosed aborts it. A RegistryException from begin fails
     * the run with that exception's status.
     */
    private void begin(Run run) {
        if (!isCurrent(run)) return;
        List<AdapterRegistryNativeBridge.Fact> facts =
                new ArrayList<>(run.bindings.size());
        for (Binding binding : run.bindings.values()) facts.add(binding.fact);
        try {
            run.session = operations.begin(facts);
            consume(run, run.session.initialCommands());
        } catch (AdapterRegistryNativeBridge.RegistryException error) {
            failClosed(run, error.status);
        }
    }

    /**
     * Applies one session batch to local state. Ready, failed and unavailable counts must not
     * exceed the number of bindings, and terminal must be true exactly when they add up to it:
     * with 3 bindings, counts 1+1+0 need terminal false and 1+1+1 need true. An unknown id or
     * command fails closed and skips the rest of the batch.
     */
    private void consume(
            Run run,
            AdapterRegistryNativeBridge.CommandBatch batch
    ) {
        if (!isCurrent(run)) return;
        int accounted = batch.readyCount + batch.failedCount + batch.unavailableCount;
        if (accounted > run.bindings.size()
                || batch.terminal != (accounted == run.bindings.size())) {
            failClosed(run, -9504);
            return;
        }
        for (AdapterRegistryNativeBridge.Command command : batch.commands) {
            Binding binding = run.bindings.get(command.networkId);
            if (binding == null) {
                failClosed(run, -9504);
                return;
            }
            switch (command.command) {
                case 1: // initialize
                    // A version advisory is only reported: the diagnostic is emitted and the
                    // notifier is called, but initialization still goes ahead.
                    if (command.hasPartnerVersionAdvisory()) {
                        SdkDiagnostics.emit(
                                SdkDiagnostics.Event.ADAPTER_VERSION_MISMATCH,
                                run.requestEpoch, command.networkId,
                                0L, 0L, 0);
                        AdnVersionMismatchNotifier.notify(context, binding.networkType,
                                binding.fact.pinnedPartnerVersion,
                                binding.fact.actualPartnerVersion,
                                binding.showAdnVersionMismatchToast);
                    }
                    initialize(run, binding, command.lifecycleToken);
                    break;
                // Publishing needs the instance that initialize stores through a posted task; if
                // that task has not yet run for this id, the run fails closed.
                case 2: { // publish
                    AdapterInitializer initializer = run.instances.get(command.networkId);
                    if (initializer == null) {
                        failClosed(run, -9504);
                        return;
                    }
                    run.published.put(command.networkId, initializer);
                    publishReadyNetworkIds(run);
                    observe(run, binding, OBSERVATION_PUBLISH, command.reason, false, 0, "", 0L);
                    break;
                }
                case 4: // skip
                    observe(run, binding, OBSERVATION_SKIP, command.reason, false, 0, "", 0L);
                    break;
                // Commands 3 and 5 remove the adapter from both maps, so it leaves the ready set
                // and is no longer sent settings updates.
                case 3:
                case 5:
                    // Drop the adapter from the ready set.
                    run.published.remove(command.networkId);
                    run.instances.remove(command.networkId);
                    publishReadyNetworkIds(run);
                    break;
                default:
                    failClosed(run, -9504);
                    return;
            }
        }
        // Terminal handling runs after every command in the batch has been applied, and only once
        // per run.
        if (batch.terminal && !run.terminalDelivered) completeTerminal(run, batch);
    }

    /**
     * Runs on the queue and starts an IO task for one adapter. The delivered flag is shared by
     * every path that can report a result, so only the first result for this lifecycle token
     * reaches the session; if an adapter calls onSuccess and then onFailure, the second call is
     * dropped.
     */
    private void initialize(Run run, Binding binding, int lifecycleToken) {
        long queuedAt = SystemClock.elapsedRealtime();
        AtomicBoolean delivered = new AtomicBoolean();
        SdkDiagnostics.emit(
                SdkDiagnostics.Event.ADAPTER_INIT_QUEUED,
                run.requestEpoch, binding.networkType.getValue(), 0L, 0L, 0);
        observe(run, binding, OBSERVATION_INITIALIZE_START, 0, false, 0, "", 0L);
        boolean started = operations.executeIO(() -> {
            // Checked before reflection, so a run that became stale while the task was waiting
            // creates no adapter.
            if (!isCurrent(run)) return;
            long ioStartedAt = SystemClock.elapsedRealtime();
            SdkDiagnostics.emit(
                    SdkDiagnostics.Event.ADAPTER_INIT_START,
                    run.requestEpoch, binding.networkType.getValue(),
                    ioStartedAt - queuedAt, 0L, 0);
            try {
                AdapterInitializer initializer =
                        operations.createInitializer(binding.managerHolderClassName);
                if (!isCurrent(run)) return;
                // The instance is stored through the queue because Run maps are only touched
                // there. Its task is posted before initialize is called, and therefore before any
                // result is posted.
                post(() -> {
                    if (isCurrent(run)) {
                        run.instances.put(binding.networkType.getValue(), initializer);
                    }
                });
                if (!isCurrent(run)) return;
                // Adapter callbacks may come on any thread; postResult moves the result onto the
                // queue.
                initializer.initialize(context, binding.adapterConfig, new AdapterInitCallback() {
                    @Override public void onSuccess() {
                        SdkDiagnostics.emit(
                                SdkDiagnostics.Event.ADAPTER_INIT_SUCCESS,
                                run.requestEpoch, binding.networkType.getValue(),
                                SystemClock.elapsedRealtime() - queuedAt, 0L, 0);
                        postResult(run, binding, lifecycleToken, delivered, true, 0, "",
                                SystemClock.elapsedRealtime() - ioStartedAt);
                    }
                    @Override public void onFailure(int errorCode, String errorMessage) {
                        SdkDiagnostics.emit(
                                SdkDiagnostics.Event.ADAPTER_INIT_FAILURE,
                                run.requestEpoch, binding.networkType.getValue(),
                                SystemClock.elapsedRealtime() - queuedAt, 0L, errorCode);
                        postResult(run, binding, lifecycleToken, delivered, false, errorCode,
                                errorMessage,
                                SystemClock.elapsedRealtime() - ioStartedAt);
                    }
                });
            } catch (Throwable error) {
                // Catches reflection errors and anything initialize throws synchronously; if a
                // result was already reported, the delivered flag keeps postResult from sending a
                // second one.
                reportReflectionFailure(binding, error);
                postResult(run, binding, lifecycleToken, delivered, false, -1,
                        error.toString(),
                        SystemClock.elapsedRealtime() - ioStartedAt);
            }
        });
        // With no IO task, the failure is reported with a duration of 0.
        if (!started) {
            postResult(run, binding, lifecycleToken, delivered, false,
                    INIT_EXECUTOR_REJECTED, "adapter init executor is saturated", 0L);
        }
    }

    /**
     * The first caller wins the compare-and-set; everything else happens on the queue. A result
     * that arrives after the run became stale, or after its session was cleared, is only recorded
     * as a late-result diagnostic.
     */
    private void postResult(
            Run run,
            Binding binding,
            int lifecycleToken,
            AtomicBoolean delivered,
            boolean success,
            int errorCode,
            String errorMessage,
            long durationMs
    ) {
        if (!delivered.compareAndSet(false, true)) return;
        long resultQueuedAt = SystemClock.elapsedRealtime();
        post(() -> {
            if (!isCurrent(run) || run.session == null) {
                SdkDiagnostics.emit(
                        SdkDiagnostics.Event.ADAPTER_INIT_LATE_RESULT,
                        run.requestEpoch, binding.networkType.getValue(),
                        SystemClock.elapsedRealtime() - resultQueuedAt, 0L, errorCode);
                return;
            }
            SdkDiagnostics.emit(
                    SdkDiagnostics.Event.ADAPTER_INIT_APPLIED,
                    run.requestEpoch, binding.networkType.getValue(),
                    SystemClock.elapsedRealtime() - resultQueuedAt, 0L, errorCode);
            final AdapterRegistryNativeBridge.CommandBatch batch;
            try {
                batch = run.session.apply(lifecycleToken, success);
            } catch (AdapterRegistryNativeBridge.RegistryException error) {
                failClosed(run, error.status);
                return;
            }
            // The session must answer with exactly one command for this network: a success needs
            // command 2 with reason 0, and a failure needs command 3 with REASON_INIT_FAILED.
            // Anything else fails the run closed.
            if (batch.commands.size() != 1) {
                failClosed(run, -9504);
                return;
            }
            AdapterRegistryNativeBridge.Command mutation = batch.commands.get(0);
            if (mutation.networkId != binding.networkType.getValue()
                    || (success
                    && (mutation.command != 2
                    || mutation.reason != 0))
                    || (!success
                    && (mutation.command != 3
                    || mutation.reason != AdapterRegistryNativeBridge.REASON_INIT_FAILED))) {
                failClosed(run, -9504);
                return;
            }
            observe(run, binding, OBSERVATION_INITIALIZE_RESULT, mutation.reason, success,
                    errorCode, errorMessage == null ? "" : errorMessage, durationMs);
            // The batch is observed first and then consumed, which applies the publish or drop and
            // may also deliver the terminal result.
            consume(run, batch);
        });
    }

    /**
     * A resolved result missing its fields is reported as succeeded false, code -1 and an empty
     * message. terminalDelivered is set only after resolution succeeds, so a failed resolve
     * reports through failClosed instead.
     */
    private void completeTerminal(Run run, AdapterRegistryNativeBridge.CommandBatch batch) {
        final JSONObject finalResult;
        try {
            finalResult = operations.resolveTerminal(batch);
        } catch (AdapterRegistryNativeBridge.RegistryException error) {
            failClosed(run, error.status);
            return;
        }
        run.terminalDelivered = true;
        completion.onComplete(run.requestEpoch, finalResult.optBoolean("succeeded", false),
                finalResult.optInt("code", -1), finalResult.optString("message", ""));
    }

    /**
     * Does nothing for a stale run, so a run reports failure at most once. Clearing current first
     * makes isCurrent false for this run, so every pending result and IO task for it is dropped.
     * The session is aborted rather than closed, and completion receives the given status.
     */
    private void failClosed(Run run, int status) {
        if (!isCurrent(run)) return;
        current = null;
        readyAdapters = ReadyAdapters.EMPTY;
        if (run.session != null) {
            run.session.abort();
            run.session = null;
        }
        run.published.clear();
        run.instances.clear();
        completion.onComplete(run.requestEpoch, false, status,
                "共享 Rust AdapterRegistry 不可用");
    }

    /**
     * Unlike failClosed, this reports nothing to completion. It asks the session to close and
     * removes the instances named by the close commands; if close throws, both maps are still
     * cleared below.
     */
    private void closeCurrent() {
        Run run = current;
        current = null;
        readyAdapters = ReadyAdapters.EMPTY;
        if (run == null) return;
        if (run.session != null) {
            try {
                for (AdapterRegistryNativeBridge.Command close
                        : run.session.close().commands) {
                    run.instances.remove(close.networkId);
                }
            } catch (AdapterRegistryNativeBridge.RegistryException ignored) {
                // Close failures are ignored; local state is cleared below.
            }
        }
        run.published.clear();
        run.instances.clear();
    }

    /**
     * The identity check drops results from older runs, and the revision check makes a cancel take
     * effect before its queued close has run.
     */
    private boolean isCurrent(Run run) {
        return current == run && revision.get() == run.revision;
    }

    /**
     * The ready set is rebuilt from the published keys in ascending order: published ids 5 and 2
     * give [2, 5], tagged with the run's request epoch.
     */
    private void publishReadyNetworkIds(Run run) {
        if (!isCurrent(run)) {
            return;
        }
        List<Integer> networkIds = new ArrayList<>(run.published.keySet());
        Collections.sort(networkIds);
        readyAdapters = new ReadyAdapters(run.requestEpoch,
                Collections.unmodifiableList(networkIds));
    }

    /**
     * Sends one telemetry report with the network id, media id and the error message;
     * String.valueOf turns a null message into the text null.
     */
    private static void reportReflectionFailure(Binding binding, Throwable error) {
        Map<String, Object> customData = new LinkedHashMap<>();
        customData.put("ad_network_type", binding.networkType.getValue());
        customData.put("ad_network_media_id", binding.adapterConfig.getMediaId());
        customData.put("error_code", 3001);
        customData.put("error_msg", String.valueOf(error.getMessage()));
        MediationTelemetryHost.report(63, customData);
    }

    /**
     * Builds one observation fact from the arguments, with elapsed_ms clamped to at least 0 and a
     * null message sent as empty. Nothing is sent for a stale run or a null binding, and any
     * exception, including one from operations.observe, is swallowed.
     */
    private void observe(
            Run run,
            Binding binding,
            int stage,
            int reason,
            boolean success,
            int errorCode,
            String errorMessage,
            long durationMs
    ) {
        if (!isCurrent(run) || binding == null) {
            return;
        }
        try {
            operations.observe(
                    new JSONObject()
                            .put("origin_id", run.requestEpoch)
                            .put("stage", stage)
                            .put("network_id", binding.networkType.getValue())
                            .put("reason", reason)
                            .put("succeeded", success)
                            .put("code", errorCode)
                            .put("message", errorMessage == null ? "" : errorMessage)
                            .put("elapsed_ms", Math.max(0L, durationMs)));
        } catch (Throwable ignored) {
            // Observation failures are ignored.
        }
    }
}
