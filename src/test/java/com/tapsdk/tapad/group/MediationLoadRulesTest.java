/*
 * Builds a reward load by hand: load puts fake LoaderPorts into the host's private static loader
 * cache under network-specific class names, writes a waterfall command with one route per loader,
 * opens the plan in the runtime core bridge and calls the host's private open. Fake sessions
 * record whether they were destroyed, so tests can tell the ad handed to the app from the ones
 * dropped. The last two tests cover the native interstitial shell shown without Core and the
 * SchedulerResultGate admission rules.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.tapsdk.tapad.exceptions.ClientException;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterNativeInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.MediationAdFactory;
import com.tapsdk.tapad.group.config.AdNetworkCapabilityDetector;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** The load host's rules (waterfall, timeouts, empty fill, adapter errors, the result gate) and the show without Core. */
@RunWith(RobolectricTestRunner.class)
public class MediationLoadRulesTest {
    final List<String> results = new CopyOnWriteArrayList<>();
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Static, so request ids keep rising across the tests that share this class: the first load
     * uses rules-1, the next rules-2.
     */
    static int requests;

    /**
     * A reward session whose only state is destroyed: isValid turns false once destroy runs, and
     * every new Session adds itself to sessions in creation order, which the tests index.
     */
    final class Session implements AdapterRewardSession {
        volatile boolean destroyed;

        Session() {
            sessions.add(this);
        }

        /**
         * Wraps this session as the candidate ad that LoaderPort callbacks deliver.
         */
        DirichletAd candidate() {
            return MediationAdFactory.rewardCandidate(this);
        }

        public void show(Activity activity) {
        }

        public void setEventSink(AdapterAdEventSink sink) {
        }

        public Map<String, Object> getMetadata() {
            return Collections.emptyMap();
        }

        public boolean isValid() {
            return !destroyed;
        }

        public long getPrice() {
            return 0;
        }

        public void sendWin(long winPrice, long claimedSecPrice, String competeType) {
        }

        public void sendLoss(long winPrice, String lossType, String reason) {
        }

        public void destroy() {
            destroyed = true;
        }
    }

    /** Runs a reward load whose waterfall is the given loaders, one route each (300 ms timeout). */
    void load(MediationAdapterLoadHost.LoaderPort... loaders) throws Exception {
        // Only two networks are listed, so a load takes at most two loaders; route i uses
        // networks[i].
        AdNetworkType[] networks = {AdNetworkType.AD_IQY, AdNetworkType.AD_BD};
        Field cache = MediationAdapterLoadHost.class.getDeclaredField("ADAPTER_LOADERS");
        cache.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, MediationAdapterLoadHost.LoaderPort> ports = (Map<String, MediationAdapterLoadHost.LoaderPort>) cache.get(null);
        JSONArray routes = new JSONArray();
        for (int i = 0; i < loaders.length; i++) {
            // Keyed by adapter package plus ".Tap", the network name and "RewardedAdLoader"; the
            // map is the host's static cache, so entries put here stay for later tests in the same
            // class loader.
            ports.put(AdNetworkCapabilityDetector.getAdapterPackageName(networks[i]) + ".Tap"
                    + networks[i].getName() + "RewardedAdLoader", loaders[i]);
            // route_key counts from 1 in waterfall order and every route has a 300 ms timeout,
            // which the timeout test relies on: a first loader that never answers gives way to the
            // second route after 300 ms.
            routes.put(new JSONObject().put("route_key", i + 1).put("code_bit", new JSONObject()
                    .put("network_type", networks[i].getValue()).put("ad_type", 3).put("network_space_id", "9")
                    .put("is_cached", false).put("bidding_type", 0).put("insert_style", 0).put("timeout", 300)
                    .put("native_splash_close_position", 0)));
        }
        // ++requests runs before concatenation, so the first id is rules-1; the empty-fill test
        // expects the failure message to start with "200002 rules-", that is, to carry this id.
        JSONObject command = new JSONObject().put("request_id", "rules-" + ++requests).put("routes", routes)
                .put("load", new JSONObject().put("space_id", "77").put("count", 1).put("is_preload", false)
                        .put("double_window", false).put("screen_type", 0));
        // The plan must be open in the bridge before open runs; assertTrue stops the test here if
        // the bridge rejects the command.
        assertTrue(MediationRuntimeCoreBridge.openLoadPlan(command));
        // Results become "ads N" or "code message"; onFail casts to ClientException, so every
        // failure the host reports is expected to be one.
        MediationAdapterLoadHost.RequestHost host = new MediationAdapterLoadHost.RequestHost(activity,
                AdType.RewardedAd, new DirichletAdRequest.Builder().withSpaceId(77).build(),
                new Callback<List<DirichletAd>>() {
                    @Override
                    public void onSuccess(List<DirichletAd> ads) {
                        results.add("ads " + ads.size());
                    }

                    @Override
                    public void onFail(Exception e) {
                        results.add(((ClientException) e).code + " " + e.getMessage());
                    }
                });
        // open is private and reached by reflection; anything it throws arrives wrapped in
        // InvocationTargetException.
        Method open = MediationAdapterLoadHost.RequestHost.class.getDeclaredMethod("open", JSONObject.class);
        open.setAccessible(true);
        open.invoke(host, command);
        // Waits only for the first result; each test checks later answers itself.
        MediationLoadShowTest.until(() -> !results.isEmpty());
    }

