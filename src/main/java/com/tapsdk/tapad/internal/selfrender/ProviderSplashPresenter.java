/*
 * Presents a provider-rendered splash ad through a Core runtime module, and switches to a native
 * fallback splash when Core cannot take part. `show` builds the presenter and calls `start` on the
 * main thread, which checks its inputs and the runtime and then loads the module. `prepare` checks
 * the exports and queues `prepareOnRuntime`, which creates an instance and loads the creative;
 * `present` then attaches the root and asks Core to present. Core calls back into
 * `bindSplashSurface` and `onCallback`; provider events flow through `accept` and `send` into the
 * event export. Any failure routes through `startFallback`. The `disposed` flag gates every step,
 * and `dispose` tears everything down once.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.AndroidSplashFallback;
import com.tapsdk.tapad.internal.WasmCoreModuleLoader;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.InlineAdSurfaceHost;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.SplashProviderHost;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Presents a provider Splash through Core, falling back to a native Splash when Core is unavailable. */
public final class ProviderSplashPresenter implements AdCallbackListener, SplashProviderHost,
        ProviderEventSink {

    /**
     * Names of the four Core exports this presenter calls; `prepare` requires every one of them to
     * exist before it creates an instance.
     */
    private static final String FN_LOAD =
            "ad_load_normalized_splash_instance";
    private static final String FN_EVENT =
            "ad_provider_splash_event_instance";
    private static final String FN_PRESENT =
            "ad_present_splash_instance_v2";
    private static final String FN_RENDER = "ad_render_splash";
    /**
     * Limit on events held while binding; reaching it drops the whole buffer and sends an overflow
     * failure event instead.
     */
    private static final int MAX_BINDING_EVENTS = 64;
    private static final String TAG = "ProviderSplashPresenter";

    private final Context context;
    /**
     * Target for posting work that must run on the main thread: `start`, `accept`, `startFallback`
     * and `present` all use it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak, so the presenter does not keep the container alive; each use re-reads it and checks
     * for null.
     */
    private final WeakReference<ViewGroup> containerRef;
    private final WeakReference<Activity> activityRef;
    private final ProviderSplashSession session;
    private final SelfRenderIntentAdapter intentAdapter;
    private final ProviderSplashSession.HostEvents hostEvents;
    /**
     * Set once by `dispose` through compareAndSet, and read from the runtime queue and module
     * callbacks as well as from main.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Ensures the intent adapter and the provider session are released at most once, whether
     * Core's release callback or `dispose` gets there first.
     */
    private final AtomicBoolean providerReleased = new AtomicBoolean(false);
    /**
     * Events that arrive while `binding` is true, kept in arrival order and drained after
     * `session.bindSplash` returns.
     */
    private final ArrayDeque<ProviderEvent> bindingEvents = new ArrayDeque<>();
    private final ProviderSplashSession.LoadFacts loadFacts;
    private final String fallbackImageUrl;

    /**
     * True only while `bindSplashSurface` is inside the adapter and session bind calls;
     * `enqueueProviderEvent` buffers instead of sending during that window.
     */
    private boolean binding;
    private AndroidSplashFallback.Session fallbackSession;
    /** Volatile like disposed: set on the runtime queue, taken by dispose on main. */
    private volatile WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private FrameLayout root;
    /**
     * Token from `InlineAdSurfaceHost.register`; -1 means no registration, and every check treats
     * any value of zero or below as none.
     */
    private int hostToken = -1;
    /**
     * Never null: every assignment below substitutes an empty instance for null.
     */
    private ProviderInteractionViews providerInteractionViews =
            new ProviderInteractionViews(null, null, null);
    /**
     * Last view known to have caused an interaction; it is the source for click and motion
     * requests and for `onShow`/`onClick`, which fall back to `root` when it is null.
     */
    private View latestClickView;
    /**
     * Makes the surface-bound event (kind 1) go out only on the first successful bind, even if
     * Core binds again.
     */
    private boolean surfaceBound;
    /**
     * `rendered` and `shown` keep `onSplashBound` and `onShow` to one call each across the Core
     * path and the fallback path.
     */
    private boolean rendered;
    private boolean shown;
    /**
     * Once set, a later `onAdClose` from Core skips `hostEvents.onClose`.
     */
    private boolean timeOver;
    /**
     * Once true, further fallback requests are ignored and `accept` drops provider events.
     */
    private boolean fallbackActive;

    private ProviderSplashPresenter(ViewGroup container,
                                    Activity activity,
                                    ProviderSplashSession session,
                                    ProviderSplashSession.HostEvents hostEvents,
                                    ProviderSplashSession.LoadFacts loadFacts,
                                    String fallbackImageUrl) {
        this.containerRef = new WeakReference<>(container);
        this.activityRef = new WeakReference<>(activity);
        // Application context rather than the Activity; it is null when no Activity was resolved,
        // which makes `start` fail without a surface.
        this.context = activity != null ? activity.getApplicationContext() : null;
        this.session = session;
        this.hostEvents = hostEvents;
        this.intentAdapter = new SelfRenderIntentAdapter(this, false);
        this.loadFacts = loadFacts;
        // The fallback image URL is normalized to an empty string when null.
        this.fallbackImageUrl = safe(fallbackImageUrl);
    }

    /**
     * Resolves the Activity from the container's context chain and starts the presenter. `start`
     * may run later if the caller is off the main thread. The returned presenter is the caller's
     * handle for `dispose`.
     */
    public static ProviderSplashPresenter show(ViewGroup container,
                                               ProviderSplashSession session,
                                               ProviderSplashSession.HostEvents hostEvents,
                                               ProviderSplashSession.LoadFacts loadFacts,
                                               String fallbackImageUrl) {
        Activity activity = resolveActivity(container);
        ProviderSplashPresenter presenter = new ProviderSplashPresenter(
                container, activity, session, hostEvents, loadFacts, fallbackImageUrl);
        presenter.start();
        return presenter;
    }

    private void start() {
        // Re-posts itself so that every check and view access below runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::start);
            return;
        }
        if (disposed.get()) {
            return;
        }
        // With no usable Activity or missing inputs there is no surface to fall back on, so the ad
        // reports a render failure and closes instead.
        if (context == null || session == null || hostEvents == null || loadFacts == null
                || containerRef.get() == null || !isUsable(activityRef.get())) {
            failWithoutSurface("Splash container Activity is unavailable");
            return;
        }
        // Both runtime checks lead to the same fallback, so the host sees a native splash rather
        // than a failure.
        if (!WasmRuntimeController.getInstance().ensureAdCoreInitialized(context)) {
            startFallback("Core runtime is unavailable");
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (!runtime.isReady()) {
            startFallback("Core runtime is unavailable");
            return;
        }
        // Module loading completes through this callback; success continues in `prepare`, and an
        // error goes to fallback.
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                prepare(runtime, module);
            }

            @Override
            public void onError(Exception e) {
                startFallback("Signed Core bundle could not be loaded");
            }
        });
    }

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        // `dispose` may have run while the module was loading.
        if (disposed.get()) {
            return;
        }
        String[] functions = {FN_LOAD, FN_EVENT, FN_PRESENT, FN_RENDER};
        // A missing export falls back with its name in the reason, before any instance exists.
        for (String fn : functions) {
            if (!module.hasFunction(fn)) {
                startFallback("Core Splash provider export is unavailable: " + fn);
                return;
            }
        }
        // `runOnRuntimeQueue` returning false means the work will never run, so fallback starts
        // here instead.
        boolean queued = runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module));
        if (!queued) {
            startFallback("Core runtime queue is unavailable");
        }
    }

    /**
     * Runs on the runtime queue. It creates an instance whose callbacks go to `onCallback`,
     * registers the surface, loads the creative synchronously and posts `present` to main. Any
     * throwable becomes a fallback, which posts itself back to main.
     */
    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            WeakReference<WasmAdInstance> created = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = created.get();
            // Stored before the disposed check, so either this check or a dispose() from the main
            // thread reaches the new instance and disposes it; it is not left alive.
            instanceRef = created;
            if (instance == null || disposed.get()) {
                if (instance != null) {
                    instance.dispose();
                }
                startFallback("Core Splash instance could not be created");
                return;
            }
            // This first registration has no Activity; `present` registers again with the Activity
            // once the root is attached.
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            int loaded = module.callIntSync(FN_LOAD,
                    instance.instanceId(),
                    session.normalizedSplashCreative(),
                    loadMeta().toString());
            // Only 1 counts as accepted; for example, a result of 0 or -3 falls back with that
            // number in the reason.
            if (loaded != 1) {
                startFallback("Core rejected normalized Splash: " + loaded);
                return;
            }
            // Presentation touches views, so it moves back to the main thread.
            mainHandler.post(() -> present(runtime, instance));
        } catch (Throwable e) {
            startFallback("Core Splash preparation failed");
        }
    }

    private void present(DirichletRuntime runtime, WasmAdInstance instance) {
        // The instance can be disposed independently by `disposeCoreOnly` during a fallback that
        // raced this post.
        if (disposed.get() || instance.isDisposed()) {
            return;
        }
        ViewGroup container = containerRef.get();
        Activity activity = activityRef.get();
        if (container == null || !isUsable(activity)) {
            startFallback("Splash container ended before present");
            return;
        }
        try {
            // The container is emptied first so the splash root fills it alone.
            root = session.createSplashRoot(container.getContext());
            if (root == null) {
                throw new IllegalStateException("Provider Splash root is null");
            }
            container.removeAllViews();
            container.addView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The host learns presentation started before Core attaches, so a later fallback on
            // this same root does not report it again, because `ensureFallbackRoot` only builds a
            // root when none exists.
            hostEvents.onPresentationStarted(activity);
            runtime.registerAdSurface(instance.instanceId(), instance.module(),
                    this, this, activity);
            // The token is stored even when invalid; `startFallback` only takes over tokens above
            // zero, so a failed registration falls back to the existing `root`.
            hostToken = InlineAdSurfaceHost.register(root, AdType.SplashAd);
            if (hostToken <= 0) {
                throw new IllegalStateException("Inline Splash host registration failed");
            }
            // Asynchronous present. An admission rejection closes the ad with a render failure and
            // no fallback, any other result of zero or below falls back, and a positive result
            // does nothing here, since progress then arrives through `onCallback`.
            instance.module().callInt(FN_PRESENT, result -> {
                if (disposed.get()) {
                    return;
                }
                if (ShowHostFacts.isAdmissionRejection(result)) {
                    failWithoutSurface("Core rejected Splash presentation: " + result);
                } else if (result <= 0 && !disposed.get()) {
                    startFallback("Core Splash attach failed: " + result);
                }
            }, instance.instanceId(), hostToken, ShowHostFacts.forInline(root));
        } catch (Throwable e) {
            startFallback("Provider Splash presentation could not start");
        }
    }

    /**
     * Called by Core to bind the provider surface into `container`. It requires a usable Activity.
     * Events emitted during the bind are buffered; afterwards the first-bind event goes out, then
     * the buffer drains. On failure the buffer is discarded, a failed event (kind 2, code -1) is
     * sent and the exception is rethrown to the caller.
     */
    @Override
    public void bindSplashSurface(Context bindContext,
                                  FrameLayout container,
                                  View clickView,
                                  ProviderInteractionViews interactionViews,
                                  ProviderAttributionSlots attributionSlots) {
        Activity activity = activityRef.get();
        if (!isUsable(activity)) {
            throw new IllegalStateException("Splash Activity is unavailable during bind");
        }
        binding = true;
        try {
            // The intent adapter is bound to the Activity and container before the session binds.
            intentAdapter.bind(activity, container);
            latestClickView = clickView;
            providerInteractionViews = interactionViews != null
                    ? interactionViews
                    : new ProviderInteractionViews(null, null, null);
            session.bindSplash(activity, container, clickView, providerInteractionViews,
                    attributionSlots, this);
            if (!surfaceBound) {
                surfaceBound = true;
                // Sent before the buffered events, so Core sees the surface as bound before
                // anything the provider emitted during the bind.
                send(ProviderEvent.simple(1));
            }
            // Cleared before draining so that `send` calls in the loop, and events arriving now,
            // go straight out rather than back into the buffer.
            binding = false;
            // Draining stops if the presenter is disposed midway; `dispose` clears whatever
            // remains.
            while (!bindingEvents.isEmpty() && !disposed.get()) {
                send(bindingEvents.removeFirst());
            }
        } catch (Throwable e) {
            // Buffered events from a failed bind are dropped so they cannot be sent on a later
            // bind.
            binding = false;
            bindingEvents.clear();
            send(ProviderEvent.failed(2, -1, e.getMessage()));
            throw e;
        }
    }

    @Override
    public boolean updateSplashInteractionViews(ProviderInteractionViews interactionViews) {
        // A null update is treated as empty lists. The stored views change only when the session
        // reports success, and the interface default returns false, leaving them unchanged.
        ProviderInteractionViews safeViews = interactionViews != null
                ? interactionViews
                : new ProviderInteractionViews(null, null, null);
        boolean updated = session.updateSplashInteractionViews(
                safeViews.getClickViews(),
                safeViews.getCreativeViews(),
                safeViews.getDirectDownloadViews());
        if (updated) {
            providerInteractionViews = safeViews;
        }
        return updated;
    }

    /**
     * Flat-list form: the same list serves as both click and creative views, with no
     * direct-download views.
     */
    @Override
    public void bindSplashSurface(Context bindContext,
                                  FrameLayout container,
                                  View clickView,
                                  List<View> clickViews,
                                  ProviderAttributionSlots attributionSlots) {
        bindSplashSurface(bindContext, container, clickView,
                new ProviderInteractionViews(clickViews, clickViews, null),
                attributionSlots);
    }

    @Override
    public FrameLayout createSplashRoot(Context bindContext) {
        // Delegates to the session with Core's context, unlike `present`, which uses the
        // container's context.
        return session.createSplashRoot(bindContext);
    }

    @Override
    public void onSplashCoreUnavailable() {
        // Core losing its runtime becomes a native fallback rather than a failure.
        startFallback("Core Splash runtime became unavailable");
    }

    @Override
    public void onSplashSurfaceBindFailed(String reason) {
        // Reported with the same kind and code as an exception thrown inside `bindSplashSurface`.
        send(ProviderEvent.failed(2, -1, reason));
    }

    @Override
    public void accept(ProviderEvent event) {
        // Events are dropped once disposed or in fallback, because no Core instance will consume
        // them; otherwise they hop to main so `binding` and the buffer are touched on one thread.
        if (event == null || disposed.get() || fallbackActive) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> accept(event));
            return;
        }
        View sourceView = event.sourceView;
        // Any event carrying a source view, not only clicks, updates the view used for later click
        // requests.
        if (sourceView != null) {
            latestClickView = sourceView;
        }
        // A click (kind 4) expands into a clicked event, then kind 26 when a click id resolves,
        // then kind 25 when the adapter returns an interaction id. It stops at the first enqueue
        // refused by the overflow rule.
        if (event.kind == 4) {
            // Maps the source view against the current interaction views, with the bounds 6100 and
            // 6108; a result above zero counts as resolved.
            int clickId = ProviderClickCallbacks.resolve(sourceView,
                    providerInteractionViews, 6100, 6108);
            // The adapter sees the click before anything is enqueued; its returned id decides
            // whether kind 25 follows.
            int interactionId = intentAdapter.onProviderClickObserved(clickId);
            if (!enqueueProviderEvent(ProviderEvent.clicked(event.sourceView, 0))) {
                return;
            }
            if (clickId > 0 && !enqueueProviderEvent(
                    ProviderEvent.simple(26, clickId))) {
                return;
            }
            if (interactionId > 0) {
                enqueueProviderEvent(ProviderEvent.simple(25,
                        interactionId));
            }
            return;
        }
        enqueueProviderEvent(event);
    }

    /**
     * Returns false only on overflow. For example, with 64 events already buffered, the 65th
     * clears all 64, ends binding and sends failure kind 13 with code -2; the drain loop in
     * `bindSplashSurface` then finds an empty buffer.
     */
    private boolean enqueueProviderEvent(ProviderEvent event) {
        if (binding) {
            if (bindingEvents.size() >= MAX_BINDING_EVENTS) {
                bindingEvents.clear();
                binding = false;
                send(ProviderEvent.failed(13,
                        -2,
                        "Splash provider event queue overflow"));
                return false;
            }
            bindingEvents.addLast(event);
            return true;
        }
        send(event);
        return true;
    }

    @Override
    public void onCallback(String action, String payload) {
        // Release is honoured even after dispose, so the provider is still released exactly once.
        if ("onProviderSplashRelease".equals(action)) {
            releaseProvider();
            return;
        }
        if (disposed.get()) {
            return;
        }
        // A positive `trigger` routes through the adapter as a motion request, with a deferred
        // action that runs the session's motion handling on the latest click view. Otherwise it is
        // a plain click request. `source_type` and `interaction_id` default to 0.
        if ("onProviderSplashClickRequest".equals(action)) {
            JSONObject json = json(payload);
            int motionTrigger = json.optInt("trigger", 0);
            if (motionTrigger > 0) {
                int sourceType = json.optInt("source_type", 0);
                int interactionId = json.optInt("interaction_id", 0);
                intentAdapter.onProviderMotionRequest(interactionId, sourceType,
                        () -> session.performSplashMotionAction(
                                latestClickView,
                                motionTrigger,
                                providerInteractionViews.allViews()));
            } else {
                int sourceType = json.optInt("source_type", 0);
                int interactionId = json.optInt("interaction_id", 0);
                intentAdapter.onProviderClickRequest(interactionId, sourceType,
                        latestClickView, providerInteractionViews.allViews());
            }
            return;
        }
        // Never null: a missing or malformed payload yields an empty object, so every field below
        // takes its default.
        JSONObject json = json(payload);
        switch (action) {
            case "onProviderVideoMuteRequest":
                session.setSplashVideoMuted(json.optBoolean("muted", false));
                break;
            case "onProviderVideoResumeRequest":
                intentAdapter.onProviderVideoResumeRequest();
                break;
            case "onProviderVideoPauseRequest":
                // Focus probing is allowed unless the payload explicitly says false.
                intentAdapter.onProviderVideoPauseRequest(json.optBoolean("allow_focus_probe", true));
                break;
            case "onProviderInstalled":
                // Absent fields reach the host as 0 and empty strings through the opt getters.
                hostEvents.onInstalled(json.optLong("app_size"), json.optString("app_name"),
                        json.optString("file_name"));
                break;
            case "onProviderDownloadStart":
                hostEvents.onDownloadStart(json.optLong("app_size"), json.optString("app_name"),
                        json.optString("file_name"));
                break;
            case "onProviderDownloadPause":
                hostEvents.onDownloadPause(json.optLong("app_size"), json.optLong("total_bytes"),
                        json.optLong("current_bytes"), json.optString("app_name"),
                        json.optString("file_name"));
                break;
            case "onProviderDownloadComplete":
                hostEvents.onDownloadComplete(json.optLong("app_size"), json.optLong("total_bytes"),
                        json.optString("app_name"), json.optString("file_name"));
                break;
            case "onProviderDownloadError":
                hostEvents.onDownloadFailure(json.optLong("app_size"), json.optLong("total_bytes"),
                        json.optLong("current_bytes"), json.optString("app_name"),
                        json.optString("file_name"), json.optInt("argument", -1),
                        json.optString("message"));
                break;
            case "onAdShow":
                // Shared with the fallback listener, so the host gets one `onShow` whichever path
                // shows first.
                if (!shown) {
                    shown = true;
                    hostEvents.onShow(firstNonNull(latestClickView, root));
                }
                break;
            case "onSplashRenderSuccess":
                if (!rendered) {
                    rendered = true;
                    // The countdown is 0 when Core omits `countdown_ms`.
                    hostEvents.onSplashBound(root, json.optLong("countdown_ms", 0L));
                }
                break;
            case "onVideoPrepared":
                hostEvents.onVideoPrepared();
                break;
            case "onVideoPlay":
                hostEvents.onVideoStart();
                break;
            case "onVideoPause":
                hostEvents.onVideoPause();
                break;
            case "onVideoResume":
                hostEvents.onVideoResume();
                break;
            case "onVideoComplete":
                hostEvents.onVideoComplete(json.optLong("argument", 0L));
                break;
            case "onAdSkip":
                hostEvents.onSplashSkipped();
                break;
            case "onAdTimeOver":
                // Recorded so that the `onAdClose` which follows does not also report `onClose`.
                timeOver = true;
                hostEvents.onSplashTimeOver();
                break;
            case "onAdClick":
                hostEvents.onClick(firstNonNull(latestClickView, root));
                break;
            case "onAdClose":
                // The finally block tears the presenter down even if the host's close handler
                // throws.
                try {
                    if (!timeOver) {
                        hostEvents.onClose();
                    }
                } finally {
                    dispose();
                }
                break;
            case "onError":
            // Both become a fallback, with Core's message as the reason or the action name when
            // there is none.
            case "onCoreRuntimeFatal":
                startFallback(json.optString("message", action));
                break;
            default:
                break;
        }
    }

    /**
     * Forwards one provider event as JSON to the event export. It is dropped silently when no live
     * instance exists. A negative result falls back; zero or positive is accepted.
     */
    private void send(ProviderEvent event) {
        WasmAdInstance instance = instance();
        if (instance == null || event == null) {
            return;
        }
        instance.module().callInt(FN_EVENT, result -> {
            if (result < 0 && !disposed.get()) {
                startFallback("Core rejected Splash provider event: " + result);
            }
        }, instance.instanceId(), event.toJson());
    }

    private JSONObject loadMeta() throws JSONException {
        // A JSONException here propagates into the catch in `prepareOnRuntime`, which turns it
        // into a fallback.
        return loadFacts.toJson();
    }

    /**
     * Runs on main, at most once per presenter. It reuses the inline host's root when it can be
     * taken over, otherwise creates one, then disposes the Core instance and shows the native
     * splash on that root.
     */
    private void startFallback(String reason) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> startFallback(reason));
            return;
        }
        if (disposed.get() || fallbackActive) {
            return;
        }
        fallbackActive = true;
        if (hostToken > 0) {
            FrameLayout takenOver = InlineAdSurfaceHost.takeOverForFallback(hostToken);
            // A null takeover keeps the root that `present` already attached, if there is one.
            if (takenOver != null) {
                root = takenOver;
            }
            hostToken = -1;
        }
        ensureFallbackRoot();
        // Only the Core instance goes here; the provider session stays unreleased until `dispose`.
        disposeCoreOnly();
        // Without any root the fallback has nowhere to draw, so the ad reports failure and closes.
        if (root == null) {
            failWithoutSurface(reason);
            return;
        }
        fallbackSession = AndroidSplashFallback.show(root, fallbackImageUrl,
                new AndroidSplashFallback.Listener() {
                    @Override
                    public void onShow(long countdownMillis) {
                        if (!rendered) {
                            rendered = true;
                            hostEvents.onSplashBound(root, countdownMillis);
                        }
                        if (!shown) {
                            shown = true;
                            hostEvents.onShow(root);
                        }
                    }

                    @Override
                    public void onFinished(boolean skipped) {
                        // A skip reports skipped and then close. A natural end reports time over
                        // without close, matching the Core path's `onAdTimeOver` handling; both
                        // then dispose.
                        if (skipped) {
                            hostEvents.onSplashSkipped();
                            hostEvents.onClose();
                        } else {
                            timeOver = true;
                            hostEvents.onSplashTimeOver();
                        }
                        dispose();
                    }

                    @Override
                    public void onValidShow() {}
                });
    }

    /**
     * Builds and attaches a root only when none exists yet, which happens when fallback starts
     * before `present` ran. It reports presentation start just as `present` would.
     */
    private void ensureFallbackRoot() {
        if (root != null) {
            return;
        }
        ViewGroup container = containerRef.get();
        if (container == null) {
            return;
        }
        root = session.createSplashRoot(container.getContext());
        if (root == null) {
            return;
        }
        container.removeAllViews();
        container.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Activity activity = activityRef.get();
        if (isUsable(activity)) {
            hostEvents.onPresentationStarted(activity);
        }
    }

    /**
     * Reports a LOAD_FAILED render failure with whatever root exists, which may be null, then
     * closes and disposes; it does nothing once disposed.
     */
    private void failWithoutSurface(String reason) {
        if (disposed.get()) {
            return;
        }
        hostEvents.onRenderFailure(root, ErrorCodeEnum.LOAD_FAILED.getCode(), reason);
        hostEvents.onClose();
        dispose();
    }

    /**
     * Idempotent teardown. It clears the buffer, releases the fallback and the inline host token,
     * disposes the Core instance, releases the provider, then detaches and empties the root.
     */
    public void dispose() {
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        bindingEvents.clear();
        AndroidSplashFallback.Session fallback = fallbackSession;
        fallbackSession = null;
        if (fallback != null) {
            fallback.release();
        }
        if (hostToken > 0) {
            InlineAdSurfaceHost.release(hostToken);
            hostToken = -1;
        }
        disposeCoreOnly();
        releaseProvider();
        // The root is removed from whichever parent holds it, which may be the host's container or
        // a taken-over view.
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        if (root != null) {
            root.removeAllViews();
        }
        root = null;
    }

    private void disposeCoreOnly() {
        // The reference is cleared before disposing, so `instance()` callers on other threads find
        // null instead of a dying instance.
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    private void releaseProvider() {
        // compareAndSet lets only the first caller release, whether Core's callback or `dispose`.
        if (providerReleased.compareAndSet(false, true)) {
            intentAdapter.release();
            session.releaseSplashProvider();
        }
    }

    private WasmAdInstance instance() {
        // A disposed instance counts as absent, so `send` stops without calling into it.
        WasmAdInstance instance = instanceRef.get();
        return instance == null || instance.isDisposed() ? null : instance;
    }

    private static boolean isUsable(Activity activity) {
        // An Activity that is finishing or destroyed is treated the same as a missing one.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity. It returns null for a null view,
     * for a context that is neither an Activity nor a wrapper, or for a wrapper whose base is
     * itself.
     */
    private static Activity resolveActivity(View view) {
        Context current = view == null ? null : view.getContext();
        while (current != null) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            if (current instanceof ContextWrapper) {
                Context next = ((ContextWrapper) current).getBaseContext();
                if (next == current) {
                    return null;
                }
                current = next;
            } else {
                return null;
            }
        }
        return null;
    }

    private static JSONObject json(String payload) {
        try {
            // A null payload parses as an empty object; a parse error also yields an empty object
            // rather than throwing.
            return new JSONObject(payload == null ? "{}" : payload);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String safe(String value) {
        // Null maps to the empty string so later code never handles a null URL.
        return value == null ? "" : value;
    }

    private static View firstNonNull(View first, View second) {
        // Returns the first view when present, otherwise the second, which may itself be null.
        return first != null ? first : second;
    }
}
