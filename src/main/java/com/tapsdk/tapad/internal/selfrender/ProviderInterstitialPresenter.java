/*
 * Drives one interstitial ad through a Core runtime module and falls back to a fixed Android
 * interstitial when Core cannot load, attach or keep it running. show() starts on the main thread,
 * loads the module, checks its exports, then creates and loads an ad instance on the runtime queue
 * before presenting it back on main. Core reports back through onCallback, which is mapped onto
 * the host events. Provider surface events arrive through accept and are forwarded to Core by
 * send, and they are queued while the surface is binding. Every posted task first checks the
 * shared disposed flag, so anything that runs after dispose does nothing.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.AndroidInterstitialFallback;
import com.tapsdk.tapad.internal.IoniaPlaybackSource;
import com.tapsdk.tapad.internal.WasmCoreModuleLoader;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.FullscreenProviderHost;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements all four runtime roles itself, so the runtime routes callbacks, surface hosting,
 * provider events and playback facts to the same object and the same state.
 */
public final class ProviderInterstitialPresenter implements AdCallbackListener, FullscreenProviderHost, ProviderEventSink, IoniaPlaybackSource {
    /**
     * prepare requires all four exports to be present before any instance is created.
     */
    private static final String FN_RENDER = "ad_render_interstitial";
    private static final String FN_LOAD = "ad_load_normalized_interstitial_instance";
    private static final String FN_EVENT = "ad_provider_interstitial_event_instance";
    private static final String FN_PRESENT = "ad_present_interstitial_instance_v2";
    private static final String TAG = "ProviderInterstitialPresenter";
    /**
     * Cap on events held while binding. With 64 already queued, the next enqueue clears the queue
     * and reports an overflow instead.
     */
    private static final int MAX_BINDING_EVENTS = 64;

    private final Context context;
    /**
     * Held weakly so the presenter does not keep the launch Activity alive. Each stage re-checks
     * it with isUsable before touching UI.
     */
    private final WeakReference<Activity> activityRef;
    private final ProviderInterstitialSession session;
    private final ProviderInterstitialSession.HostEvents hostEvents;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once by dispose. Posted tasks and Core callbacks test it first, so work that arrives
     * late is dropped.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Makes releaseProvider run at most once, even though both the fallback start and dispose call
     * it.
     */
    private final AtomicBoolean providerReleased = new AtomicBoolean(false);
    /**
     * Filled by enqueueProviderEvent while binding is true, and flushed in order once the surface
     * bind finishes.
     */
    private final ArrayDeque<ProviderEvent> bindingEvents = new ArrayDeque<>();
    private final SelfRenderIntentAdapter intentAdapter;
    /** Volatile like disposed: set on the runtime queue, taken by dispose on main. */
    private volatile WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    /**
     * Set by onAdShow or by the fallback start. Later failures consult it: before show they start
     * the fallback, after show they close.
     */
    private boolean shown;
    private boolean binding;
    private boolean codebitShowReported;
    private boolean fallbackActive;
    private AndroidInterstitialFallback.Session fallbackSession;
    /**
     * Passed with the click candidates to click requests and to the shake motion action.
     */
    private View primaryActionView;
    private List<View> providerClickCandidates = Collections.emptyList();
    private ProviderInteractionViews providerInteractionViews =
            new ProviderInteractionViews(null, null, null);
    /**
     * The view handed to onShow and onClick. It starts as the first candidate or the surface, and
     * each event carrying a source view replaces it.
     */
    private View latestClickView;

    private ProviderInterstitialPresenter(Activity launchActivity,
                                          ProviderInterstitialSession session,
                                          ProviderInterstitialSession.HostEvents hostEvents) {
        // The application context is kept instead of the Activity. A null Activity leaves it null,
        // which makes start report a render failure.
        this.context = launchActivity == null ? null : launchActivity.getApplicationContext();
        this.activityRef = new WeakReference<>(launchActivity);
        this.session = session;
        this.hostEvents = hostEvents;
        this.intentAdapter = new SelfRenderIntentAdapter(this, false);
    }

    /**
     * Builds the presenter and starts it. The presenter is returned right away and everything
     * after start runs asynchronously.
     */
    public static ProviderInterstitialPresenter show(
            Activity activity,
            ProviderInterstitialSession session,
            ProviderInterstitialSession.HostEvents hostEvents) {
        ProviderInterstitialPresenter presenter =
                new ProviderInterstitialPresenter(activity, session, hostEvents);
        presenter.start();
        return presenter;
    }

