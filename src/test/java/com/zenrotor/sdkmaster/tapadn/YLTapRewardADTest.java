/*
 * Drives the reward-ad singleton through an SDK that AdTests starts against a local GameServer.
 * The recorder listener turns every callback into a log line, and each test compares the drained
 * lines with an expected sequence. setUp starts the SDK and calls YLTapAD.initTapAD before any
 * test calls initAdConfig. tearDown destroys the ad instance before it stops the server. The tests
 * cover load, show and preload; the per-orientation caches; and the retries after a failed load.
 */
package com.zenrotor.sdkmaster.tapadn;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zenrotor.gamesdk.listener.OnTapADRewardListener;
import com.zenrotor.sdkmaster.AdTests;
import com.zenrotor.sdkmaster.tapadn.YLTapRewardAD.AdOrientation;
import com.zenrotor.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YLTapRewardADTest {
    /**
     * The two callbacks one successful load produces, in the order the listener gets them, as they
     * look after drain strips their bracketed arguments.
     */
    private static final List<String> LOADED = Arrays.asList("onRewardVideoAdLoad", "onRewardVideoCached");
    private final AdTests t = new AdTests();
    /**
     * Obtained from getInstance when the field is set up, which is why tearDown destroys it after
     * every test.
     */
    private final YLTapRewardAD ads = YLTapRewardAD.getInstance();
    private Activity activity;
    private OnTapADRewardListener listener;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = t.startSdk(activity);
        YLTapAD.initTapAD(activity, 1001L, "game", "media-key", "client-id", "channel");
        // Every call the SDK makes on this listener becomes a line that drain reads back.
        listener = t.recorder(OnTapADRewardListener.class);
    }

    @After
    public void tearDown() {
        ads.destroy();
        server.stop();
    }

    /** Log lines without the ad objects the load callbacks carry. */
    private List<String> drain(long ms) {
        List<String> out = t.drain(ms);
        // The regex drops everything from the first '[', so "onRewardVideoAdLoad[...]" becomes
        // "onRewardVideoAdLoad". Lines with other prefixes, such as onRewardVerify[...], keep
        // their arguments.
        out.replaceAll(e -> e.startsWith("onRewardVideo") ? e.replaceAll("\\[.*", "") : e);
        return out;
    }

    @Test
    public void loadShowRewardAndPreloadNext() throws Exception {
        ads.initAdConfig(activity, 7, "gold", 30, "extra", "u1", AdOrientation.VERTICAL, listener);
        assertEquals(LOADED, drain(0));
        ads.showRewardAD();
        // The reward verify line carries amount 30 and name gold from initAdConfig. A new load and
        // cache follow the close, ready for the next show.
        assertEquals(Arrays.asList("onAdShow", "onRewardVerify[true, 30, gold, 0, ]", "onVideoComplete", "onAdClose",
                "onRewardVideoAdLoad", "onRewardVideoCached"), drain(0));
        // The report reaches the server asynchronously, so this polls until it arrives before
        // comparing.
        AdTests.until(() -> !AdTests.reported(server, "ad_rewarded").isEmpty());
        assertEquals(Arrays.asList("reward:true amount:30 rewardName:gold"), AdTests.reported(server, "ad_rewarded"));
        // The preloaded ad is shown next.
        ads.showRewardAD();
        assertEquals("onAdShow", drain(0).get(0));
    }

    @Test
    public void switchOrientationLoadsOtherCacheOnce() {
        ads.initAdConfig(activity, 7, "gold", 30, "extra", "u1", AdOrientation.VERTICAL, listener);
        drain(0);
        // Horizontal has no cached ad yet, so it loads once. Switching back finds the vertical ad
        // still cached and yields no callbacks.
        ads.switchAdOrientation(AdOrientation.HORIZONTAL);
        assertEquals(LOADED, drain(0));
        ads.switchAdOrientation(AdOrientation.VERTICAL);
        assertEquals(Arrays.asList(), drain(0));
    }

    @Test
    public void failedPreloadRetriesThreeTimesThenShowReportsNoAd() {
        ads.initAdConfig(activity, 7, "gold", 30, "extra", "u1", AdOrientation.VERTICAL, listener);
        drain(0);
        // Later requests use an invalid space id; the cached ad is still shown.
        ads.initAdConfig(activity, 0, "gold", 30, "extra", "u1", AdOrientation.VERTICAL, listener);
        ads.showRewardAD();
        String error = "onLoadAdError[400, invalid space id 0]";
        List<String> events = drain(0);
        assertEquals(error, events.get(events.size() - 1));
        // Each round expects nothing in the first 999 ms and the error in the next 1 ms, so
        // retries come 1000 ms apart. After three retries nothing more arrives within 5000 ms.
        for (int retry = 1; retry <= 3; retry++) {
            assertEquals(Arrays.asList(), drain(999));
            assertEquals(Arrays.asList(error), drain(1));
        }
        assertEquals(Arrays.asList(), drain(5000));
        // No ad left: an error, and a current load (not retried).
        ads.showRewardAD();
        // With no ad cached, the show reports onVideoError and loads at once. That load fails once
        // and is not retried within the window.
        assertEquals(Arrays.asList("onVideoError", error), drain(5000));
    }
}
