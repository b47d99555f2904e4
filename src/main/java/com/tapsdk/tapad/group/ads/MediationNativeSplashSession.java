/*
 * Adapts a provider-neutral native splash ad (AdapterNativeSplashSession) to the mediation splash
 * lifecycle. innerShow records when rendering starts and where the close button sits, reports a
 * fact, and passes the container to ProviderSplashPresenter.show. The inner NativeCoreSession is
 * the provider-facing session and this object is the host-event listener. The presenter calls back
 * through NativeCoreSession to create the root, bind views, run motion actions and release the
 * provider. Host events report numbered candidate facts and then forward to the base class. The
 * volatile activity, creative view, presenter and click-trigger fields are written from both
 * paths, and onBeforeSessionDestroy clears them once.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderMotionAction;
import com.tapsdk.tapad.internal.selfrender.ProviderSplashPresenter;
import com.tapsdk.tapad.internal.selfrender.ProviderSplashSession;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements HostEvents so the presenter can report binding, presentation start, timeout and skip
 * back to this session.
 */
final class MediationNativeSplashSession extends MediationSplashSession
        implements ProviderSplashSession.HostEvents {

    @NonNull
    private final AdapterNativeSplashSession nativeSession;
    /**
     * Set on each bind, passed to click effects, and cleared on destroy.
     */
    private volatile Activity activity;
    private volatile ProviderSplashPresenter presenter;
    /**
     * The most recent view from bind, provider show or provider click. It is the fallback target
     * for motion actions and for click tracking.
     */
    private volatile View latestCreativeView;
    /**
     * Holds the media event kind of a motion action in progress so onClick can tag the click with
     * it. It is reset to 0 when the action is not performed and consumed by onClick.
     */
    private volatile int pendingClickTrigger;
    /**
     * Created on the first bind only; later binds refresh the interaction views instead.
     */
    private AdapterNativeSplashBinding nativeSplashBinding;
    private long presentationCountdownMillis;
    /**
     * Countdown end on the uptime clock. It stays 0 until onSplashBound, which
     * getLeftMillisForTracking treats as nothing remaining.
     */
    private long countdownEndUptimeMillis;
    /**
     * Wall-clock time set in innerShow; render success and render failure both measure their
     * duration from it.
     */
    private long renderStartMillis;
    private long renderDurationMillis;
    private long showStartMillis;
    /**
     * Flipped once by onBeforeSessionDestroy; it also makes canRelayProviderEvent return false.
     */
    private final AtomicBoolean baseDestroyed = new AtomicBoolean(false);
    private final NativeCoreSession coreSession = new NativeCoreSession();
    /**
     * Defaults to bottom-right until innerShow reads the real position.
     */
    private int presentationClosePosition = CLOSE_BOTTOM_RIGHT;

    public MediationNativeSplashSession(@NonNull AdapterNativeSplashSession nativeSession) {
        super(nativeSession);
        this.nativeSession = nativeSession;
        // Routes events from the native session through the relay, so they stop once the session
        // is destroyed or the provider is released.
        this.nativeSession.setEventSink(coreSession);
    }

    /**
     * Close-position codes. getAdLogoLayoutParams handles 1 and 2 explicitly and gives every other
     * value bottom-right gravity.
     */
    private static final int CLOSE_TOP_RIGHT = 1;
    private static final int CLOSE_BOTTOM_LEFT = 2;
    private static final int CLOSE_BOTTOM_RIGHT = 3;
    /**
     * In this image mode, attachProviderMediaViewIfNeeded places the provider's media view inside
     * the creative view.
     */
    private static final int IMAGE_MODE_VIDEO = 2;

    /**
     * Keys written into telemetry and fact maps by addTelemetryFacts and addCoreTriggerFact.
     */
    private static final String RAW_NATIVE_SPLASH = "__d_native_splash";
    private static final String RAW_COUNTDOWN_MS = "__d_splash_countdown_ms";
    private static final String RAW_REMAINING_MS = "__d_splash_remaining_ms";
    private static final String RAW_RENDER_DURATION_MS = "__d_splash_render_duration_ms";
    private static final String RAW_VIEW_DURATION_MS = "__d_splash_view_duration_ms";
    private static final String RAW_VIEW_TAG = "__d_splash_view_tag";
    private static final String RAW_VIEW_ORIENTATION = "__d_splash_view_orientation";
    private static final String RAW_CLOSE_POSITION = "__d_splash_close_position";
    private static final String RAW_CORE_TRIGGER = "__d_splash_core_trigger";

    @NonNull
    private FrameLayout createSplashRoot(@NonNull Context context) {
        // bindSplash rejects any root that is not this container type, so roots must come from
        // here.
        return new DirichletAdNativeContainer(context);
    }

    private void bindSplash(
            @NonNull Activity activity,
            @NonNull FrameLayout root,
            @NonNull View creativeView,
            @NonNull List<View> providerClickViews,
            @NonNull ProviderAttributionSlots attributionSlots) {
        // In the list form, the provider's click views serve as both click and creative views, and
        // there are no direct-download views.
        bindSplash(
                activity,
                root,
                creativeView,
                new ProviderInteractionViews(providerClickViews, providerClickViews, null),
                attributionSlots);
    }

    private void bindSplash(
            @NonNull Activity activity,
            @NonNull FrameLayout root,
            @NonNull View creativeView,
            @Nullable ProviderInteractionViews interactionViews,
            @NonNull ProviderAttributionSlots attributionSlots) {
        // Fails fast before any state changes if the root was not created by createSplashRoot.
        if (!(root instanceof DirichletAdNativeContainer)) {
            throw new IllegalArgumentException("Splash provider root type mismatch");
        }
        this.activity = activity;
        this.latestCreativeView = creativeView;
        // Runs after activity and creative view are stored. In video mode it can throw, leaving
        // those fields set but no binding made.
        attachProviderMediaViewIfNeeded(activity, creativeView);
        // A null argument becomes an empty set whose lists are all null.
        if (interactionViews == null) {
            interactionViews = new ProviderInteractionViews(null, null, null);
        }
        // The first bind builds the binding with the logo layout and hands it to the native
        // session. Later binds keep that binding and only swap the views.
        if (this.nativeSplashBinding == null) {
            AdapterNativeSplashBinding binding = AdapterNativeSplashBinding.withDynamicAttributionSlots(
                    (DirichletAdNativeContainer) root,
                    interactionViews.getClickViews(),
                    interactionViews.getCreativeViews(),
                    getAdLogoLayoutParams(activity),
                    attributionSlots);
            this.nativeSplashBinding = binding;
            nativeSession.bind(activity, binding);
        } else {
            boolean updated = nativeSession.updateSplashInteractionViews(
                    interactionViews.getClickViews(),
                    interactionViews.getCreativeViews(),
                    interactionViews.getDirectDownloadViews());
            // A refresh the native session cannot apply is raised as an error rather than ignored.
            if (!updated) {
                throw new IllegalStateException("Splash provider cannot refresh interaction Views");
            }
        }
    }

    private void attachProviderMediaViewIfNeeded(
            @NonNull Activity activity,
            @NonNull View creativeView) {
        // Only video mode needs the provider media view; other modes leave the creative view as it
        // is.
        if (getImageMode() != IMAGE_MODE_VIDEO) {
            return;
        }
        // The creative view acts as the media slot, so it must be able to hold children.
        if (!(creativeView instanceof ViewGroup)) {
            throw new IllegalStateException("Splash provider media slot is unavailable");
        }
        View mediaView = getInternalAdView(activity);
        // The view-acquired effect fires before the null check; notifyNativeSplashGetView ignores
        // null itself.
        notifyNativeSplashGetView(mediaView);
        if (mediaView == null) {
            throw new IllegalStateException("Splash provider media view is unavailable");
        }
        // A view can have only one parent, so the media view is detached from any earlier host
        // before addView; otherwise addView would throw.
        ViewParent parent = mediaView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mediaView);
        }
        ViewGroup mediaSlot = (ViewGroup) creativeView;
        // Clears the slot so the media view is its only child and fills it.
        mediaSlot.removeAllViews();
        mediaSlot.addView(
                mediaView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @NonNull
    private ProviderSplashSession.LoadFacts buildSplashLoadFacts() {
        // Request id, track id and decision tags let the presenter identify the load.
        return new ProviderSplashSession.LoadFacts(getRequestId(), getTrackId(), getDecisionTags());
    }

    @NonNull
    private List<String> getDecisionTags() {
        List<String> decisionTags = nativeSession.getDecisionTags();
        // A null tag list from the native session becomes an empty list.
        return decisionTags == null ? Collections.<String>emptyList() : decisionTags;
    }

    @NonNull
    private byte[] normalizedSplashCreative() {
        // The creative is keyed by track id, falling back to request id, then to an empty string.
        return MediationRuntimeCoreBridge.normalizeProviderCreative(
                "splash",
                firstNonEmpty(getTrackId(), getRequestId()),
                nativeSession,
                getExpirationTimestamp());
    }

    @Nullable
    private View getInternalAdView(@NonNull Context context) {
        return nativeSession.getMediaView(context);
    }

    private void notifyNativeSplashGetView(@Nullable View view) {
        if (view == null) {
            return;
        }
        effects().codebitGetView(this, view);
    }

    private boolean performSplashMotionAction(
            @Nullable View triggerView,
            int mediaEventKind,
            @NonNull List<View> clickableViews) {
        // Set before the shake so a click raised by the action is tagged with this kind when
        // onClick reads it.
        pendingClickTrigger = mediaEventKind;
        // Without an explicit trigger view, the last known creative view is the target.
        View target = triggerView != null ? triggerView : latestCreativeView;
        boolean performed = ProviderMotionAction.performShake(mediaEventKind, target, clickableViews);
        if (!performed) {
            pendingClickTrigger = 0;
        }
        return performed;
    }

    @NonNull
    private FrameLayout.LayoutParams getAdLogoLayoutParams(@NonNull Context context) {
        // The ad logo is 34 by 16 dp and placed by close position. Top-right gets top-right
        // gravity with 52 dp top and 87 dp right margins. Bottom-left gets 87 dp left and 27 dp
        // bottom margins. Code 3 gets 87 dp right and 27 dp bottom. Any other code gets
        // bottom-right gravity but only the 27 dp bottom margin.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                AdapterViewSupport.dpToPx(context, 34.0F),
                AdapterViewSupport.dpToPx(context, 16.0F));
        int closePosition = getNativeSplashClosePosition();
        layoutParams.gravity = closePosition == CLOSE_TOP_RIGHT
                ? Gravity.TOP | Gravity.RIGHT
                : closePosition == CLOSE_BOTTOM_LEFT
                ? Gravity.BOTTOM | Gravity.LEFT
                : Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.setMargins(
                AdapterViewSupport.dpToPx(context, closePosition == CLOSE_BOTTOM_LEFT ? 87.0F : 0.0F),
                AdapterViewSupport.dpToPx(context, closePosition == CLOSE_TOP_RIGHT ? 52.0F : 0.0F),
                AdapterViewSupport.dpToPx(
                        context,
                        closePosition == CLOSE_TOP_RIGHT || closePosition == CLOSE_BOTTOM_RIGHT ? 87.0F : 0.0F),
                AdapterViewSupport.dpToPx(context, closePosition == CLOSE_TOP_RIGHT ? 0.0F : 27.0F));
        return layoutParams;
    }

    private int getNativeSplashClosePosition() {
        return presentationClosePosition;
    }

    /**
     * Does nothing on a null map. A null view still yields orientation, timings and interaction
     * values, but no view measurements.
     */
    public void addTelemetryFacts(@Nullable Map<String, Object> out, @Nullable View view) {
        if (out == null) {
            return;
        }
        out.put(RAW_NATIVE_SPLASH, true);
        Object tag = view == null ? null : view.getTag();
        // Only a String tag is copied; any other or missing tag is recorded as an empty string.
        out.put(RAW_VIEW_TAG, tag instanceof String ? tag : "");
        out.put(RAW_VIEW_ORIENTATION, viewOrientation(view));
        out.put(RAW_CLOSE_POSITION, getNativeSplashClosePosition());
        // Remaining countdown, render time and time on screen are read at call time, so each fact
        // reflects the moment it is built.
        out.put(RAW_REMAINING_MS, getLeftMillisForTracking());
        out.put(RAW_RENDER_DURATION_MS, getRenderDurationForTracking());
        out.put(RAW_VIEW_DURATION_MS, getViewDurationForTracking());
        out.put("interaction_type", safeInteractionType());
        out.put("image_mode", safeImageMode());
        putViewMeasurements(out, "native_splash_view", view);
    }

    /**
     * Only a positive trigger is recorded; 0 means no motion action was pending.
     */
    public void addCoreTriggerFact(@Nullable Map<String, Object> out, int clickTrigger) {
        if (out != null && clickTrigger > 0) {
            out.put(RAW_CORE_TRIGGER, clickTrigger);
        }
    }

    @NonNull
    private Map<String, Object> nativeSplashEventFacts(@Nullable View view) {
        // Every splash fact starts from the shared status facts with code 0, an empty message and
        // no error object.
        return MediationCandidateEffects.statusFacts(this, 0, "", null, view);
    }

    private static void putViewMeasurements(
            @Nullable Map<String, Object> out,
            @NonNull String prefix,
            @Nullable View view) {
        // Without a map or view there is nothing to measure.
        if (out == null || view == null) {
            return;
        }
        // Records both laid-out and measured sizes under the given prefix, e.g. container_width
        // and container_measured_width.
        out.put(prefix + "_width", view.getWidth());
        out.put(prefix + "_height", view.getHeight());
        out.put(prefix + "_measured_width", view.getMeasuredWidth());
        out.put(prefix + "_measured_height", view.getMeasuredHeight());
    }

    /**
     * Returns -1 if the native session throws, so collecting telemetry never fails on this value.
     */
    private int safeInteractionType() {
        try {
            return getInteractionType();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private int safeImageMode() {
        try {
            return getImageMode();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static int viewOrientation(@Nullable View view) {
        // Without a view or its resources, the orientation is reported as undefined.
        if (view == null || view.getResources() == null) {
            return Configuration.ORIENTATION_UNDEFINED;
        }
        return view.getResources().getConfiguration().orientation;
    }

    public long getRenderDurationForTracking() {
        // Clamped so it is never negative; it stays 0 until a render succeeds or fails.
        return Math.max(0L, renderDurationMillis);
    }

    public long getViewDurationForTracking() {
        // Stays 0 until onShow records a start time. After that it is wall-clock time since the
        // show.
        if (showStartMillis <= 0L) {
            return 0L;
        }
        return Math.max(0L, System.currentTimeMillis() - showStartMillis);
    }

    @Override
    public void onBeforeSessionDestroy() {
        // Only the first call proceeds. The flag also stops relaying provider events from then on.
        if (!baseDestroyed.compareAndSet(false, true)) {
            return;
        }
        coreSession.clearProviderEventSink();
        latestCreativeView = null;
        activity = null;
        // The presenter field is cleared before dispose runs, so a second caller cannot reach the
        // same presenter.
        ProviderSplashPresenter currentPresenter = presenter;
        presenter = null;
        if (currentPresenter != null) {
            currentPresenter.dispose();
        }
    }

    /**
     * Called through NativeCoreSession.releaseSplashProvider. The binding is released before the
     * native session is destroyed.
     */
    private void releaseSplashProvider() {
        if (nativeSplashBinding != null) {
            nativeSplashBinding.release();
            nativeSplashBinding = null;
        }
        nativeSession.destroy();
    }

    @Override
    public void onSplashBound(@Nullable View splashView, long countdownMillis) {
        // A negative countdown becomes 0. For example, 5000 ms bound at uptime 1000 ends at 6000,
        // so a read at 2500 reports 3500 ms left.
        presentationCountdownMillis = Math.max(0L, countdownMillis);
        // Render time runs from innerShow to binding.
        renderDurationMillis = Math.max(0L, System.currentTimeMillis() - renderStartMillis);
        countdownEndUptimeMillis = SystemClock.uptimeMillis() + presentationCountdownMillis;
        // Fact 38 is reported, then fact 35 with the countdown, then base render success with the
        // view's size, or 0 by 0 when the view is null.
        effects().reportCandidateFact(38, nativeSplashEventFacts(null));
        Map<String, Object> payload = nativeSplashEventFacts(null);
        payload.put(RAW_COUNTDOWN_MS, presentationCountdownMillis);
        effects().reportCandidateFact(35, payload);
        super.onRenderSuccess(splashView, splashView == null ? 0.0F : splashView.getWidth(),
                splashView == null ? 0.0F : splashView.getHeight());
    }

    @Override
    public void onPresentationStarted(@NonNull Activity activity) {
        effects().codebitShow(this, activity);
    }

    public int getInteractionType() {
        return nativeSession.getInteractionType();
    }

    public int getImageMode() {
        return nativeSession.getImageMode();
    }

    public long getLeftMillisForTracking() {
        // Returns 0 before binding (end still 0) and once the countdown has passed, never a
        // negative value.
        long endUptimeMillis = countdownEndUptimeMillis;
        if (endUptimeMillis <= 0L) {
            return 0L;
        }
        return Math.max(0L, endUptimeMillis - SystemClock.uptimeMillis());
    }

    @Nullable
    public View latestCreativeView() {
        return latestCreativeView;
    }

    @Override
    public void onShow(View view) {
        // Starts the clock for getViewDurationForTracking before the base show handling.
        showStartMillis = System.currentTimeMillis();
        super.onShow(view);
    }

    @Override
    public void onRenderFailure(@Nullable View view, int errorCode, @NonNull String message) {
        // A failed render still records its duration, so render-time telemetry exists on both
        // outcomes.
        renderDurationMillis = Math.max(0L, System.currentTimeMillis() - renderStartMillis);
        super.onRenderFailure(view, errorCode, message);
    }

    @Override
    public void onClick(@Nullable View host) {
        // A null host falls back to the last known creative view.
        View clickedView = resolveClickTrackingView(host);
        // The trigger is read and cleared together, so only the first click after a motion action
        // carries it.
        int trigger = pendingClickTrigger;
        pendingClickTrigger = 0;
        // The click effect and the base click handler both receive the resolved view, not the raw
        // host.
        effects().selfNativeClick(this, activity, clickedView, trigger);
        super.onClick(clickedView);
    }

    @Nullable
    private View resolveClickTrackingView(@Nullable View host) {
        if (host != null) {
            return host;
        }
        return latestCreativeView;
    }

    @Override
    public void onSplashTimeOver() {
        // The timeout fact is reported before the base timeout handling.
        effects().reportCandidateFact(34, nativeSplashEventFacts(null));
        super.onTimeOver();
    }

    @Override
    public void onSplashSkipped() {
        // The skip fact is reported before the base skip handling.
        effects().reportCandidateFact(37, nativeSplashEventFacts(null));
        super.onSkip();
    }

    /**
     * Provider-facing session that relays provider events and delegates the splash calls to the
     * outer session's private methods.
     */
    public final class NativeCoreSession extends NativeProviderEventRelay implements ProviderSplashSession {

        private NativeCoreSession() {}

        @Override
        public boolean canRelayProviderEvent() {
            // Event relay stops permanently once the outer session has begun destroying.
            return !baseDestroyed.get();
        }

        @Override
        public FrameLayout createSplashRoot(Context context) {
            return MediationNativeSplashSession.this.createSplashRoot(context);
        }

        @Override
        public void bindSplash(
                Activity activity,
                FrameLayout root,
                View creativeView,
                List<View> providerClickViews,
                ProviderAttributionSlots attributionSlots,
                ProviderEventSink eventSink) {
            // The provider's event sink is bound before the view binding, so it stays bound even
            // if binding throws.
            bindProviderEventSink(eventSink);
            MediationNativeSplashSession.this.bindSplash(
                    activity,
                    root,
                    creativeView,
                    providerClickViews,
                    attributionSlots);
        }

        @Override
        public void bindSplash(
                Activity activity,
                FrameLayout root,
                View creativeView,
                ProviderInteractionViews interactionViews,
                ProviderAttributionSlots attributionSlots,
                ProviderEventSink eventSink) {
            bindProviderEventSink(eventSink);
            MediationNativeSplashSession.this.bindSplash(
                    activity,
                    root,
                    creativeView,
                    interactionViews,
                    attributionSlots);
        }

        @Override
        public boolean updateSplashInteractionViews(
                List<View> clickViews,
                List<View> creativeViews,
                List<View> directDownloadViews) {
            // Unlike the outer bindSplash, this refresh returns the native session's result to the
            // caller instead of throwing on false.
            return nativeSession.updateSplashInteractionViews(
                    clickViews,
                    creativeViews,
                    directDownloadViews);
        }

        @Override
        public byte[] normalizedSplashCreative() {
            return MediationNativeSplashSession.this.normalizedSplashCreative();
        }

        @Override
        public boolean performSplashMotionAction(
                View triggerView,
                int mediaEventKind,
                List<View> clickableViews) {
            return MediationNativeSplashSession.this.performSplashMotionAction(
                    triggerView,
                    mediaEventKind,
                    clickableViews);
        }

        @Override
        public void onProviderViewAcquired(View view) {
            MediationNativeSplashSession.this.notifyNativeSplashGetView(view);
        }

        @Override
        public void onProviderShown(View view) {
            // Provider show and click both update the view used as the click and motion fallback.
            latestCreativeView = view;
        }

        @Override
        public void onProviderClicked(View hostView) {
            latestCreativeView = hostView;
        }

        @Override
        public void setSplashVideoMuted(boolean muted) {
            // The mute request is dropped when the native session cannot control video muting.
            if (nativeSession.supportsVideoMuteControl()) {
                nativeSession.setVideoMuted(muted);
            }
        }

        @Override
        public void releaseSplashProvider() {
            // Both event paths are detached before the provider is destroyed, so no events arrive
            // during or after release.
            clearProviderEventSink();
            nativeSession.setEventSink(null);
            MediationNativeSplashSession.this.releaseSplashProvider();
        }
    }

    @NonNull
    private String splashFallbackImageUrl() {
        // Returns the first non-empty image URL, skipping null images and null or empty URLs. It
        // returns an empty string when there is none.
        List<AdapterNativeImage> images = nativeSession.getImages();
        if (images != null) {
            for (AdapterNativeImage image : images) {
                if (image == null) {
                    continue;
                }
                String url = image.getUrl();
                if (url != null && !url.isEmpty()) {
                    return url;
                }
            }
        }
        return "";
    }

    @Override
    public final void innerShow(ViewGroup container) {
        // Render timing starts here, before the presenter begins its work.
        this.renderStartMillis = System.currentTimeMillis();
        // The close position is fixed at show time, so logo layout and telemetry read the same
        // value.
        presentationClosePosition = nativeSplashClosePosition();
        // Fact 36 carries both the splash facts and the container's size before the presenter
        // runs.
        Map<String, Object> payload = nativeSplashEventFacts(container);
        putViewMeasurements(payload, "container", container);
        effects().reportCandidateFact(36, payload);
        // The presenter is kept so onBeforeSessionDestroy can dispose it.
        presenter = ProviderSplashPresenter.show(
                container,
                coreSession,
                this,
                buildSplashLoadFacts(),
                splashFallbackImageUrl());
    }

    /**
     * Maps null to an empty string.
     */
    private static String safe(@Nullable String value) {
        return value == null ? "" : value;
    }

    @NonNull
    private static String firstNonEmpty(@Nullable String... values) {
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
        }
        return "";
    }

}