    private void start() {
        // A call from another thread re-posts itself so that every later step begins on the main
        // looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::start);
            return;
        }
        Activity activity = activityRef.get();
        // Without an Activity or the session objects even the fallback cannot be shown, so this
        // case reports a render failure instead.
        if (context == null || session == null || hostEvents == null || !isUsable(activity)) {
            failBeforeShow("Interstitial launch Activity is unavailable");
            return;
        }
        // A Core that fails to initialise or is not ready does not fail the ad. The fixed fallback
        // shows instead.
        boolean coreInitialized =
                WasmRuntimeController.getInstance().ensureRewardCoreInitialized(context);
        if (!coreInitialized) {
            startFixedFallback("Core runtime is unavailable");
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (!runtime.isReady()) {
            startFixedFallback("Core runtime is unavailable");
            return;
        }
        // Loading is asynchronous. prepare re-checks disposed because the presenter may have been
        // disposed while the module loaded.
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                prepare(runtime, module);
            }

            @Override
            public void onError(Exception e) {
                startFixedFallback("Signed Core bundle could not be loaded");
            }
        });
    }

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        if (disposed.get()) {
            return;
        }
        // Reports the first missing export name in the fallback detail.
        for (String fn : new String[]{FN_LOAD, FN_EVENT, FN_PRESENT, FN_RENDER}) {
            if (!module.hasFunction(fn)) {
                startFixedFallback("Core Interstitial provider export is unavailable: " + fn);
                return;
            }
        }
        // The instance must be created on the runtime queue. A queue that refuses the task sends
        // the ad to the fallback.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            startFixedFallback("Core runtime queue is unavailable");
        }
    }

    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            WeakReference<WasmAdInstance> created = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = created.get();
            // Stored before the disposed check and before registration and load, so either this
            // check or a dispose() from the main thread reaches the instance and frees it. The
            // fallback post then becomes a no-op because disposed is set.
            instanceRef = created;
            if (instance == null || disposed.get()) {
                if (instance != null) {
                    instance.dispose();
                }
                startFixedFallback("Core Interstitial instance could not be created");
                return;
            }
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            // Runs synchronously on the runtime queue. Only a result of 1 counts as accepted; for
            // example, 0 or -3 starts the fallback with that code in the detail.
            int load = module.callIntSync(FN_LOAD,
                    instance.instanceId(),
                    session.normalizedInterstitialCreative(),
                    loadMeta().toString());
            if (load != 1) {
                startFixedFallback("Core rejected normalized Interstitial: " + load);
                return;
            }
            // The instance was first registered without an Activity. Presentation hops back to
            // main, where it is registered again with the Activity.
            mainHandler.post(() -> present(runtime, instance));
        } catch (Throwable e) {
            startFixedFallback("Core Interstitial preparation failed");
        }
    }

    private void present(DirichletRuntime runtime, WasmAdInstance instance) {
        Activity activity = activityRef.get();
        // The Activity may have finished while the load was queued. That case is a render failure
        // rather than a fallback.
        if (disposed.get() || instance.isDisposed() || !isUsable(activity)) {
            failBeforeShow("Interstitial Activity ended before present");
            return;
        }
        try {
            runtime.registerAdSurface(instance.instanceId(), instance.module(),
                    this, this, activity);
            // The host hears that presentation started before FN_PRESENT runs. The once-guard
            // keeps a later fallback from repeating this.
            reportCodebitShowOnce(activity);
            // Results that ShowHostFacts classifies as admission rejections fail outright. Any
            // other result of zero or below starts the fallback, and positive results are ignored.
            // Neither branch acts once shown is true or after dispose.
            instance.module().callInt(FN_PRESENT, result -> {
                if (ShowHostFacts.isAdmissionRejection(result) && !shown && !disposed.get()) {
                    failBeforeShow("Core rejected Interstitial presentation: " + result);
                } else if (result <= 0 && !shown && !disposed.get()) {
                    startFixedFallback("Core Interstitial attach failed: " + result);
                }
            }, instance.instanceId(), ShowHostFacts.forFullscreen(activity, false));
        } catch (Throwable e) {
            startFixedFallback("Provider Interstitial presentation could not start");
        }
    }

    /**
     * Shared by the Core path and the fallback, so the host gets onPresentationStarted at most
     * once per presenter.
     */
    private void reportCodebitShowOnce(Activity activity) {
        if (codebitShowReported) return;
        codebitShowReported = true;
        hostEvents.onPresentationStarted(activity);
    }

    @Override
    public FrameLayout createFullscreenRoot(Activity activity) {
        return session.createInterstitialRoot(activity);
    }

    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout root,
                                      ViewGroup surface, View actionView,
                                      List<View> auxiliaryClickViews,
                                      ProviderAttributionSlots slots) {
        // The older overload places the auxiliary click views in the middle slot of
        // ProviderInteractionViews and leaves the other two slots empty.
        bindFullscreenSurface(activity, root, surface, actionView,
                new ProviderInteractionViews(null, auxiliaryClickViews, null), slots);
    }

    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout root,
                                      ViewGroup surface, View actionView,
                                      ProviderInteractionViews interactionViews,
                                      ProviderAttributionSlots slots) {
        // While binding is true, events that accept receives during the session bind are queued,
        // not sent, so Core gets event 1 before any of them.
        binding = true;
        try {
            intentAdapter.bind(activity, root);
            primaryActionView = actionView;
            providerInteractionViews = interactionViews == null
                    ? new ProviderInteractionViews(null, null, null)
                    : interactionViews;
            providerClickCandidates = providerInteractionViews.allViews();
            // Gives onShow and onClick a view even if no provider event ever carries a source
            // view.
            latestClickView = providerClickCandidates.isEmpty()
                    ? surface : providerClickCandidates.get(0);
            session.bindInterstitial(
                    activity, root, surface, providerInteractionViews, slots, this);
            send(ProviderEvent.simple(1));
            binding = false;
            // The flush stops early if the presenter is disposed, for example when an earlier
            // event's result led to a close.
            while (!bindingEvents.isEmpty() && !disposed.get()) {
                send(bindingEvents.removeFirst());
            }
        } catch (Throwable e) {
            // The flag is cleared before the failure is sent, so the failure goes straight to
            // Core. The exception is then rethrown to the caller.
            binding = false;
            bindingEvents.clear();
            send(ProviderEvent.failed(2, -1, e.getMessage()));
            throw e;
        }
    }

    @Override
    public void onFullscreenCoreUnavailable() {
        // Same split as Core errors: before show the fallback takes over, after show the ad
        // closes.
        if (!shown) {
            startFixedFallback("Core became unavailable before Interstitial show");
        } else {
            closeAfterCoreFailure("Core became unavailable after Interstitial show");
        }
    }

    @Override
    public void onFullscreenSurfaceBindFailed(String reason) {
        // The bind failure goes to Core as an event. A negative result from Core then triggers the
        // fallback or the close through send.
        send(ProviderEvent.failed(2, -1, reason));
    }

    @Override
    public boolean updateFullscreenActionViews(List<View> actionViews) {
        return updateFullscreenInteractionViews(new ProviderInteractionViews(
                null, actionViews, null));
    }

    @Override
    public boolean updateFullscreenInteractionViews(
            ProviderInteractionViews interactionViews) {
        // Off the main thread or after dispose, nothing is changed and false is returned.
        if (disposed.get() || Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        ProviderInteractionViews safeViews =
                interactionViews == null ? new ProviderInteractionViews(null, null, null)
                        : interactionViews;
        boolean updated = session.updateInterstitialInteractionViews(
                safeViews.getClickViews(),
                safeViews.getCreativeViews(),
                safeViews.getDirectDownloadViews());
        // The cached views change only if the session accepted the update. primaryActionView keeps
        // its old value only when the creative list has no non-null view.
        if (updated) {
            providerInteractionViews = safeViews;
            providerClickCandidates = safeViews.allViews();
            View primary = firstEffectivelyVisibleView(safeViews.getCreativeViews());
            if (primary != null) primaryActionView = primary;
        }
        return updated;
    }

    @Override
    public String providerSurfaceFormat() {
        return "interstitial";
    }

    @Override
    public String ioniaTriggerCorrelationId() {
        ProviderInterstitialSession.LoadFacts facts =
                session == null ? null : session.interstitialLoadFacts();
        return facts == null ? "" : facts.requestId();
    }

    @Override
    public String ioniaWindowKey() {
        ProviderInterstitialSession.LoadFacts facts =
                session == null ? null : session.interstitialLoadFacts();
        // Empty unless both the load facts and a non-empty request id exist, so a window key never
        // appears without its correlation id.
        if (facts == null || TextUtils.isEmpty(ioniaTriggerCorrelationId())) return "";
        return facts.trackId();
    }

    @Override
    public void accept(ProviderEvent event) {
        // Null events and events that arrive after dispose are dropped before the thread hop.
        if (event == null || disposed.get()) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> accept(event));
            return;
        }
        if (event.sourceView != null) latestClickView = event.sourceView;
        // Kind 4 becomes up to three events: a clicked event, then kind 26 with the trigger if it
        // is positive, then kind 25 with the interaction id if it is positive. An overflow during
        // binding stops the chain.
        if (event.kind == 4) {
            int trigger = ProviderClickCallbacks.resolve(
                    event.sourceView,
                    providerInteractionViews,
                    6200,
                    6201);
            // The intent adapter learns of the click before anything is queued, and its returned
            // id is what gets forwarded.
            int interactionId = intentAdapter.onProviderClickObserved(trigger);
            if (!enqueueProviderEvent(ProviderEvent.clicked(event.sourceView, 0))) return;
            if (trigger > 0
                    && !enqueueProviderEvent(ProviderEvent.simple(26, trigger))) return;
            if (interactionId > 0) {
                enqueueProviderEvent(ProviderEvent.simple(25, interactionId));
            }
            return;
        }
        enqueueProviderEvent(event);
    }

    @Override
    public void onCallback(String event, String eventData) {
        // After dispose only the release callback passes through, so the provider is still freed
        // when Core asks for it late.
        if (disposed.get() && !"onProviderInterstitialRelease".equals(event)) return;
        if ("onProviderInterstitialRelease".equals(event)) {
            releaseProvider();
            return;
        }
        if ("onProviderInterstitialClickRequest".equals(event)) {
            // json returns an empty object for null or bad data. The trigger then reads 0 and the
            // request takes the plain click path.
            JSONObject click = json(eventData);
            int trigger = click.optInt("trigger", 0);
            // A positive trigger asks for a motion request, which later runs the shake on main.
            // Otherwise the adapter gets a click request with the primary view and the candidates.
            if (trigger > 0) {
                intentAdapter.onProviderMotionRequest(
                        click.optInt("interaction_id", 0),
                        () -> performProviderMotionAction(trigger));
            } else {
                intentAdapter.onProviderClickRequest(
                        click.optInt("interaction_id", 0),
                        click.optInt("source_type", 0),
                        primaryActionView,
                        providerClickCandidates);
            }
            return;
        }
        JSONObject data = json(eventData);
        switch (event) {
            case "onFallbackTakeoverStarted":
            case "onCoreRuntimeFatal":
                // No action for these callbacks.
                break;
            case "onFallbackTerminal": {
                // A missing outcome reads as 2. Outcomes 1 or 3, or any outcome after show, close
                // the ad. For example, outcome 2 before show starts the fixed fallback.
                int outcome = data.optInt("outcome", 2);
                if (outcome == 1
                        || outcome == 3
                        || shown) {
                    closeAfterCoreFailure(data.optString("detail", "Core fallback closed"));
                } else {
                    startFixedFallback(
                            data.optString("detail", "Core fallback failed"));
                }
                break;
            }
            case "onAdShow":
                // shown is set before notifying the host, so errors from here on close the ad
                // instead of falling back.
                shown = true;
                hostEvents.onShow(latestClickView);
                break;
            case "onAdClick":
                hostEvents.onClick(latestClickView);
                break;
            case "onAdClose":
                // dispose runs in finally, so the presenter is torn down even if the host's
                // onClose throws.
                try {
                    hostEvents.onClose();
                } finally {
                    dispose();
                }
                break;
            case "onError":
            case "onVideoError":
                // The message key is used with a default, so an error without data still has a
                // detail.
                if (!shown) {
                    startFixedFallback(
                            data.optString("message", "Core Interstitial error"));
                } else {
                    closeAfterCoreFailure(
                            data.optString("message", "Core Interstitial error"));
                }
                break;
            case "onVideoPrepared":
                hostEvents.onVideoPrepared();
                break;
            case "onVideoPlay":
                hostEvents.onVideoStart();
                break;
            case "onProviderVideoPauseRequest":
                intentAdapter.onProviderVideoPauseRequest(
                        data.optBoolean("allow_focus_probe", true));
                break;
            case "onProviderVideoResumeRequest":
                intentAdapter.onProviderVideoResumeRequest();
                break;
            case "onProviderVideoMuteRequest":
                session.setInterstitialVideoMuted(data.optBoolean("muted", false));
                break;
            case "onVideoPause":
                hostEvents.onVideoPause();
                break;
            case "onVideoResume":
                hostEvents.onVideoResume();
                break;
            case "onVideoComplete":
                hostEvents.onVideoComplete(data.optLong("argument", 0));
                break;
            case "onProviderDownloadStart":
                // Missing fields come through as org.json defaults: 0 for longs and an empty
                // string for strings.
                hostEvents.onDownloadStart(data.optLong("app_size"),
                        data.optString("app_name"), data.optString("file_name"));
                break;
            case "onProviderDownloadPause":
                hostEvents.onDownloadPause(data.optLong("app_size"),
                        data.optLong("total_bytes"), data.optLong("current_bytes"),
                        data.optString("app_name"), data.optString("file_name"));
                break;
            case "onProviderDownloadComplete":
                hostEvents.onDownloadComplete(data.optLong("app_size"),
                        data.optLong("total_bytes"), data.optString("app_name"),
                        data.optString("file_name"));
                break;
            case "onProviderDownloadError":
                // A missing argument becomes -1 here, unlike the other download fields, which
                // default to 0.
                hostEvents.onDownloadFailure(data.optLong("app_size"),
                        data.optLong("total_bytes"), data.optLong("current_bytes"),
                        data.optString("app_name"), data.optString("file_name"),
                        data.optInt("argument", -1), data.optString("message"));
                break;
            case "onProviderInstalled":
                hostEvents.onInstalled(data.optLong("app_size"),
                        data.optString("app_name"), data.optString("file_name"));
                break;
            default:
                break;
        }
    }

    /**
     * Posted so it runs on main. The guards allow at most one fallback and none after show or
     * dispose. An Activity that is no longer usable turns it into a render failure.
     */
    private void startFixedFallback(String detail) {
        mainHandler.post(() -> {
            if (disposed.get() || fallbackActive || shown) return;
            Activity activity = activityRef.get();
            if (!isUsable(activity)) {
                failBeforeShow(detail);
                return;
            }
            // Core and the provider are torn down without setting disposed, so the fallback
            // listener can still report show and close.
            disposeCore();
            releaseProvider();
            fallbackActive = true;
            // Set before showing, so Core failures that arrive during the fallback are ignored by
            // the shown guards.
            shown = true;
            reportCodebitShowOnce(activity);
            try {
                fallbackSession = AndroidInterstitialFallback.show(
                        activity, new AndroidInterstitialFallback.Listener() {
                            @Override
                            public void onShow() {
                                // The fallback has no provider view to report.
                                hostEvents.onShow(null);
                            }

                            @Override
                            public void onClose() {
                                fallbackActive = false;
                                try {
                                    hostEvents.onClose();
                                } finally {
                                    dispose();
                                }
                            }

                            @Override
                            public void onValidShow() {
                            }
                        });
            } catch (RuntimeException e) {
                // If the shell cannot attach, the host receives onClose and the presenter
                // disposes.
                fallbackActive = false;
                closeAfterCoreFailure("Fixed Interstitial shell could not be attached");
            }
        });
    }

    private void closeAfterCoreFailure(String detail) {
        // Posted and checked against disposed, so a close requested after dispose does nothing.
        mainHandler.post(() -> {
            if (disposed.get()) return;
            try {
                hostEvents.onClose();
            } finally {
                dispose();
            }
        });
    }

    private void send(ProviderEvent event) {
        // Does nothing once the instance is cleared or disposed, as after a fallback start or
        // dispose.
        WasmAdInstance instance = instance();
        if (instance == null || event == null) return;
        instance.module().callInt(FN_EVENT, result -> {
            // A rejected event ends Core's part as onError does: fall back before show, else close.
            if (result < 0 && !disposed.get()) {
                if (!shown) {
                    startFixedFallback("Core rejected Interstitial provider event: " + result);
                } else {
                    closeAfterCoreFailure("Core rejected Interstitial provider event: " + result);
                }
            }
        }, instance.instanceId(), event.toJson());
    }

    private void performProviderMotionAction(int trigger) {
        // Runs on main and is skipped after dispose, because the motion request may complete later
        // on another thread.
        mainHandler.post(() -> {
            if (disposed.get()) return;
            ProviderMotionAction.performShake(
                    trigger, primaryActionView, providerClickCandidates);
        });
    }

    // While the surface is binding, events are queued and flushed once binding completes.
    private boolean enqueueProviderEvent(ProviderEvent event) {
        // On overflow, binding is cleared so the failure event is sent directly and later events
        // go straight to Core. Returning false tells accept to stop its chain.
        if (binding) {
            if (bindingEvents.size() >= MAX_BINDING_EVENTS) {
                bindingEvents.clear();
                binding = false;
                send(ProviderEvent.failed(
                        13, -2,
                        "Interstitial provider event overflow"));
                return false;
            }
            bindingEvents.addLast(event);
            return true;
        }
        send(event);
        return true;
    }

    /**
     * Always reports LOAD_FAILED with the detail and no view, then disposes. It is posted and
     * guarded, so it fires at most once.
     */
    private void failBeforeShow(String detail) {
        mainHandler.post(() -> {
            if (disposed.get()) return;
            hostEvents.onRenderFailure(null,
                    ErrorCodeEnum.LOAD_FAILED.getCode(), detail);
            dispose();
        });
    }

    public void dispose() {
        // compareAndSet makes dispose idempotent. Every close path can call it without releasing
        // anything twice.
        if (!disposed.compareAndSet(false, true)) return;
        bindingEvents.clear();
        // The field is read and cleared before release, so the fallback session is released only
        // once.
        AndroidInterstitialFallback.Session fallback = fallbackSession;
        fallbackSession = null;
        if (fallback != null) {
            fallback.release();
        }
        disposeCore();
        releaseProvider();
    }

    private void disposeCore() {
        // The reference is swapped out before dispose, so a later send or instance() call finds
        // nothing.
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) instance.dispose();
    }

    private void releaseProvider() {
        if (providerReleased.compareAndSet(false, true)) {
            intentAdapter.release();
            session.releaseInterstitialProvider();
        }
    }

    /**
     * Returns null for a cleared reference or an instance that is already disposed, so callers
     * check only for null.
     */
    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        return instance == null || instance.isDisposed() ? null : instance;
    }

    private JSONObject loadMeta() throws JSONException {
        // Can throw JSONException or fail on missing load facts. prepareOnRuntime catches both and
        // falls back.
        return session.interstitialLoadFacts().toJson();
    }

    /**
     * Never throws and never returns null: null input parses as an empty object and bad JSON
     * yields a new empty one.
     */
    private static JSONObject json(String raw) {
        try {
            return new JSONObject(raw == null ? "{}" : raw);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * An Activity counts only while it is neither finishing nor destroyed.
     */
    private static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    /**
     * Walks each view's parent chain and returns the first view whose whole chain is VISIBLE. If
     * none qualifies, it returns the first non-null view. For example, [null, A under a GONE
     * parent, B] gives B, while [A] alone still gives A.
     */
    private static View firstEffectivelyVisibleView(List<View> views) {
        if (views == null) return null;
        View fallback = null;
        for (View view : views) {
            if (view == null) continue;
            if (fallback == null) fallback = view;
            View current = view;
            boolean effectiveVisible = true;
            while (current != null) {
                if (current.getVisibility() != View.VISIBLE) {
                    effectiveVisible = false;
                    break;
                }
                ViewParent parent = current.getParent();
                current = parent instanceof View ? (View) parent : null;
            }
            if (effectiveVisible) return view;
        }
        return fallback;
    }

    /**
     * Returns a fresh unmodifiable copy, or the shared empty list for null or empty input.
     */
    private static List<View> immutableViews(List<View> views) {
        if (views == null || views.isEmpty()) return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<>(views));
    }
}
