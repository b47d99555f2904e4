/*
 * Coordinates a reward ad's exit guard across three parties: the provider ad's lifecycle, a
 * WebAssembly module instance run by the Dirichlet runtime, and capsule hosts in this process or a
 * remote one. start checks the runtime and loads the core bundle. prepareOnRuntime then creates an
 * instance on the runtime queue and calls the load export, and coreReady is set on the main thread
 * only when that call returns 1. Once the core is ready and the provider has been shown,
 * maybeStartHost sends the shown event and starts the local and remote hosts; the first host to
 * attach is selected. Module callbacks and event completions go through a CallbackDeliveryQueue on
 * the main thread, so they run one at a time in arrival order. Each failure or rejection path ends
 * in dispose, which stops the hosts and disposes the instance.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardSession;
import com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Drives the Core exit-guard instance for a provider reward ad and its capsule hosts. */
final class ProviderExitGuardPresenter
    implements RewardCapsuleHost.Callback, RewardCapsuleProcessBridge.OwnerCallback {
    private static final String TAG = "ProviderExitGuardPresenter";
    /**
     * Names of the module exports: one is called once to load the instance, the other for every
     * event; prepare requires both.
     */
    private static final String FN_LOAD = "ad_load_provider_exit_guard_instance";
    private static final String FN_EVENT = "ad_provider_reward_event_instance";
    /**
     * Module callback whose payload is forwarded to mediation telemetry rather than handled here.
     */
    private static final String CORE_MEDIATION_STATUS_CALLBACK = "onCoreMediationStatusEvent";

    /**
     * Values written as "kind" in the JSON passed to the event export.
     */
    private static final int EVENT_SHOWN = 3;
    private static final int EVENT_CLICKED = 4;
    private static final int EVENT_EXIT_GUARD_CLICKED = 19;
    private static final int EVENT_EXIT_GUARD_CLOSE_RESULT = 20;
    private static final int EVENT_EXIT_GUARD_HOST_ATTACHED = 21;
    private static final int EVENT_PROVIDER_CLOSED = 22;

    /** Delivers queued callbacks one at a time in arrival order. */
    public static final class CallbackDeliveryQueue {
        /**
         * The done runnable ignores repeat calls. Until it is called, later deliveries stay
         * pending.
         */
        public interface Delivery { void deliver(Runnable done); }

        /**
         * FIFO of deliveries waiting for the active slot; only accessed on the main thread by this
         * presenter.
         */
        private final ArrayDeque<Delivery> pending = new ArrayDeque<>();
        /**
         * The delivery currently running; while it is non-null, nothing else starts.
         */
        private Delivery active;
        /**
         * Re-entrancy guard: when done runs synchronously inside deliver, its nested drain returns
         * at once, and the outer loop picks up the next item.
         */
        private boolean draining;

        /**
         * Appends the delivery and starts it immediately when no delivery is active.
         */
        public void enqueue(Delivery delivery) {
            pending.addLast(delivery);
            drain();
        }

        /**
         * Drops waiting deliveries without running them; a delivery already active still completes
         * through its done.
         */
        public void clearPending() { pending.clear(); }

        private void drain() {
            if (draining) return;
            draining = true;
            try {
                while (active == null && !pending.isEmpty()) {
                    Delivery delivery = pending.removeFirst();
                    active = delivery;
                    // A one-element array serves as a mutable flag captured by the lambda, making
                    // complete idempotent. A second call cannot clear the active slot of a later
                    // delivery.
                    boolean[] done = new boolean[1];
                    Runnable complete = () -> {
                        if (done[0]) return;
                        done[0] = true;
                        active = null;
                        drain();
                    };
                    try {
                        delivery.deliver(complete);
                    } catch (RuntimeException | Error e) {
                        // Release the active slot before rethrowing.
                        complete.run();
                        throw e;
                    }
                }
            } finally {
                // Reset even on a rethrow, so the next enqueue or a later asynchronous done can
                // drain again.
                draining = false;
            }
        }
    }

    /**
     * onRewardVerified receives the queue's done runnable. No further callbacks or completions are
     * delivered until the implementation calls it.
     */
    public interface OrderedHostEvents extends ProviderRewardSession.HostEvents {
        void onExitGuardClosed();

        void onRewardVerified(boolean success, int amount, String name, int code, String message,
                String rewardSource, Runnable done);
    }

    /**
     * Application context, or null when no activity was given; start disposes when it is null.
     */
    private final Context context;
    private final WeakReference<Activity> launchActivity;
    private final ProviderRewardLoadFacts loadFacts;
    private final OrderedHostEvents hostEvents;
    /**
     * The process id plus a random UUID; it keys this presenter's session in the local host and
     * the process bridge.
     */
    private final String sessionId = android.os.Process.myPid() + "-" + UUID.randomUUID();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CallbackDeliveryQueue callbackDelivery = new CallbackDeliveryQueue();

    /**
     * Volatile because the runtime queue and callback threads read it while dispose sets it on
     * main.
     */
    private volatile boolean disposed;
    /**
     * -1 until a host attaches; any value of 0 or less means no host is selected.
     */
    private int selectedHostPid = -1;
    /**
     * Set on main only after the load export returns 1; it gates host start and provider-close
     * evaluation.
     */
    private boolean coreReady;
    private boolean providerShown;
    /**
     * Guarantees maybeStartHost registers and starts hosts at most once.
     */
    private boolean hostStarted;
    /**
     * Ensures the shown event is sent at most once.
     */
    private boolean shownSent;
    private long providerShownAtMs;
    /**
     * Set by the first onAdClose callback, so a second one is ignored and provider-close
     * evaluation is skipped.
     */
    private boolean closeRequested;
    /**
     * True while a provider-close completion is held waiting for the module;
     * providerCloseCompletion holds it.
     */
    private boolean providerCloseEvaluationPending;
    private Runnable providerCloseCompletion;
    /** Volatile like disposed: set on the runtime queue, taken by dispose on main. */
    private volatile WeakReference<WasmAdInstance> instanceRef =
        new WeakReference<>(null);

    /**
     * Factory: the presenter begins starting up before it is returned.
     */
    public static ProviderExitGuardPresenter prepare(
        Activity activity,
        ProviderRewardLoadFacts loadFacts,
        OrderedHostEvents hostEvents
    ) {
        ProviderExitGuardPresenter presenter =
            new ProviderExitGuardPresenter(activity, loadFacts, hostEvents);
        presenter.start();
        return presenter;
    }

    private ProviderExitGuardPresenter(
        Activity activity,
        ProviderRewardLoadFacts loadFacts,
        OrderedHostEvents hostEvents
    ) {
        // Only the application context is kept strongly; the activity itself is reachable only
        // through the weak reference.
        this.context = activity != null ? activity.getApplicationContext() : null;
        this.launchActivity = new WeakReference<>(activity);
        this.loadFacts = loadFacts;
        this.hostEvents = hostEvents;
    }

    /**
     * Records the show time, then tries to start the host. The host starts only once the core is
     * also ready, so whichever of the two happens last triggers it.
     */
    public void onProviderShown() {
        runOnMain(() -> {
            providerShown = true;
            providerShownAtMs = SystemClock.elapsedRealtime();
            maybeStartHost();
        });
    }

    /**
     * Clicks are forwarded only after the host has started, which also implies the core is ready.
     */
    public void onProviderClicked() {
        runOnMain(() -> {
            if (disposed || !hostStarted) return;
            sendEvent(EVENT_CLICKED);
        });
    }

    /**
     * The completion is always run exactly once. It runs immediately when evaluation cannot
     * happen: disposed, close already requested, core not ready, or another evaluation already
     * pending. Otherwise it is held until the module sends onRewardFallbackProviderCloseEvaluated
     * or the event call completes, whichever comes first.
     */
    public void onProviderClosed(Runnable completion) {
        runOnMain(() -> {
            // A null completion is ignored entirely and no event is sent.
            if (completion == null) return;
            if (disposed || closeRequested || !coreReady || providerCloseEvaluationPending) {
                completion.run();
                return;
            }
            providerCloseEvaluationPending = true;
            providerCloseCompletion = completion;
            JSONObject payload = hostFact(null);
            try {
                payload.put("kind", EVENT_PROVIDER_CLOSED);
            } catch (Exception e) {
                completeProviderCloseEvaluation();
                return;
            }
            // Passing completeProviderCloseEvaluation as the event completion keeps the held
            // completion from waiting forever if the module never sends its evaluated callback.
            sendEvent(payload, this::completeProviderCloseEvaluation);
        });
    }

    /**
     * May be called from any thread; the work itself runs on main.
     */
    public void dispose() {
        runOnMain(this::disposeOnMain);
    }

    private void disposeOnMain() {
        // Idempotent: later calls return at once.
        if (disposed) return;
        disposed = true;
        callbackDelivery.clearPending();
        providerCloseEvaluationPending = false;
        providerCloseCompletion = null;
        RewardCapsuleHost.getInstance().stop(context, sessionId);
        RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
        bridge.stopRemote(context, sessionId);
        bridge.unregisterOwner(sessionId);
        WasmAdInstance instance = instanceRef.get();
        // The reference is cleared before disposal, so instance() returns null from here on.
        instanceRef = new WeakReference<>(null);
        if (instance != null) instance.dispose();
    }

    @Override
    public void onHostAttached(RewardCapsuleHost.HostEvent fact) {
        // A local host reports this process's pid. Only the first attaching host is selected; a
        // later attach from another pid is ignored.
        if (!selectHost(android.os.Process.myPid())) return;
        JSONObject payload = hostFact(fact);
        try {
            payload.put("kind", EVENT_EXIT_GUARD_HOST_ATTACHED);
        } catch (Exception e) {
            return;
        }
        sendEvent(payload, null);
    }

    @Override
    public void onHostResumed(RewardCapsuleHost.HostEvent fact) {
        // Pause and resume are forwarded to the runtime only for the selected host; events from
        // other hosts are dropped.
        if (!isSelectedHost(android.os.Process.myPid())) return;
        WasmAdInstance instance = instance();
        if (instance != null) DirichletRuntime.getInstance().triggerResume(instance.instanceId());
    }

    @Override
    public void onHostPaused(RewardCapsuleHost.HostEvent fact) {
        if (!isSelectedHost(android.os.Process.myPid())) return;
        WasmAdInstance instance = instance();
        if (instance != null) DirichletRuntime.getInstance().triggerPause(instance.instanceId());
    }

    @Override
    public void onHostClick(RewardCapsuleHost.HostEvent fact) {
        if (!isSelectedHost(android.os.Process.myPid())) return;
        sendEvent(EVENT_EXIT_GUARD_CLICKED);
    }

    @Override
    public void onCloseResult(
        RewardCapsuleHost.HostEvent requestFact,
        boolean accepted,
        String reason
    ) {
        if (!isSelectedHost(android.os.Process.myPid())) return;
        handleCloseResult(hostFact(requestFact), accepted, reason);
    }

    @Override
    public void onRemoteHostAttached(RewardCapsuleProcessBridge.RemoteEvent event) {
        if (event == null || !selectHost(event.remotePid)) return;
        JSONObject payload = remoteHostFact(event);
        try {
            payload.put("kind", EVENT_EXIT_GUARD_HOST_ATTACHED);
        } catch (Exception e) {
            return;
        }
        sendEvent(payload, null);
    }

    @Override
    public void onRemoteHostResumed(RewardCapsuleProcessBridge.RemoteEvent event) {
        if (event == null || !isSelectedHost(event.remotePid)) return;
        WasmAdInstance instance = instance();
        if (instance != null) DirichletRuntime.getInstance().triggerResume(instance.instanceId());
    }

    @Override
    public void onRemoteHostPaused(RewardCapsuleProcessBridge.RemoteEvent event) {
        if (event == null || !isSelectedHost(event.remotePid)) return;
        WasmAdInstance instance = instance();
        if (instance != null) DirichletRuntime.getInstance().triggerPause(instance.instanceId());
    }

    @Override
    public void onRemoteHostClick(RewardCapsuleProcessBridge.RemoteEvent event) {
        if (event == null || !isSelectedHost(event.remotePid)) return;
        sendEvent(EVENT_EXIT_GUARD_CLICKED);
    }

    @Override
    public void onRemoteCloseResult(
        RewardCapsuleProcessBridge.RemoteEvent event,
        boolean accepted,
        String reason
    ) {
        if (event == null || !isSelectedHost(event.remotePid)) return;
        handleCloseResult(remoteHostFact(event), accepted, reason);
    }

    /**
     * Adds the accept flag (1 or 0) and the reason to the host facts and sends them. When the
     * event call completes, an accepted close notifies the host events, and a rejected close
     * disposes.
     */
    private void handleCloseResult(JSONObject payload, boolean accepted, String reason) {
        JSONObject event = payload == null ? new JSONObject() : payload;
        try {
            event.put("kind", EVENT_EXIT_GUARD_CLOSE_RESULT);
            event.put("argument", accepted ? 1 : 0);
            event.put("message", safe(reason));
        } catch (Exception e) {
            dispose();
            return;
        }
        sendEvent(event, () -> {
            if (accepted) {
                hostEvents.onExitGuardClosed();
            } else {
                dispose();
            }
        });
    }

    /**
     * Runs on the thread that delivered the module. Instance creation is moved to the runtime
     * queue, and if the queue refuses the task the presenter disposes.
     */
    private void prepare(DirichletRuntime runtime, WasmModule module) {
        if (disposed
            || !module.hasFunction(FN_LOAD)
            || !module.hasFunction(FN_EVENT)) {
            failClosed("provider exit-guard exports are unavailable");
            return;
        }
        boolean runtimeQueued = runtime.runOnRuntimeQueue(() -> prepareOnRuntime(module));
        if (!runtimeQueued) failClosed("Core runtime queue is unavailable");
    }

    /**
     * Runs on the runtime queue. disposed is checked both before and after instanceRef is
     * published. A dispose that ran in between found an empty reference, so the second check
     * disposes the new instance here instead.
     */
    private void prepareOnRuntime(WasmModule module) {
        try {
            WeakReference<WasmAdInstance> created =
                WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = created.get();
            if (instance == null || disposed) {
                if (instance != null) instance.dispose();
                failClosed("Core exit-guard instance could not be created");
                return;
            }
            instanceRef = created;
            if (disposed) {
                instance.dispose();
                instanceRef = new WeakReference<>(null);
                return;
            }
            // Only a result of 1 continues. A result of 0 disposes directly, and every other value
            // disposes through failClosed.
            int code = module.callIntSync(
                FN_LOAD,
                instance.instanceId(),
                loadMeta().toString()
            );
            if (code == 0) {
                dispose();
                return;
            }
            if (code != 1) {
                failClosed("Core rejected exit-guard config: " + code);
                return;
            }
            // coreReady is main-thread state, so it is set by a post to main. disposed is
            // rechecked because a dispose may have run in the meantime.
            main.post(() -> {
                if (disposed) return;
                coreReady = true;
                maybeStartHost();
            });
        } catch (Throwable t) {
            failClosed("Core exit-guard preparation failed");
        }
    }

    /**
     * Missing context, load facts or host events dispose at once. Otherwise the runtime is
     * initialised and checked for readiness on main before the bundle is loaded.
     */
    private void start() {
        if (context == null || loadFacts == null || hostEvents == null) {
            dispose();
            return;
        }
        runOnMain(() -> {
            if (disposed) return;
            if (!WasmRuntimeController.getInstance().ensureRewardCoreInitialized(context)) {
                failClosed("signed Core runtime is unavailable");
                return;
            }
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            if (!runtime.isReady()) {
                failClosed("signed Core runtime is unavailable");
                return;
            }
            loadWasm(runtime);
        });
    }

    /**
     * On success the module goes on to prepare with the same runtime; on a load error the
     * presenter disposes.
     */
    private void loadWasm(DirichletRuntime runtime) {
        runtime.loadModuleFromBundle(
            "core",
            "core/module.wasm",
            "core",
            new DirichletRuntime.ModuleLoadCallback() {
                @Override
                public void onSuccess(WasmModule module) {
                    prepare(runtime, module);
                }

                @Override
                public void onError(Exception e) {
                    failClosed("signed Core bundle could not be loaded");
                }
            }
        );
    }

    /**
     * Called after both the provider show and core readiness, and proceeds only once both are
     * true. The owner is registered with the bridge before the hosts start, so remote events for
     * this session can reach this presenter. The local host and the remote bridge are both
     * started, and selectHost later narrows to one.
     */
    private void maybeStartHost() {
        if (disposed || !coreReady || !providerShown || hostStarted) return;
        hostStarted = true;
        RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
        bridge.registerOwner(sessionId, this);
        if (!shownSent) {
            shownSent = true;
            JSONObject payload = new JSONObject();
            try {
                payload.put("kind", EVENT_SHOWN);
                // Carries the elapsedRealtime value captured when the provider was shown, never
                // negative.
                payload.put("monotonic_ms", Math.max(0L, providerShownAtMs));
            } catch (Exception e) {
                return;
            }
            sendEvent(payload, null);
        }
        RewardCapsuleHost.getInstance().start(
            context, sessionId, launchActivity.get(), this
        );
        bridge.startRemote(context, sessionId);
    }

    private JSONObject loadMeta() throws JSONException {
        return loadFacts.toJson();
    }

    /**
     * Called by the instance, possibly off the main thread. Each callback is queued on main, so
     * callbacks and event completions are handled one at a time in order.
     */
    private void onCallback(String functionName, String jsonPayload) {
        if (disposed) return;
        runOnMain(() -> callbackDelivery.enqueue(done -> {
            if (disposed) {
                done.run();
                return;
            }
            // A null or malformed payload becomes an empty object, so handlers see missing keys
            // rather than exceptions.
            JSONObject root = json(jsonPayload);
            if ("onRewardVerify".equals(functionName)) {
                // The queue slot is released only once the host has handled the reward.
                handleRewardCallback(root, () -> runOnMain(done));
                return;
            }
            try {
                handleCallback(functionName, root);
            } finally {
                done.run();
            }
        }));
    }

    /**
     * All six fields must have the expected types, and amount and code must fit in an int. For
     * example, amount 10 passes while 3000000000 does not. Only then does the host receive the
     * reward and take ownership of done. Every other path, including an exception, runs done here
     * so the queue moves on.
     */
    private void handleRewardCallback(JSONObject payload, Runnable done) {
        try {
            Object verified = payload.opt("success");
            Object amount = payload.opt("amount");
            Object reward = payload.opt("name");
            Object code = payload.opt("code");
            Object message = payload.opt("message");
            Object source = payload.opt("reward_source");
            if (verified instanceof Boolean
                && amount instanceof Number
                && reward instanceof String
                && code instanceof Number
                && message instanceof String
                && source instanceof String) {
                long rawAmount = ((Number) amount).longValue();
                long rawCode = ((Number) code).longValue();
                if (rawAmount >= Integer.MIN_VALUE && rawAmount <= Integer.MAX_VALUE
                    && rawCode >= Integer.MIN_VALUE && rawCode <= Integer.MAX_VALUE) {
                    hostEvents.onRewardVerified(
                        (Boolean) verified,
                        (int) rawAmount,
                        (String) reward,
                        (int) rawCode,
                        (String) message,
                        (String) source,
                        done
                    );
                    return;
                }
            }
        } catch (Throwable t) {
            done.run();
            return;
        }
        done.run();
    }

    /**
     * Dispatches module callbacks by name. The three capsule callbacks all render their payload to
     * the host, and the evaluated callback releases a held provider-close completion.
     */
    private void handleCallback(String functionName, JSONObject payload) {
        if (disposed) return;
        if (CORE_MEDIATION_STATUS_CALLBACK.equals(functionName)) {
            CoreMediationTelemetryBridge.report(payload);
            return;
        }
        if ("onRewardFallbackCapsuleShow".equals(functionName)) {
            render(payload);
            return;
        }
        if ("onRewardFallbackCapsuleUpdate".equals(functionName)) {
            render(payload);
            return;
        }
        if ("onRewardFallbackCountdownComplete".equals(functionName)) {
            render(payload);
            return;
        }
        if ("onRewardFallbackProviderCloseEvaluated".equals(functionName)) {
            completeProviderCloseEvaluation();
            return;
        }
        // Handled once. The close goes to the local host when no host is selected or the selected
        // one is this process, and to the remote bridge when none is selected or the selected one
        // is another process. With pid -1 both receive it; with this process's pid only the local
        // host does; with another pid only the remote does.
        if ("onAdClose".equals(functionName) && !closeRequested) {
            closeRequested = true;
            if (selectedHostPid <= 0 || selectedHostPid == android.os.Process.myPid()) {
                RewardCapsuleHost.getInstance().close(context, sessionId);
            }
            if (selectedHostPid <= 0
                || selectedHostPid != android.os.Process.myPid()) {
                RewardCapsuleProcessBridge.getInstance().closeRemote(context, sessionId);
            }
        }
    }

    /**
     * Sends an event carrying only its kind, with no completion.
     */
    private void sendEvent(int kind) {
        JSONObject event = new JSONObject();
        try {
            event.put("kind", kind);
        } catch (Exception e) {
            return;
        }
        sendEvent(event, null);
    }

    /**
     * With no live instance the completion is still queued, so callers waiting on it, such as
     * close evaluation or a close result, are not left waiting. Otherwise the export is called
     * asynchronously, and its int result is ignored apart from triggering the completion.
     */
    private void sendEvent(JSONObject event, Runnable completion) {
        WasmAdInstance instance = instance();
        if (instance == null) {
            enqueueCompletion(completion);
            return;
        }
        instance.module().callInt(
            FN_EVENT,
            value -> enqueueCompletion(completion),
            instance.instanceId(),
            event.toString()
        );
    }

    /**
     * A null fact yields an empty object. The pid is clamped to at least 0, and null names become
     * empty strings.
     */
    private static JSONObject hostFact(RewardCapsuleHost.HostEvent fact) {
        JSONObject payload = new JSONObject();
        if (fact != null) {
            try {
                payload.put("remote_pid", Math.max(0, fact.processId));
                payload.put("remote_process_name", safe(fact.processName));
                payload.put("remote_activity_name", safe(fact.activityName));
            } catch (Exception ignored) {
            }
        }
        return payload;
    }

    private static JSONObject remoteHostFact(RewardCapsuleProcessBridge.RemoteEvent fact) {
        JSONObject payload = new JSONObject();
        if (fact != null) {
            try {
                payload.put("remote_pid", Math.max(0, fact.remotePid));
                payload.put("remote_process_name", safe(fact.remoteProcessName));
                payload.put("remote_activity_name", safe(fact.remoteActivityName));
            } catch (Exception ignored) {
            }
        }
        return payload;
    }

    /**
     * Uses the same routing rule as onAdClose: this process's host, the remote bridge, or both
     * while no host is selected.
     */
    private void render(JSONObject payload) {
        if (selectedHostPid <= 0
            || selectedHostPid == android.os.Process.myPid()) {
            RewardCapsuleHost.getInstance().render(context, sessionId, payload);
        }
        if (!(selectedHostPid > 0
            && selectedHostPid == android.os.Process.myPid())) {
            RewardCapsuleProcessBridge.getInstance().renderRemote(context, sessionId, payload);
        }
    }

    /**
     * False after dispose, before any selection, and for non-positive pids.
     */
    private boolean isSelectedHost(int hostPid) {
        return !disposed && hostPid > 0 && selectedHostPid == hostPid;
    }

    /**
     * The first positive pid wins and is reported to the bridge; later calls return true only for
     * that same pid. When the winner is another process, the local host for the session is
     * stopped. For example, a local attach with this process's pid keeps the local host, and a
     * remote attach with a different pid afterwards returns false.
     */
    private boolean selectHost(int hostPid) {
        if (disposed || hostPid <= 0) return false;
        if (selectedHostPid > 0) return selectedHostPid == hostPid;
        selectedHostPid = hostPid;
        RewardCapsuleProcessBridge.getInstance().selectHost(context, sessionId, hostPid);
        if (hostPid != android.os.Process.myPid()) {
            RewardCapsuleHost.getInstance().stop(context, sessionId);
        }
        return true;
    }

    /**
     * An instance that is already disposed is treated as absent.
     */
    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        if (instance == null || instance.isDisposed()) return null;
        return instance;
    }

    /**
     * Routes every failure path to dispose on the main thread.
     */
    private void failClosed(String reason) {
        runOnMain(this::dispose);
    }

    /**
     * Clears the pending state before running the completion, so a re-entrant or second call finds
     * nothing to run.
     */
    private void completeProviderCloseEvaluation() {
        if (!providerCloseEvaluationPending) return;
        providerCloseEvaluationPending = false;
        Runnable completion = providerCloseCompletion;
        providerCloseCompletion = null;
        if (completion != null) completion.run();
    }

    /**
     * Completions are ordered with module callbacks through the same queue and are skipped if the
     * presenter was disposed before their turn. done runs in finally, so a throwing completion
     * still frees the slot.
     */
    private void enqueueCompletion(Runnable completion) {
        if (completion == null) return;
        runOnMain(() -> callbackDelivery.enqueue(done -> {
            try {
                if (!disposed) completion.run();
            } finally {
                done.run();
            }
        }));
    }

    /**
     * Runs inline when already on main and otherwise posts, so calls made on main take effect
     * immediately.
     */
    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }
        main.post(action);
    }

    private static JSONObject json(String value) {
        try {
            return new JSONObject(value == null ? "{}" : value);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
