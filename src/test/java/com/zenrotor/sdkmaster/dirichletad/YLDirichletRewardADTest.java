/*
 * Tests the YLDirichletRewardAD singleton against the Dirichlet ad SDK under Robolectric. init
 * starts the game SDK and waits for its first event, then starts DirichletSdk with a media id and
 * a 64-character key and waits for "init". The shared listener turns each ad callback into a
 * string in events, and the tests compare that list in order. tearDown destroys the singleton so
 * each test starts from an empty ad.
 */
package com.zenrotor.sdkmaster.dirichletad;

import static com.tapsdk.tapad.group.MediationLoadShowTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.zenrotor.gamesdk.listener.OnDirichletADRewardListener;
import com.zenrotor.gamesdk.listener.OnInitSdkListener;
import com.zenrotor.sdkmaster.inner.InnerSdkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's Dirichlet reward wrapper: load, show with the configured reward, preload, errors. */
@RunWith(RobolectricTestRunner.class)
public class YLDirichletRewardADTest {
    /**
     * Copy-on-write lets the test thread iterate and poll the list while callbacks append to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Activity activity;

    final OnDirichletADRewardListener listener = new OnDirichletADRewardListener() {
        @Override
        public void onAdShow() {
            events.add("show");
        }

        @Override
        public void onRewardVerify(boolean reward, int amount, String rewardName, int code, String msg) {
            // Recorded as flag, amount and name only; code and msg are dropped, so no assertion
            // can see them.
            events.add("reward " + reward + " " + amount + " " + rewardName);
        }

        @Override
        public void onAdClose() {
            events.add("close");
        }

        @Override
        public void onLoadAdError(int code, String msg) {
            events.add("error " + code);
        }

        @Override
        public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
            events.add("loaded");
        }

        @Override
        public void onVideoError(String msg) {
            events.add("video error " + msg);
        }
    };

    /** The game starts its SDK (which sends the reward report), then the ad SDK. */
    @Before
    public void init() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        InnerSdkManager.getInstance().initSdk(activity, new OnInitSdkListener() {
            @Override
            public void initSuccess(String code, String msg) {
                events.add("sdk");
            }

            @Override
            public void initError(String code, String msg) {
                events.add("sdk error " + code);
            }
        });
        // Whatever the game SDK answers first must start with "sdk"; removing it empties the list
        // for the next wait.
        until(() -> !events.isEmpty());
        assertTrue(events.remove(0).startsWith("sdk"));
        // A key of 64 'k' characters, built without writing it out.
        String key = new String(new char[64]).replace('\0', 'k');
        DirichletSdk.init(RuntimeEnvironment.getApplication(),
                new DirichletAdConfig.Builder().withMediaId(1000001L).withMediaKey(key).build(),
                new DirichletSdk.InitListener() {
                    @Override
                    public void onInitSuccess() {
                        events.add("init");
                    }

                    @Override
                    public void onInitFail(int code, String message) {
                        events.add("init fail");
                    }
                });
        until(() -> !events.isEmpty());
        // Removed for the same reason as the sdk event: the tests expect events to hold ad
        // callbacks only.
        assertEquals("init", events.remove(0));
    }

    @After
    public void tearDown() {
        YLDirichletRewardAD.getInstance().destroy();
    }

    @Test
    public void loadsShowsWithTheConfiguredRewardAndPreloadsTheNext() {
        YLDirichletRewardAD ad = YLDirichletRewardAD.getInstance();
        ad.initAdConfig(activity, 1001, "gold", 5, "extra", "u1", listener);
        // The show must wait for the first load, or there is no ad to show.
        until(() -> events.contains("loaded"));
        ad.showRewardAD();
        // lastIndexOf("loaded") > 0 means a second load came after the first event, which is the
        // preload started by showing.
        until(() -> events.contains("close") && events.lastIndexOf("loaded") > 0);
        List<String> shown = new CopyOnWriteArrayList<>(events);
        // Loads can land anywhere between show and close, so they are stripped before the rest is
        // compared in order.
        shown.removeIf("loaded"::equals);
        assertEquals(Arrays.asList("show", "reward true 5 gold", "close"), shown);
        assertEquals("loaded", events.get(0));
        // Exactly two loads: the one requested and one preload, with no further refills.
        assertEquals(2, events.stream().filter("loaded"::equals).count());
    }

    @Test
    public void aLoadErrorCodeAndAMissingActivityReachTheGame() {
        // Slot id 0 makes the load fail; the error code reaches the game through onLoadAdError.
        YLDirichletRewardAD.getInstance().initAdConfig(activity, 0, "gold", 5, "extra", "u1", listener);
        until(() -> !events.isEmpty());
        // Destroyed between the two calls so the second init starts from an empty wrapper.
        YLDirichletRewardAD.getInstance().destroy();
        // With a null activity the wrapper reports through onVideoError rather than onLoadAdError.
        YLDirichletRewardAD.getInstance().initAdConfig(null, 1001, "gold", 5, "extra", "u1", listener);
        until(() -> events.size() == 2);
        // Exactly these two events in this order; any extra callback fails the test.
        assertEquals(Arrays.asList("error 200001", "video error 初始化失败：Activity不能为空"), events);
    }
}
