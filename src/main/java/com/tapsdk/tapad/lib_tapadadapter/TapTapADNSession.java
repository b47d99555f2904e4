/*
 * Base class of the TapADN sessions. It holds the event sink that the loaders' listeners write to,
 * the metadata naming the network and space, and a destroyed flag that isValid reads. Subclasses
 * hook into destroy through onDestroy, which the check in destroy runs at most once per session.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdSession;

import java.util.HashMap;
import java.util.Map;

/** What every TapADN session shares: its sink, its load identity and destroy-once. */
abstract class TapTapADNSession implements AdapterAdSession {
    /**
     * Filled in the constructor; getMetadata returns this same mutable map.
     */
    private final Map<String, Object> metadata = new HashMap<>();
    /**
     * Starts as NONE and falls back to NONE on null, so listeners call it without a null check. It
     * is volatile so that a sink set on one thread is seen by listener callbacks on another.
     */
    volatile AdapterAdEventSink sink = AdapterAdEventSink.NONE;
    private volatile boolean destroyed;

    TapTapADNSession(String placementId) {
        metadata.put("adn", "TapADN");
        metadata.put("adn_space_id", placementId);
    }

    /** The network's space id from the route's placement; 0 (refused by the network) when not a number. */
    static long spaceId(String placementId) {
        try {
            return Long.parseLong(placementId);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        sink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    @Override
    public boolean isValid() {
        return !destroyed;
    }

    @Override
    public long getPrice() {
        // Always 0: these sessions carry no bid price, and sendWin and sendLoss ignore their
        // arguments.
        return 0L;
    }

    @Override
    public void sendWin(long winPrice, long claimedSecPrice, String competeType) {
    }

    @Override
    public void sendLoss(long winPrice, String lossType, String reason) {
    }

    @Override
    public void destroy() {
        // A second destroy finds the flag set and does nothing, so onDestroy runs once per
        // session.
        if (!destroyed) {
            destroyed = true;
            onDestroy();
        }
    }

    /**
     * Does nothing by default, for sessions with no network object to release.
     */
    void onDestroy() {
    }
}
