package com.zenrotor.sdkmaster.gromore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.zenrotor.gamesdk.listener.OnGMAdLoadRewardListener;
import com.zenrotor.gamesdk.listener.OnGMAdRewardListener;
import com.zenrotor.gamesdk.listener.OnGMAdShowErrorListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroMoreADManagerTest {
    private final List<String> log = new ArrayList<>();
    private final GroMoreADManager ads = GroMoreADManager.getInstance();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private boolean handled;

    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            log.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            return m.getReturnType() == boolean.class ? handled : null;
        }));
    }

    private List<String> drain(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        List<String> out = new ArrayList<>(log);
        log.clear();
        return out;
    }

    /** The game starts the ad SDK; with no app id it does not start and every load fails. */
    private void startSdk(String appId) {
        TTAdSdk.init(activity, new TTAdConfig.Builder().appId(appId).build());
        TTAdSdk.start(recorder(TTAdSdk.Callback.class));
        drain(0);
    }

    @After
    public void tearDown() {
        ads.isAutoLoadAd = false;
        ads.destroy();
    }

    @Test
    public void loadThenShowGivesRewardEvents() {
        startSdk("5001");
        ads.loadAdWithCallback(activity, "102", "u1", recorder(OnGMAdLoadRewardListener.class));
        assertEquals(Arrays.asList("onRewardVideoAdLoad", "onRewardVideoCached"), drain(0));
        ads.showRewardAd(recorder(OnGMAdRewardListener.class), "u1");
        assertEquals(Arrays.asList("onAdShow", "onRewardVerify[true, 500, rewardname, 0, ]", "onVideoComplete",
                "onAdClose", "onRewardVideoAdLoad", "onRewardVideoCached"), drain(0));
    }

    @Test
    public void failedLoadRetriesWithBackoffAndShowReportsError() {
        startSdk("");
        ads.loadAdWithCallback(activity, "102", "u1", 1, recorder(OnGMAdLoadRewardListener.class));
        String error = "onError[40000, sdk not started]";
        assertEquals(Arrays.asList(error), drain(0));
        assertEquals(Arrays.asList(), drain(999));
        assertEquals(Arrays.asList(error), drain(1));
        assertEquals(Arrays.asList(error), drain(2000));
        assertEquals(Arrays.asList(error), drain(4000));
        assertEquals(Arrays.asList(), drain(10000));
        assertEquals(40000, ads.getLastLoadErrorCode());

        ads.setOnGMAdShowErrorListener(recorder(OnGMAdShowErrorListener.class));
        handled = true;
        OnGMAdRewardListener show = recorder(OnGMAdRewardListener.class);
        ads.showRewardAd(show, "u1");
        assertEquals(Arrays.asList("onShowError[40000, sdk not started]", error), drain(0));
        handled = false;
        ads.showRewardAd(show, "u1");
        assertEquals(Arrays.asList("onShowError[40000, sdk not started]", "onVideoError", error), drain(0));
    }

    @Test
    public void autoLoadKeepsTwoAdsAndShowsOneAtATime() {
        startSdk("5001");
        ads.isAutoLoadAd = true;
        OnGMAdLoadRewardListener load = recorder(OnGMAdLoadRewardListener.class);
        ads.loadAdWithCallback(activity, "102", "u1", 2, load);
        drain(0);
        OnGMAdRewardListener show = recorder(OnGMAdRewardListener.class);
        ads.showRewardAd(show, "u1");
        ads.showRewardAd(show, "u1"); // ignored while the first one plays
        List<String> events = drain(0);
        assertEquals(1, events.stream().filter("onAdShow"::equals).count());
        // Preload started on show, current refilled on close: both slots full, no further request.
        assertEquals(4, events.stream().filter(e -> e.startsWith("onRewardVideo")).count());
        ads.loadAdWithCallback(activity, "102", "u1", 2, load);
        assertEquals(Arrays.asList("onRewardVideoCached"), drain(0));
        assertTrue(ads.isAdReady());
    }
}
