/*
 * Drives the GroMoreADManager singleton against TTAdSdk under Robolectric, with AdTests as
 * recorder and clock. recorder builds listener proxies whose calls are kept as method names with
 * arguments, and drain(ms) advances time by ms and returns the calls recorded since the last
 * drain. Each test starts the game SDK through startSdk, which returns the server, then starts
 * TTAdSdk; an empty app id leaves it unstarted, so every load fails with 40000. tearDown turns
 * auto-load off and destroys the manager, because the singleton would otherwise carry both into
 * the next test.
 */
package com.zenrotor.sdkmaster.gromore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.zenrotor.gamesdk.listener.OnGMAdLoadRewardListener;
import com.zenrotor.gamesdk.listener.OnGMAdRewardListener;
import com.zenrotor.gamesdk.listener.OnGMAdShowErrorListener;
import com.zenrotor.sdkmaster.AdTests;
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
public class GroMoreADManagerTest {
    /**
     * The only way these tests see callbacks: every listener passed to the manager comes from
     * t.recorder.
     */
    private final AdTests t = new AdTests();
    private final GroMoreADManager ads = GroMoreADManager.getInstance();
    private Activity activity;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = t.startSdk(activity);
    }

    /** The game starts the ad SDK; with no app id it does not start and every load fails. */
    private void startAdSdk(String appId) {
        TTAdSdk.init(activity, new TTAdConfig.Builder().appId(appId).build());
        TTAdSdk.start(t.recorder(TTAdSdk.Callback.class));
        // Discards the start callback so the first assertion sees only the load's events.
        t.drain(0);
    }

    @After
    public void tearDown() {
        ads.isAutoLoadAd = false;
        ads.destroy();
        server.stop();
    }

    @Test
    public void loadThenShowGivesRewardEvents() throws Exception {
        startAdSdk("5001");
        OnGMAdLoadRewardListener load = t.recorder(OnGMAdLoadRewardListener.class);
        ads.loadAdWithCallback(activity, "102", "u1", load);
        ads.loadAdWithCallback(activity, "102", "u1", load); // while the first load is in flight
        // The in-flight second request added nothing: a single load/cached pair.
        assertEquals(Arrays.asList("onRewardVideoAdLoad", "onRewardVideoCached"), t.drain(0));
        ads.showRewardAd(t.recorder(OnGMAdRewardListener.class), "u1");
        // After the close comes a fresh load/cached pair, so showing an ad also reloads the slot.
        assertEquals(Arrays.asList("onAdShow", "onRewardVerify[true, 500, rewardname, 0, ]", "onVideoComplete",
                "onAdClose", "onRewardVideoAdLoad", "onRewardVideoCached"), t.drain(0));
        // The reward report reaches the server asynchronously, so the test waits for it before
        // comparing.
        AdTests.until(() -> !AdTests.reported(server, "ad_rewarded").isEmpty());
        assertEquals(Arrays.asList("reward:true amount:500 rewardName:rewardname"), AdTests.reported(server, "ad_rewarded"));
    }

    @Test
    public void failedLoadRetriesWithBackoffAndShowReportsError() {
        startAdSdk("");
        ads.loadAdWithCallback(activity, "102", "u1", 1, t.recorder(OnGMAdLoadRewardListener.class));
        String error = "onError[40000, sdk not started]";
        assertEquals(Arrays.asList(error), t.drain(0));
        // Retries double from 1000 ms: nothing one ms before each backoff, then one error exactly
        // at it. The retries land at 1000, 3000 and 7000 ms after the first failure, and the next
        // 10000 ms stay silent, so three retries is the limit.
        for (long backoff : new long[]{1000, 2000, 4000}) {
            assertEquals(Arrays.asList(), t.drain(backoff - 1));
            assertEquals(Arrays.asList(error), t.drain(1));
        }
        assertEquals(Arrays.asList(), t.drain(10000));
        // The manager keeps the last load error code after the retries have stopped.
        assertEquals(40000, ads.getLastLoadErrorCode());

        ads.setOnGMAdShowErrorListener(t.recorder(OnGMAdShowErrorListener.class));
        // When the show-error listener reports the failure as handled, the reward listener gets no
        // onVideoError. Either way a failed show starts another load, which fails with the same
        // error.
        t.handled = true;
        OnGMAdRewardListener show = t.recorder(OnGMAdRewardListener.class);
        ads.showRewardAd(show, "u1");
        assertEquals(Arrays.asList("onShowError[40000, sdk not started]", error), t.drain(0));
        t.handled = false;
        ads.showRewardAd(show, "u1");
        assertEquals(Arrays.asList("onShowError[40000, sdk not started]", "onVideoError", error), t.drain(0));
    }

    @Test
    public void autoLoadKeepsTwoAdsAndShowsOneAtATime() {
        startAdSdk("5001");
        ads.isAutoLoadAd = true;
        OnGMAdLoadRewardListener load = t.recorder(OnGMAdLoadRewardListener.class);
        ads.loadAdWithCallback(activity, "102", "u1", 2, load);
        t.drain(0);
        OnGMAdRewardListener show = t.recorder(OnGMAdRewardListener.class);
        ads.showRewardAd(show, "u1");
        ads.showRewardAd(show, "u1"); // ignored while the first one plays
        List<String> events = t.drain(0);
        assertEquals(1, events.stream().filter("onAdShow"::equals).count());
        // Preload started on show, current refilled on close: both slots full, no further request.
        assertEquals(4, events.stream().filter(e -> e.startsWith("onRewardVideo")).count());
        ads.loadAdWithCallback(activity, "102", "u1", 2, load);
        // With both slots full, a further load request only reports cached and starts no new load.
        assertEquals(Arrays.asList("onRewardVideoCached"), t.drain(0));
        assertTrue(ads.isAdReady());
    }
}
