/*
 * Each test drives DirichletSdk init through the game entry point or directly and records listener
 * results in events, each prefixed "OFF-MAIN " when delivered off the main thread, so the
 * assertions also check the callback thread. until advances the Robolectric main looper while real
 * threads run. After init, tests check the route each space gets from prepareLoad, the timeout
 * path, how global settings spread into the TTAdSdk config and the permission request.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.zenrotor.gamesdk.listener.OnDirichletADInitListener;
import com.zenrotor.sdkmaster.dirichletad.YLDirichletAD;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** DirichletSdk init as the game starts it (YLDirichletAD), and its entry points. */
@RunWith(RobolectricTestRunner.class)
public class DirichletInitTest {
    /**
     * A 64-character key: new char[64] holds 64 NUL chars, each replaced by 'k'; init accepts it,
     * while the 5-character "short" key fails.
     */
    static final String KEY = new String(new char[64]).replace('\0', 'k');
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each callback appends exactly one entry, so tests can count callbacks as well as read them.
     */
    final OnDirichletADInitListener listener = new OnDirichletADInitListener() {
        @Override
        public void onInitSuccess() {
            events.add(onMain() + "success");
        }

        @Override
        public void onInitFail(int code, String message) {
            events.add(onMain() + "fail " + code + " " + message);
        }
    };

    static String onMain() {
        return Looper.myLooper() == Looper.getMainLooper() ? "" : "OFF-MAIN ";
    }

    /**
     * Up to 500 rounds of 20 ms of looper time and a 10 ms real sleep, about 5 s of wall time; it
     * returns without failing, so the caller's assertion reports whatever arrived.
     */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    void initOk() {
        // Media id, name and KEY go through the game's wrapper; success must be the only event and
        // must carry no OFF-MAIN prefix.
        YLDirichletAD.initDirichletAD(app(), 1000001L, "ZenroTor", KEY, listener);
        until(() -> !events.isEmpty());
        assertEquals(Arrays.asList("success"), events);
    }

    /** The route networks of a space's load command, or the error. */
    static String commandFor(long spaceId, AdType type) {
        // out is read right after prepareLoad returns, so these assertions need the callback to
        // run before then; an empty string means no callback came.
        StringBuilder out = new StringBuilder();
        MediationCompositionRoot.getInstance().prepareLoad(null,
                new DirichletAdRequest.Builder().withSpaceId(spaceId).build(), type, new MediationControlBridge.Callback() {
                    @Override
                    public void onReady(JSONObject command) {
                        // Only the first route counts, so a command with several routes still
                        // yields a single number.
                        out.append(command.optJSONArray("routes").optJSONObject(0).optJSONObject("code_bit").optInt("network_type"));
                    }

                    @Override
                    public void onError(int code, String detail, Throwable throwable) {
                        out.append(code);
                    }

                    @Override
                    public void onError(JSONObject command, int code, String detail, Throwable throwable) {
                        out.append(code);
                    }
                });
        return out.toString();
    }

    @Test
    public void initSucceedsOnMainWithTapAdnCsjAndGdtReady() {
        initOk();
        // Spaces 1001, 1005 and 1007 resolve to different network types, while a splash request on
        // reward space 1001 gets the error code instead of a route.
        assertEquals("3", commandFor(1001, AdType.RewardedAd));
        assertEquals("1", commandFor(1005, AdType.NativeFeedAd));
        assertEquals("2", commandFor(1007, AdType.NativeFeedAd));
        assertEquals("-9658", commandFor(1001, AdType.SplashAd));
        assertEquals("5.3.0.4", DirichletSdk.getVersionName());
    }

    @Test
    public void twoInitsInARowEachSucceedAndNothingFollows() {
        DirichletAdConfig config = new DirichletAdConfig.Builder().withMediaId(1000001L).withMediaKey(KEY).build();
        DirichletSdk.InitListener each = new DirichletSdk.InitListener() {
            public void onInitSuccess() { listener.onInitSuccess(); }

            public void onInitFail(int code, String message) { listener.onInitFail(code, message); }
        };
        // Two back-to-back inits with the same config must each succeed once, and the extra 11 s
        // of looper time shows that no late callback follows the two successes.
        DirichletSdk.init(app(), config, each);
        DirichletSdk.init(app(), config, each);
        until(() -> events.size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList("success", "success"), events);
    }

    @Test
    public void initFailsForABadKeyOrANonApplicationContext() {
        // A 5-character key and an Activity context each fail with code -1; the expected list
        // follows call order, the key failure first.
        YLDirichletAD.initDirichletAD(app(), 1000001L, "ZenroTor", "short", listener);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YLDirichletAD.initDirichletAD(activity, 1000001L, "ZenroTor", KEY, listener);
        until(() -> events.size() == 2);
        assertEquals(Arrays.asList("fail -1 mediaKey 不合法", "fail -1 context 不合法，请输入 Application"), events);
    }

    @Test
    public void initFailsWhenItOutlastsItsTimeout() throws Exception {
        // A task parked on the runtime queue until busy is counted down keeps init's work from
        // running, so the 200 ms initTimeoutMs runs out first and the single event is the timeout
        // failure.
        CountDownLatch busy = new CountDownLatch(1);
        DirichletRuntime.getInstance().runOnRuntimeQueue(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        DirichletAdConfig config = new DirichletAdConfig.Builder().withMediaId(1000001L).withMediaKey(KEY).build();
        config.initTimeoutMs = 200;
        DirichletSdk.init(app(), config, new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                listener.onInitSuccess();
            }

            @Override
            public void onInitFail(int code, String message) {
                listener.onInitFail(code, message);
            }
        });
        until(() -> !events.isEmpty());
        busy.countDown();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("fail -1 SDK 初始化超时"));
    }

    @Test
    public void globalSettingsReachTheInitialisedAdapters() throws Exception {
        initOk();
        DirichletSdk.putMediaGlobalSettings("personal_ads_type", "0");
        // Settings reach the adapter asynchronously, so the test polls csjData until the key
        // appears, then parses the data as JSON.
        until(() -> csjData().contains("personal_ads_type"));
        assertEquals("0", new JSONObject(csjData()).getString("personal_ads_type"));
    }

    /** The data the CSJ SDK holds, read like lib_csjadapter's Utils reads its app id. */
    static String csjData() {
        // Returns getData() of the first static TTAdConfig field on TTAdSdk that is set; a
        // reflection error or no set field gives "", so until keeps polling, and set config with
        // null data gives "null".
        try {
            for (Field field : TTAdSdk.class.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.getType() == TTAdConfig.class && field.get(null) != null) {
                    return String.valueOf(((TTAdConfig) field.get(null)).getData());
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return "";
    }

    @Test
    public void requestPermissionReachesTheTapAdnHolder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity here is never used for init; the assertion reads the last permission
        // request Robolectric recorded for it and expects READ_PHONE_STATE among the requested
        // permissions.
        DirichletAdManager.get().requestPermissionIfNecessary(activity);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
    }
}
