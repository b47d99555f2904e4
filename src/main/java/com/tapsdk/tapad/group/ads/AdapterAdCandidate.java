/*
 * Shared base of the mediation's candidate wrappers around one adapter session. The constructor
 * makes the candidate the session's event sink. The loader then binds the load identity once, the
 * factory links the public ad through setOuterAd, and destroy detaches the sink and destroys the
 * session. The identity fields are volatile, so values set on one thread are seen on others, and
 * the atomic flags let bind and destroy take effect at most once.
 */
package com.tapsdk.tapad.group.ads;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One loaded provider session as the mediation sees it: the load identity the host binds, the
 * public ad wrapping it, and the sink its adapter reports to.
 */
abstract class AdapterAdCandidate<S extends AdapterAdSession> implements DirichletAd, AdapterAdEventSink {
    /**
     * A single handler on the main looper, shared by all candidates, through which
     * dispatchCallback posts listener work.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final S session;
    private final MediationCandidateEffects effects = new MediationCandidateEffects(this);
    private final AtomicBoolean bound = new AtomicBoolean(false);
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Until bind succeeds, these defaults stay in place, so the extra info reports an empty
     * request id and the unknown network type.
     */
    private volatile String requestId = "";
    private volatile String trackId = "";
    private volatile AdNetworkType networkType = AdNetworkType.AD_UNKOWN;
    private volatile boolean doubleWindow;
    private volatile int closePosition;
    private volatile DirichletAdRequest request;
    private volatile int routeKey;
    private volatile long attemptId;
    private volatile int index;
    private volatile long loadDelayMs;
    private volatile Object outerAd;

    AdapterAdCandidate(S session) {
        this.session = session;
        // Adapter events are routed here from construction on, before bind, so events raised right
        // after loading already reach this candidate.
        session.setEventSink(this);
    }

    static void dispatchCallback(Runnable callback) {
        // Posts rather than runs inline, so the callback runs after the current call returns even
        // when the caller is already on the main thread.
        MAIN.post(callback);
    }

    /** Sets the load identity once; false when already bound, destroyed or no longer valid. */
    boolean bind(String requestId, AdNetworkType networkType, boolean doubleWindow, int closePosition,
                 DirichletAdRequest request, String trackId, int routeKey, long attemptId, int index, long delayMs) {
        // The compareAndSet comes last, so a destroyed or invalid candidate never uses up the one
        // bind. A first call on a live session returns true; any later call returns false and
        // leaves the first identity in place.
        if (destroyed.get() || !session.isValid() || !bound.compareAndSet(false, true)) {
            return false;
        }
        this.requestId = requestId;
        this.networkType = networkType;
        this.doubleWindow = doubleWindow;
        this.closePosition = closePosition;
        this.request = request;
        this.trackId = trackId;
        this.routeKey = routeKey;
        this.attemptId = attemptId;
        this.index = index;
        this.loadDelayMs = delayMs;
        return true;
    }

    S getSession() {
        return session;
    }

    MediationCandidateEffects effects() {
        return effects;
    }

    DirichletAdRequest getRequest() {
        return request;
    }

    /** Runs once, before the adapter session is destroyed. */
    void onBeforeSessionDestroy() {
    }

    boolean usesProviderFullscreenSurface() {
        return false;
    }

    public boolean isValid() {
        return !destroyed.get() && session.isValid();
    }

    /** The load identity and the adapter's metadata, as the ad's extra info. */
    public Map<String, Object> getDirichletExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        Map<String, Object> metadata = session.getMetadata();
        if (metadata != null) {
            // Metadata goes in first, so the identity keys written after it win on a name clash;
            // for example, a metadata "price" is replaced by the session's getPrice.
            info.putAll(metadata);
        }
        info.put("request_id", requestId);
        info.put("track_id", trackId);
        info.put("network_type", networkType.getValue());
        info.put("route_key", routeKey);
        info.put("attempt_id", attemptId);
        info.put("index", index);
        info.put("load_delay", loadDelayMs);
        info.put("price", session.getPrice());
        return info;
    }

    @Override
    public String getTrackId() {
        return trackId;
    }

    public String getRequestId() {
        return requestId;
    }

    /** The network's own id for the ad, or the mediation track id when it reports none. */
    public String getAdnTrackId() {
        Map<String, Object> metadata = session.getMetadata();
        Object adnTrackId = metadata == null ? null : metadata.get("adn_track_id");
        // Any metadata value becomes text; for example, an Integer 12345 gives "12345". A missing
        // key or a null value falls back to the track id, which is empty before bind.
        return adnTrackId == null ? trackId : String.valueOf(adnTrackId);
    }

    Object getOuterAd() {
        return outerAd;
    }

    void setOuterAd(Object outerAd) {
        this.outerAd = outerAd;
    }

    AdNetworkType networkType() {
        return networkType;
    }

    boolean doubleWindow() {
        return doubleWindow;
    }

    int nativeSplashClosePosition() {
        return closePosition;
    }

    @Override
    public void destroy() {
        // Only the first call goes on; later or concurrent calls return at once, so the session is
        // destroyed a single time.
        if (!destroyed.compareAndSet(false, true)) {
            return;
        }
        try {
            // The finally ensures the sink is detached and the session destroyed even if the hook
            // throws.
            onBeforeSessionDestroy();
        } finally {
            // Putting the no-op sink in place before destroy stops events the adapter raises while
            // tearing down from reaching this candidate.
            session.setEventSink(AdapterAdEventSink.NONE);
            session.destroy();
        }
    }
}
