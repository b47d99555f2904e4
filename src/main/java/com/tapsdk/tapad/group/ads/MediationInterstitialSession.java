/*
 * Wraps one adapter interstitial session and presents it through one of two paths: a hosted path,
 * where the adapter shows itself, or a native path, where a ProviderInterstitialPresenter renders
 * it through the inner NativeCoreSession. The constructor picks the path, and on the native path
 * it routes adapter events into that inner relay. show() must first pass the fullscreen admission
 * bridge and then starts exactly one path. Show, click and close reach the interaction listener at
 * most once each. Teardown runs in two places: onBeforeSessionDestroy disposes the presenter and
 * clears the relay's sink, and releaseInterstitialProvider releases the surface binding and
 * destroys the native adapter session.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAdSession;
import com.tapsdk.tapad.group.adapter.AdapterHostedInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeFullscreenBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeInterstitialSession;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderInterstitialPresenter;
import com.tapsdk.tapad.internal.selfrender.ProviderInterstitialSession;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class MediationInterstitialSession extends AdapterAdCandidate<AdapterInterstitialSession> implements ProviderInterstitialSession.HostEvents {

    /**
     * Exactly one of hostedSession and nativeSession is non-null; the constructor enforces this,
     * and the choice of path in show() depends on it.
     */
    private final AdapterHostedInterstitialSession hostedSession;
    private final AdapterNativeInterstitialSession nativeSession;
    private final NativeCoreSession coreSession = new NativeCoreSession();
    /**
     * Each flag lets its callback through once, even if the adapter reports the event repeatedly
     * or from several threads.
     */
    private final AtomicBoolean didNotifyShow = new AtomicBoolean(false);
    private final AtomicBoolean didNotifyClick = new AtomicBoolean(false);
    private final AtomicBoolean didNotifyClose = new AtomicBoolean(false);
    private DirichletInterstitialAd.InterstitialAdInteractionListener interactionListener;
    /**
     * Set only on the native path in show(), and cleared in onBeforeSessionDestroy.
     */
    private ProviderInterstitialPresenter providerPresenter;

    public MediationInterstitialSession(AdapterInterstitialSession session) {
        super(session);
        hostedSession = session instanceof AdapterHostedInterstitialSession
                ? (AdapterHostedInterstitialSession) session
                : null;
        nativeSession = session instanceof AdapterNativeInterstitialSession
                ? (AdapterNativeInterstitialSession) session
                : null;
        // Throws when both casts succeed, for example a session implementing both interfaces, or
        // when neither succeeds.
        if (hostedSession != null == (nativeSession != null)) {
            throw new IllegalArgumentException(
                    "Interstitial session must expose exactly one presentation capability");
        }
        // Only native sessions send their events into coreSession, which relays them to the sink
        // the presenter later binds.
        if (nativeSession != null)
            session.setEventSink(coreSession);
    }

    /**
     * Every NativeCoreSession call that needs the native adapter goes through here, so on a hosted
     * session those calls throw instead of failing on null.
     */
    private AdapterNativeInterstitialSession requireNativeSession() {
        AdapterNativeInterstitialSession session = nativeSession;
        if (session == null)
            throw new IllegalStateException("Interstitial session is not Core-hosted");
        return session;
    }

    @Override
    public void onBeforeSessionDestroy() {
        // The field is read and nulled before dispose(), so a second destroy call finds null and
        // does not dispose the presenter twice.
        ProviderInterstitialPresenter presenter = providerPresenter;
        providerPresenter = null;
        if (presenter != null)
            presenter.dispose();
        coreSession.clearProviderEventSink();
    }

    @Override
    public void onClick(View view) {
        // The first click wins the compareAndSet; later clicks skip both the base handling and the
        // listener.
        if (didNotifyClick.compareAndSet(false, true)) {
            super.onClick(view);
            DirichletInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
            if (listener != null) {
                AdapterAdCandidate.dispatchCallback(listener::onAdClick);
            }
        }
    }

    @Override
    public void onClose() {
        if (didNotifyClose.compareAndSet(false, true)) {
            super.onClose();
            DirichletInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
            if (listener != null) {
                AdapterAdCandidate.dispatchCallback(listener::onAdClose);
            }
        }
    }

    @Override
    public void onPresentationStarted(Activity activity) {
        // On the native path this hook carries the same effect that show() calls directly on the
        // hosted path.
        effects().codebitShow(this, activity);
    }

    @Override
    public void onShow(View view) {
        if (didNotifyShow.compareAndSet(false, true)) {
            super.onShow(view);
            DirichletInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
            if (listener != null) {
                AdapterAdCandidate.dispatchCallback(listener::onAdShow);
            }
        }
    }

    public void setInteractionListener(DirichletInterstitialAd.InterstitialAdInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    public void show(Activity activity) {
        // If admission is refused, show() returns without recording any effect or presenting
        // anything.
        if (!MediationShowAdmissionBridge.claimFullscreen(this, 2, activity, isValid()))
            return;
        // Recorded for both paths, before presentation starts.
        effects().spaceShow(this, activity);
        if (nativeSession != null) {
            providerPresenter = ProviderInterstitialPresenter.show(activity, coreSession, this);
        } else if (hostedSession != null) {
            effects().codebitShow(this, activity);
            hostedSession.show(activity);
        } else {
            onRenderFailure(null, -1,
                    "Interstitial session has no presentation capability");
        }
    }

    @Override
    public boolean usesProviderFullscreenSurface() {
        return hostedSession != null;
    }

    /**
     * Tries four sources in order: a String "track_id" in the extra info, then getTrackId(), then
     * getRequestId(), and finally an identity-based name; an identity hash of 0x1b6d3586 gives
     * "interstitial-1b6d3586".
     */
    private String resolveCreativeId() {
        Object explicit = getDirichletExtraInfo().get("track_id");
        // A non-String or missing value counts as empty, so the fallbacks are used.
        String value = explicit instanceof String ? (String) explicit : "";
        if (value.isEmpty()) {
            value = safe(getTrackId());
        }
        if (value.isEmpty()) {
            value = safe(getRequestId());
        }
        return value.isEmpty()
                ? "interstitial-" + Integer.toHexString(System.identityHashCode(this))
                : value;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * An inner, non-static class, so it reads the outer nativeSession; its private constructor
     * means only the outer field creates it.
     */
    public final class NativeCoreSession extends NativeProviderEventRelay implements ProviderInterstitialSession {
        /**
         * The binding currently attached to the adapter; it is replaced on each bind and released
         * on replacement or on release.
         */
        private AdapterNativeFullscreenBinding surfaceBinding;

        private NativeCoreSession() {
        }

        @Override
        public FrameLayout createInterstitialRoot(Activity activity) {
            return requireNativeSession().createActivityRoot(activity);
        }

        @Override
        public void bindInterstitial(Activity activity,
                                     FrameLayout activityRoot,
                                     ViewGroup presentationRoot,
                                     ProviderInteractionViews interactionViews,
                                     ProviderAttributionSlots attributionSlots,
                                     ProviderEventSink eventSink) {
            // The sink is bound before the adapter's bind call.
            bindProviderEventSink(eventSink);
            // The previous binding is released first, so repeated binds keep only one binding
            // live.
            AdapterNativeFullscreenBinding binding = surfaceBinding;
            if (binding != null)
                binding.release();
            // A null argument becomes empty view groups, so the getters below never run on null.
            ProviderInteractionViews reviewedInteractionViews = interactionViews == null
                    ? new ProviderInteractionViews(null, null, null)
                    : interactionViews;
            surfaceBinding = AdapterNativeFullscreenBinding.withDynamicAttributionSlots(
                    activityRoot,
                    presentationRoot,
                    reviewedInteractionViews.getClickViews(),
                    reviewedInteractionViews.getCreativeViews(),
                    reviewedInteractionViews.getDirectDownloadViews(),
                    attributionSlots);
            requireNativeSession().bind(activity, surfaceBinding);
        }

        /**
         * This overload takes one flat list of interaction views instead of separate click,
         * creative and direct-download groups.
         */
        @Override
        public void bindInterstitial(Activity activity,
                                     FrameLayout activityRoot,
                                     ViewGroup presentationRoot,
                                     List<View> interactionViews,
                                     ProviderAttributionSlots attributionSlots,
                                     ProviderEventSink eventSink) {
            bindProviderEventSink(eventSink);
            AdapterNativeFullscreenBinding binding = surfaceBinding;
            if (binding != null)
                binding.release();
            surfaceBinding = AdapterNativeFullscreenBinding.withDynamicAttributionSlots(
                    activityRoot,
                    presentationRoot,
                    interactionViews,
                    attributionSlots);
            requireNativeSession().bind(activity, surfaceBinding);
        }

        @Override
        public boolean updateInterstitialCreativeViews(List<View> creativeViews) {
            return requireNativeSession().updateFullscreenCreativeViews(creativeViews);
        }

        @Override
        public boolean updateInterstitialInteractionViews(List<View> clickViews,
                                                          List<View> creativeViews,
                                                          List<View> directDownloadViews) {
            return requireNativeSession().updateFullscreenInteractionViews(
                    clickViews, creativeViews, directDownloadViews);
        }

        @Override
        public void setInterstitialVideoMuted(boolean muted) {
            AdapterNativeInterstitialSession session = requireNativeSession();
            // When the adapter has no mute control, the request is silently ignored.
            if (session.supportsVideoMuteControl()) {
                session.setVideoMuted(muted);
            }
        }

        @Override
        public byte[] normalizedInterstitialCreative() {
            return MediationRuntimeCoreBridge.normalizeProviderCreative(
                    "interstitial",
                    resolveCreativeId(),
                    requireNativeSession(),
                    0L);
        }

        @Override
        public LoadFacts interstitialLoadFacts() {
            return new LoadFacts(getRequestId(), getTrackId());
        }

        @Override
        public void releaseInterstitialProvider() {
            // The sink is cleared before the binding and session are torn down, so the provider
            // gets no events from teardown.
            clearProviderEventSink();
            AdapterNativeFullscreenBinding binding = surfaceBinding;
            if (binding != null) {
                binding.release();
                surfaceBinding = null;
            }
            AdapterAdSession session = nativeSession;
            if (session != null) {
                // The sink is detached before destroy(), so the adapter cannot call back into this
                // relay during or after destruction.
                session.setEventSink(null);
                session.destroy();
            }
        }
    }
}
