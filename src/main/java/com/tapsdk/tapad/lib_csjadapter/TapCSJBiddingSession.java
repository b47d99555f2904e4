/*
 * Base for the CSJ feed sessions: it holds the provider ad, the event sink and the released flag,
 * forwards price and win or loss to the ad, and tears down once. After destroy the ad field is
 * null, so every getter and bidding call returns a default or does nothing.
 */
package com.tapsdk.tapad.lib_csjadapter;

import com.bytedance.sdk.openadsdk.TTClientBidding;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the CSJ feed sessions share: the event sink, the released flag, bidding and a one-time destroy.
 */
abstract class TapCSJBiddingSession<T extends TTClientBidding> implements AdapterAdSession {

    T ad;
    /**
     * Starts as NONE, and setEventSink maps null to NONE, so callbacks can call the sink without
     * null checks.
     */
    AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;
    /**
     * Set only by destroy; subclass callbacks read it to drop events that arrive after release.
     */
    final AtomicBoolean released = new AtomicBoolean(false);

    TapCSJBiddingSession(T ad) {
        this.ad = ad;
    }

    /** Runs once on destroy, before the ad is dropped. */
    void onRelease() {
    }

    abstract void destroyAd(T ad);

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public boolean isValid() {
        return ad != null;
    }

    @Override
    public long getPrice() {
        return ad == null ? 0L : Utils.getCSJPrice(ad);
    }

    @Override
    public void sendWin(long winPrice, long claimedSecPrice, String competeType) {
        if (ad != null) {
            // Prices are long here, but the CSJ ad takes doubles.
            ad.win((double) winPrice);
        }
    }

    @Override
    public void sendLoss(long winPrice, String lossType, String reason) {
        if (ad != null) {
            ad.loss((double) winPrice, lossType, reason);
        }
    }

    @Override
    public void destroy() {
        // compareAndSet lets only the first caller through, even across threads, so a second
        // destroy returns at once.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        // onRelease runs before the field is cleared, so a subclass still sees the ad.
        onRelease();
        T toDestroy = ad;
        // Cleared before destroyAd, so calls made from here on see null and return defaults.
        ad = null;
        if (toDestroy != null) {
            destroyAd(toDestroy);
        }
    }
}