    @Test
    public void aTimedOutRouteGivesWayToTheNextAndItsLateAdIsDestroyed() throws Exception {
        // The first loader stores its callback and never answers, so its route times out and the
        // second route's ad wins as sessions[0]; answering the stored callback afterwards delivers
        // a late ad, sessions[1], which must be destroyed while the winner stays live.
        MediationAdapterLoadHost.AttemptCallback[] slow = new MediationAdapterLoadHost.AttemptCallback[1];
        load((context, route, request, callback) -> slow[0] = callback,
                (context, route, request, callback) -> callback.onSuccess(Collections.singletonList(new Session().candidate())));
        assertEquals(Collections.singletonList("ads 1"), results);
        slow[0].onSuccess(Collections.singletonList(new Session().candidate()));
        MediationLoadShowTest.until(() -> sessions.get(1).destroyed);
        assertFalse(sessions.get(0).destroyed);
        assertTrue(sessions.get(1).destroyed);
    }

    @Test
    public void emptyFillAndAdapterErrorsEndInNoFill() throws Exception {
        // One route fills with an empty list and the other fails with 40020; both count as no
        // fill, so the request ends once with code 200002.
        load((context, route, request, callback) -> callback.onSuccess(Collections.emptyList()),
                (context, route, request, callback) -> callback.onFailure(40020, "no ad"));
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("200002 rules-"));
    }

    @Test
    public void aThrowingAdapterFailsItsRouteAndASecondAnswerIsDropped() throws Exception {
        // The first loader throws instead of calling back, which must fail only its route; the
        // second answers twice, the first answer becomes the result and the second answer's
        // candidate is destroyed.
        load((context, route, request, callback) -> {
                    throw new IllegalStateException("boom");
                },
                (context, route, request, callback) -> {
                    callback.onSuccess(Collections.singletonList(new Session().candidate()));
                    callback.onSuccess(Collections.singletonList(new Session().candidate()));
                });
        MediationLoadShowTest.until(() -> sessions.size() == 2 && sessions.get(1).destroyed);
        assertEquals(Collections.singletonList("ads 1"), results);
        assertFalse(sessions.get(0).destroyed);
        assertTrue(sessions.get(1).destroyed);
    }

    @Test
    public void withoutCoreANativeInterstitialShowsTheAndroidShellAndReleasesTheProvider() {
        List<String> calls = new CopyOnWriteArrayList<>();
        // The proxy logs every method name so the test can see destroy; hashCode gets its own
        // answer because the default null cannot unbox to int, and equals and isValid get explicit
        // identity and true answers.
        AdapterNativeInterstitialSession session = (AdapterNativeInterstitialSession) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{AdapterNativeInterstitialSession.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    switch (m.getName()) {
                        case "isValid":
                            return true;
                        case "hashCode":
                            return System.identityHashCode(p);
                        case "equals":
                            return p == a[0];
                        case "getPrice":
                            return 0L;
                        default:
                            return m.getReturnType() == boolean.class ? false : null;
                    }
                });
        DirichletAd candidate = MediationAdFactory.interstitialCandidate(session);
        // The candidate must bind before it can become an interstitial; the values after the
        // request are literal test values.
        assertTrue(MediationAdFactory.bindLoadedCandidate(candidate, "r", AdNetworkType.AD_TAP, false, 0,
                new DirichletAdRequest.Builder().withSpaceId(1003).build(), "t", 1, 1L, 0, 0L));
        DirichletInterstitialAd ad = MediationAdFactory.interstitial(candidate);
        ad.setInteractionListener(new DirichletInterstitialAd.InterstitialAdInteractionListener() {
            @Override
            public void onAdShow() {
                results.add("show");
            }

            @Override
            public void onAdClick() {
                results.add("click");
            }

            @Override
            public void onAdClose() {
                results.add("close");
            }
        });
        ad.show(activity);
        MediationLoadShowTest.until(() -> results.contains("show"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The shell is the newest child of android.R.id.content and its first child is clicked to
        // close it; afterwards the events must be show then close with no click, the session must
        // have been destroyed and the shell must be detached.
        ViewGroup shell = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        shell.getChildAt(0).performClick();
        MediationLoadShowTest.until(() -> results.contains("close"));
        assertEquals(Arrays.asList("show", "close"), results);
        assertTrue(calls.contains("destroy"));
        assertFalse(shell.isAttachedToWindow());
    }

    @Test
    public void theGateAdmitsOnlyTheBoundAttemptOnceBeforeTheRequestEnds() {
        AtomicBoolean terminal = new AtomicBoolean();
        // A gate made with 5, 1 and a shared terminal flag admits admit(a, b, c) only when a is 5,
        // c is 1 and b is the bound attempt, only once, and never before bind or after terminal is
        // set: before bind(7), (5,7,1) is refused, then (5,8,1) and (6,7,1) are refused, (5,7,1)
        // passes once and is refused on repeat.
        SchedulerResultGate gate = new SchedulerResultGate(5, 1, terminal);
        assertFalse(gate.admit(5, 7, 1));
        gate.bind(7);
        assertFalse(gate.admit(5, 8, 1));
        assertFalse(gate.admit(6, 7, 1));
        assertTrue(gate.admit(5, 7, 1));
        assertFalse(gate.admit(5, 7, 1));
        SchedulerResultGate ended = new SchedulerResultGate(5, 1, terminal);
        ended.bind(9);
        terminal.set(true);
        assertFalse(ended.admit(5, 9, 1));
    }
}
