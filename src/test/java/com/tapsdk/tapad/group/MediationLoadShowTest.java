/*
 * Every test starts with a fresh successful init, then loads through DirichletAdNative with a
 * Loads listener, which stores any ad in loaded[0] and any load error in events; loadedAd waits
 * for it and returns it. Interaction listeners append readable entries to events, so each test
 * asserts the full ordered callback sequence. until drains the Robolectric main looper between
 * short real sleeps so that background work and posted callbacks interleave;
 * MediationLoadRulesTest uses it too.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Load and show of reward, splash, interstitial and banner through the TapADN route, as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class MediationLoadShowTest {
    /**
     * Ordered callback record; init removes its own entry, so each test starts with the list
     * empty.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * One slot shared by all Loads callbacks; the last ad delivered wins.
     */
    final Object[] loaded = new Object[1];
    Activity activity;
    DirichletAdNative adNative;

    /**
     * Up to 300 rounds of idle plus a 10 ms sleep, about 3 s, then a final idle so callbacks
     * posted during the last sleep still run; it returns without failing, and callers assert
     * afterwards.
     */
    public static void until(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each test request carries reward "gold" x5 and user u1, which the reward tests expect back
     * as "reward true 5 gold".
     */
    static DirichletAdRequest request(long spaceId) {
        return new DirichletAdRequest.Builder().withSpaceId(spaceId).withRewardName("gold").withRewardAmount(5)
                .withUserId("u1").build();
    }

    /** Takes any loaded ad into loaded[0]; a load error goes to events. */
    final class Loads implements DirichletAdNative.RewardVideoAdListener, DirichletAdNative.SplashAdListener,
            DirichletAdNative.InterstitialAdListener, DirichletAdNative.BannerAdListener {
        public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) { loaded[0] = ad; }

        public void onSplashAdLoad(DirichletSplashAd ad) { loaded[0] = ad; }

        public void onInterstitialAdLoad(DirichletInterstitialAd ad) { loaded[0] = ad; }

        public void onBannerAdLoad(DirichletBannerAd ad) { loaded[0] = ad; }

        public void onError(int code, String message) { events.add("error " + code + " " + message); }
    }

    /** Waits for the load started with a Loads and returns its ad. */
    @SuppressWarnings("unchecked")
    <T> T loadedAd() {
        // Stops waiting on an ad or an error; the events list is assertNotNull's message, so a
        // load error becomes the failure text.
        until(() -> loaded[0] != null || !events.isEmpty());
        assertNotNull(events.toString(), loaded[0]);
        return (T) loaded[0];
    }

    /** Show, click and close of an interstitial or banner. */
    final class Clicks implements DirichletInterstitialAd.InterstitialAdInteractionListener, DirichletBannerAd.BannerInteractionListener {
        public void onAdShow() { events.add("show"); }

        public void onAdClick() { events.add("click"); }

        public void onAdClose() { events.add("close"); }
    }

    /** Clicks the shown ad, then its close button (its last child), and checks the events. */
    void clickAndClose(ViewGroup shown) {
        // Clicking the container itself must give onAdClick, and clicking its last child must
        // close it; the event list must then be exactly show, click, close.
        shown.performClick();
        shown.getChildAt(shown.getChildCount() - 1).performClick();
        until(() -> events.contains("close"));
        assertEquals(Arrays.asList("show", "click", "close"), events);
    }

    @Before
    public void init() {
        DirichletAdConfig config = new DirichletAdConfig.Builder().withMediaId(1000001L)
                .withMediaKey(DirichletInitTest.KEY).build();
        DirichletSdk.init(RuntimeEnvironment.getApplication(), config, new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                events.add("init");
            }

            @Override
            public void onInitFail(int code, String message) {
                events.add("init fail " + code);
            }
        });
        until(() -> !events.isEmpty());
        // remove(0) both checks init's entry and discards it.
        assertEquals("init", events.remove(0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Created from an Activity, which loads require; the last test shows an Application
        // context failing with -1.
        adNative = DirichletAdManager.get().createAdNative(activity);
    }

    /**
     * Typed as the auto listener so the same object serves setRewardAdInteractionListener and
     * showRewardVideoAutoAd; onError records only the code.
     */
    final DirichletRewardVideoAd.RewardAdInteractionListener rewardEvents = new DirichletAdNative.RewardVideoAutoAdListener() {
        @Override
        public void onAdShow() {
            events.add("show");
        }

        @Override
        public void onRewardVerify(boolean reward, int amount, String rewardName, int code, String message) {
            events.add("reward " + reward + " " + amount + " " + rewardName);
        }

        @Override
        public void onAdClose() {
            events.add("close");
        }

        @Override
        public void onAdClick() {
            events.add("click");
        }

        @Override
        public void onError(int code, String message) {
            events.add("error " + code);
        }
    };

    @Test
    public void rewardVideoLoadsAndShowsWithTheRequestsReward() {
        adNative.loadRewardVideoAd(request(1001), new Loads());
        DirichletRewardVideoAd ad = loadedAd();
        ad.showRewardVideoAd(activity);
        // The listener is set after show, yet the test expects show, reward and close, so those
        // callbacks must arrive later, while until runs.
        ad.setRewardAdInteractionListener(rewardEvents);
        until(() -> events.contains("close"));
        assertEquals(Arrays.asList("show", "reward true 5 gold", "close"), events);
    }

    /** The auto pool's preloaded reward ads by space id. */
    Map<?, ?> rewardPool() throws Exception {
        // Reaches the pool through two private fields, autoPool on DirichletAdNativeImpl and
        // pooledRewards on that shell; adNative must therefore be a DirichletAdNativeImpl, and the
        // tests look entries up with the Long 1001L.
        Field shell = DirichletAdNativeImpl.class.getDeclaredField("autoPool");
        shell.setAccessible(true);
        Field pool = MediationAutoPoolShell.class.getDeclaredField("pooledRewards");
        pool.setAccessible(true);
        return (Map<?, ?>) pool.get(shell.get(adNative));
    }

    @Test
    public void preloadedRewardIsShownByTheAutoShowWhichPreloadsTheNext() throws Exception {
        // preLoad fills the pool for space 1001; the auto show must use that ad and then preload a
        // replacement, so afterwards the pool holds a different object under the same key.
        adNative.preLoad(request(1001), 3);
        Map<?, ?> pool = rewardPool();
        until(() -> pool.containsKey(1001L));
        Object preloaded = pool.get(1001L);
        adNative.showRewardVideoAutoAd(request(1001), activity, (DirichletAdNative.RewardVideoAutoAdListener) rewardEvents);
        until(() -> events.contains("close") && pool.containsKey(1001L));
        assertEquals(Arrays.asList("show", "reward true 5 gold", "close"), events);
        assertTrue(pool.get(1001L) != preloaded);
    }

    final DirichletSplashAd.AdInteractionListener splashEvents = new DirichletSplashAd.AdInteractionListener() {
        @Override
        public void onRenderSuccess(View view) {
            events.add("render");
        }

        @Override
        public void onRenderFail(int code, String message) {
            events.add("render fail " + code);
        }

        @Override
        public void onAdShow() {
            events.add("show");
        }

        @Override
        public void onAdClick() {
            events.add("click");
        }

        @Override
        public void onAdSkip() {
            events.add("skip");
        }

        @Override
        public void onAdTimeOver() {
            events.add("timeover");
        }

        @Override
        public void onAdClose() {
            events.add("close");
        }
    };

    /**
     * The splash is shown into a fresh FrameLayout made the content view; returns once show has
     * fired, with render recorded before it.
     */
    FrameLayout showSplash() {
        adNative.loadSplashAd(request(1002), new Loads());
        DirichletSplashAd ad = loadedAd();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        ad.setSplashInteractionListener(splashEvents);
        ad.show(container);
        until(() -> events.contains("show"));
        return container;
    }

    /**
     * Depth-first search, in child order, for the first TextView whose text starts with the skip
     * label; a view that is neither a match nor a ViewGroup ends the loop at once, and null means
     * none was found.
     */
    static TextView skipButton(View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("跳过")) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = skipButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void splashRendersCountsDownAndSkips() {
        FrameLayout container = showSplash();
        TextView skip = skipButton(container);
        // The countdown starts at 5 and one second of looper time lowers it to 4; clicking then
        // gives skip followed by close, and the container is left empty.
        assertEquals("跳过 5", skip.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("跳过 4", skip.getText().toString());
        skip.performClick();
        until(() -> events.contains("close"));
        assertEquals(Arrays.asList("render", "show", "skip", "close"), events);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void splashTimesOverWhenTheCountdownEnds() {
        showSplash();
        // Five one-second steps run the countdown out, which must report timeover, with no skip
        // and no close.
        for (int second = 0; second < 5; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        until(() -> events.contains("timeover"));
        assertEquals(Arrays.asList("render", "show", "timeover"), events);
    }

    @Test
    public void interstitialShowsClicksAndCloses() {
        adNative.loadInterstitialAd(request(1003), new Loads());
        DirichletInterstitialAd ad = loadedAd();
        ad.setInteractionListener(new Clicks());
        ad.show(activity);
        until(() -> events.contains("show"));
        // The interstitial is added as the newest child of the activity's content view, so the
        // last child is the shown ad.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup shown = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        clickAndClose(shown);
    }

    @Test
    public void bannerViewShowsClicksAndCloses() {
        adNative.loadBannerAd(request(1004), new Loads());
        DirichletBannerAd ad = loadedAd();
        ad.setBannerInteractionListener(new Clicks());
        // The banner view becomes the content view, show fires once it is attached, and after
        // close it must have no parent.
        ViewGroup banner = (ViewGroup) ad.getBannerView();
        activity.setContentView(banner);
        until(() -> events.contains("show"));
        clickAndClose(banner);
        assertTrue(banner.getParent() == null);
    }

    @Test
    public void loadsFromANonActivityOrForSpaceZeroOrAnUnknownSpaceFail() {
        DirichletAdNative.RewardVideoAdListener listener = new DirichletAdNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                events.add("loaded");
            }

            @Override
            public void onError(int code, String message) {
                events.add(code + " " + message);
            }
        };
        // Three failing loads, each awaited before the next so the errors stay in order: an
        // Application context fails with -1, space id 0 with 200001, and a reward load on space
        // 1002, the splash test's space, with a 200002 no-fill message.
        DirichletAdManager.get().createAdNative(RuntimeEnvironment.getApplication()).loadRewardVideoAd(request(1001), listener);
        until(() -> events.size() == 1);
        adNative.loadRewardVideoAd(request(0), listener);
        until(() -> events.size() == 2);
        adNative.loadRewardVideoAd(request(1002), listener);
        until(() -> events.size() == 3);
        assertEquals("-1 context 必须是 Activity", events.get(0));
        assertEquals("200001 invalid ad request", events.get(1));
        assertTrue(events.get(2), events.get(2).startsWith("200002 无填充广告 (-9658,"));
    }
}
