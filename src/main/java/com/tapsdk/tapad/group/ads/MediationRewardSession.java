/*
 * Drives a rewarded video candidate. show asks MediationShowAdmissionBridge for a one-time
 * fullscreen claim, records space show, prepares a ProviderExitGuardPresenter with the reward
 * facts, records codebit show, and only then asks the network to play. The network's show, click
 * and close callbacks reach the guard before the listener. A close passes through the guard, which
 * may call deliverClose later; deliverClose lets only the first close through and disposes the
 * guard. Rewards from the network (onRewardVerify) and from the guard (onRewardVerified) both
 * reach the same listener method.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A reward candidate. The network plays the video; the exit guard watches the show and may hold
 * the close back until Core has judged it. Show and close reach the listener once, posted to main.
 */
final class MediationRewardSession extends AdapterAdCandidate<AdapterRewardSession>
        implements ProviderExitGuardPresenter.OrderedHostEvents {
    private final AtomicBoolean shown = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile DirichletRewardVideoAd.RewardAdInteractionListener listener;
    private volatile ProviderExitGuardPresenter exitGuard;

    MediationRewardSession(AdapterRewardSession session) {
        super(session);
    }

    void setInteractionListener(DirichletRewardVideoAd.RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    void show(Activity activity) {
        // The show is refused when the candidate was already claimed or is invalid, or when the
        // Activity is null or not alive. Then nothing is recorded and the network is not asked to
        // show. The 1 tells the bridge this is the reward format.
        if (!MediationShowAdmissionBridge.claimFullscreen(this, 1, activity, isValid())) {
            return;
        }
        effects().spaceShow(this, activity);
        // The guard is prepared before the network's show, so onShow and onClose from the network
        // find it set. A missing request gives an empty reward name and amount 0.
        DirichletAdRequest request = getRequest();
        exitGuard = ProviderExitGuardPresenter.prepare(activity, new ProviderRewardLoadFacts(getRequestId(),
                getTrackId(), request == null ? "" : request.rewardName,
                request == null ? 0 : request.rewardAmount), this);
        effects().codebitShow(this, activity);
        getSession().show(activity);
    }

    @Override
    public void onShow(View view) {
        if (!shown.compareAndSet(false, true)) {
            return;
        }
        // Copied to a local, so onBeforeSessionDestroy nulling the field between the check and the
        // call cannot cause a NullPointerException.
        ProviderExitGuardPresenter guard = exitGuard;
        if (guard != null) {
            guard.onProviderShown();
        }
        // The listener is read inside the posted task, so a listener set after the event but
        // before the task runs still receives it.
        dispatchCallback(() -> {
            DirichletRewardVideoAd.RewardAdInteractionListener listener = this.listener;
            if (listener != null) {
                listener.onAdShow();
            }
        });
    }

    @Override
    public void onClick(View view) {
        ProviderExitGuardPresenter guard = exitGuard;
        if (guard != null) {
            guard.onProviderClicked();
        }
        dispatchCallback(() -> {
            DirichletRewardVideoAd.RewardAdInteractionListener listener = this.listener;
            if (listener != null) {
                listener.onAdClick();
            }
        });
    }

    @Override
    public void onRewardVerify(boolean reward, int amount, String rewardName, int code, String message) {
        dispatchCallback(() -> {
            DirichletRewardVideoAd.RewardAdInteractionListener listener = this.listener;
            if (listener != null) {
                listener.onRewardVerify(reward, amount, rewardName, code, message);
            }
        });
    }

    /** Core's own reward verdict (the exit guard's fallback reward); done frees its queue. */
    @Override
    public void onRewardVerified(boolean success, int amount, String name, int code, String message,
                                 String rewardSource, Runnable done) {
        dispatchCallback(() -> {
            // done runs in finally, so the guard's queue is freed even if the listener throws.
            try {
                DirichletRewardVideoAd.RewardAdInteractionListener listener = this.listener;
                if (listener != null) {
                    listener.onRewardVerify(success, amount, name, code, message);
                }
            } finally {
                done.run();
            }
        });
    }

    /** The network closed its player: the exit guard decides when the close reaches the app. */
    @Override
    public void onClose() {
        // Without a guard (show never prepared one, or the session was destroyed) the close goes
        // straight through. Otherwise the guard gets deliverClose as its continuation.
        ProviderExitGuardPresenter guard = exitGuard;
        if (guard == null) {
            deliverClose();
        } else {
            guard.onProviderClosed(this::deliverClose);
        }
    }

    @Override
    public void onExitGuardClosed() {
        // The guard's own close path uses the same deliverClose, so a close from the network and
        // one from the guard still reach the app only once.
        deliverClose();
    }

    private void deliverClose() {
        // The first close wins; it disposes the guard and posts onAdClose, and later closes return
        // here.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        ProviderExitGuardPresenter guard = exitGuard;
        if (guard != null) {
            guard.dispose();
        }
        dispatchCallback(() -> {
            DirichletRewardVideoAd.RewardAdInteractionListener listener = this.listener;
            if (listener != null) {
                listener.onAdClose();
            }
        });
    }

    @Override
    void onBeforeSessionDestroy() {
        ProviderExitGuardPresenter guard = exitGuard;
        exitGuard = null;
        if (guard != null) {
            guard.dispose();
        }
    }
}
