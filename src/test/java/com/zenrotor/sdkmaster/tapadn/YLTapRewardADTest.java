package com.zenrotor.sdkmaster.tapadn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zenrotor.gamesdk.listener.OnTapADRewardListener;
import com.zenrotor.sdkmaster.tapadn.YLTapRewardAD.AdOrientation;

import org.junit.After;
import org.junit.Before;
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
public class YLTapRewardADTest {
    private final List<String> log = new ArrayList<>();
    private final YLTapRewardAD ads = YLTapRewardAD.getInstance();
    private Activity activity;
    private OnTapADRewardListener listener;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        YLTapAD.initTapAD(activity, 1001L, "game", "media-key", "client-id", "channel");
        listener = (OnTapADRewardListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnTapADRewardListener.class}, (p, m, a) -> {
                    log.add(m.getName() + (m.getName().startsWith("onRewardVideo") || a == null ? "" : Arrays.toString(a)));
                    return null;
                });
    }

    @After
    public void tearDown() {
        ads.destroy();
    }

    private List<String> drain(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        List<String> out = new ArrayList<>(log);
        log.clear();
        return out;
    }

    private static final List<String> LOADED = Arrays.asList("onRewardVideoAdLoad", "onRewardVideoCached");

    @Test
    public void loadShowRewardAndPreloadNext() {
        ads.initAdConfig(activity, 7, "gold", 30, "extra", "u1", AdOrientation.VERTICAL, listener);
        assertEquals(LOADED, drain(0));
        ads.showRewardAD();
        assertEquals(Arrays.asList("onAdShow", "onRewardVerify[true, 30, gold, 0, ]", "onVideoComplete", "onAdClose",
                "onRewardVideoAdLoad", "onRewardVideoCached"), drain(0));
        // The preloaded ad is shown next.
        ads.showRewardAD();
        assertEquals("onAdShow", drain(0).get(0));
    }

    @Test
    public void switchOrientationLoadsOtherCacheOnce() {
        ads.initAdConfig(activity, 7, "gold", 30, "extra", "u1", AdOrientation.VERTICAL, listener);
        drain(0);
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
        List<String> events = drain(0);
        assertEquals("onLoadAdError[400, invalid space id 0]", events.get(events.size() - 1));
        assertEquals(3, drain(5000).size());
        assertEquals(Arrays.asList(), drain(5000));
        // No ad left: an error, and a current load (not retried).
        ads.showRewardAD();
        assertEquals(Arrays.asList("onVideoError", "onLoadAdError[400, invalid space id 0]"), drain(5000));
    }
}
