/*
 * Checks that InnerSdkManager passes the game's ids and values into the third-party SDKs (AppLog,
 * GDTAction, TurboAgent, TapTap, Gravity) and reports init, register and create-role to each.
 * These SDK classes expose their last config and a queue of pending events, which the test reads
 * through last(). The steps run in one test because each depends on the earlier ones: the
 * third-party inits come before initSdk, then Tap moment, header, Gravity properties, a try-play
 * login and a role submission. await adds a final looper idle after waitFor, so work posted to the
 * main thread runs before the asserts.
 */
package com.zenrotor.sdkmaster.inner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.bytedance.applog.AppLog;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.GDTAction;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapSdk;
import com.zenrotor.gamesdk.HuoApplication;
import com.zenrotor.gamesdk.SuperPropertiesOperation;
import com.zenrotor.gamesdk.UserAttributeOperation;
import com.zenrotor.gamesdk.listener.OnInitSdkListener;
import com.zenrotor.gamesdk.listener.SubmitRoleInfoCallBack;
import com.zenrotor.gamesdk.listener.TapMomentCallback;
import com.zenrotor.gamesdk.model.RoleInfo;
import com.zenrotor.sdkmaster.SdkTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.gravity.android.GravityEngineSDK;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyReportTest extends SdkTestBase {

    private static JSONObject last(List<JSONObject> queue) {
        // Newest entry of the queue; an empty queue throws, which fails the test.
        return queue.get(queue.size() - 1);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        waitFor(done);
        // One more idle after the condition holds, so main-thread work posted in the same round
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thirdPartyInitAndReportsReachTheirSdksWithTheGamesValues() throws Exception {
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        List<String> moment = Collections.synchronizedList(new ArrayList<>());
        // The proxy records each TapMomentCallback call as method name and first argument; the
        // list is synchronized for callbacks from other threads.
        TapMomentCallback momentCallback = (TapMomentCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{TapMomentCallback.class}, (p, m, a) -> moment.add(m.getName() + ":" + a[0]));
        String[] init = new String[1];

        // Every third-party init runs before initSdk, and their configs are only checked after
        // init has succeeded.
        sdk.initHeadlineSDK(game, "tt_4001", "tt_channel", false);
        sdk.initGDTSDK(game, "gdt_set_77", "gdt_secret", "", "gdt_channel");
        sdk.initKuaiShouSDK(game, "ks_5002", "Demo Game", "ks_channel");
        sdk.initTapTapSDK(game, "tap_client_9", "tap_token_9", false);
        sdk.initTapMoment(momentCallback);
        sdk.initSdk(game, new OnInitSdkListener() {
            @Override
            public void initSuccess(String code, String msg) { init[0] = code; }

            @Override
            public void initError(String code, String msg) { init[0] = code; }
        });
        await(() -> init[0] != null);
        assertEquals("200", init[0]);

        assertEquals("tt_4001", AppLog.getInitConfig().getAid());
        assertEquals("tt_channel", AppLog.getInitConfig().getChannel());
        assertEquals("gdt_set_77", GDTAction.getUserActionSetId());
        // Init queued a START_APP action with GDT.
        assertEquals("START_APP", last(GDTAction.getPendingActions()).getString("action_type"));
        assertEquals("ks_5002", TurboAgent.getConfig().getAppId());
        assertEquals("Demo Game", TurboAgent.getConfig().getAppName());
        assertEquals("ks_channel", TurboAgent.getConfig().getAppChannel());
        assertNotNull(HuoApplication.getOaid());
        // Kuaishou's OAID proxy answers with the same OAID that HuoApplication holds.
        assertEquals(HuoApplication.getOaid(), TurboAgent.getConfig().getOAIDProxy().getOAID());
        assertEquals("tap_client_9", TapTapSdk.getOptions().getClientId());
        assertEquals("tap_token_9", TapTapSdk.getOptions().getClientToken());
        JSONObject tapInit = last(TapTapEvent.getPendingEvents());
        assertEquals("device_initialize", tapInit.getString("name"));
        assertEquals("tap_client_9", tapInit.getString("client_id"));

        sdk.openTapMoment();
        shadowOf(Looper.getMainLooper()).idle();
        // openTapMoment posts to the main looper; after the idle exactly one momentAppear call
        // must have been made.
        assertTrue(moment.toString(), moment.size() == 1 && moment.get(0).startsWith("momentAppear:"));

        HashMap<String, Object> header = new HashMap<>();
        header.put("server", "s1");
        sdk.setCustomAttribute(header);
        assertEquals("s1", AppLog.getHeaderInfo().get("server"));

        // Gravity: set up by initSdk from the settings' access token, then the game's wrappers.
        GravityEngineSDK gravity = sdk.getGravityEngineSDKInstance();
        assertNotNull(gravity);
        HashMap<String, Object> vip = new HashMap<>();
        vip.put("vip", 3);
        // SUPER_SET stores vip=3, which then rides on every tracked event: the level_up event
        // below carries both level 12 and vip 3.
        sdk.gravityEngineSuperProperties(SuperPropertiesOperation.SUPER_SET, vip, null);
        assertEquals(3, sdk.getSuperProperties().getInt("vip"));
        HashMap<String, Object> level = new HashMap<>();
        level.put("level", 12);
        sdk.trackGravityEngineEvent("level_up", new JSONObject(level));
        JSONObject event = last(gravity.getPendingEvents());
        assertEquals("level_up", event.getString("event"));
        assertEquals(12, event.getJSONObject("properties").getInt("level"));
        assertEquals(3, event.getJSONObject("properties").getInt("vip"));
        HashMap<String, Object> name = new HashMap<>();
        name.put("nick", "hero");
        sdk.reportUserAttribute(UserAttributeOperation.USER_SET, name, null);
        // USER_SET is sent as a user_set event carrying the given properties.
        assertEquals("user_set", last(gravity.getPendingEvents()).getString("type"));
        assertEquals("hero", last(gravity.getPendingEvents()).getJSONObject("properties").getString("nick"));
        sdk.gravityEngineSuperProperties(SuperPropertiesOperation.SUPER_CLEAR, null, null);
        // SUPER_CLEAR with a null map removes every super property, leaving none.
        assertEquals(0, sdk.getSuperProperties().length());
    
        // A try-play login: the register reports carry the member the server gave.
        String memId = tryPlay(null).mem_id;
        // The register reports are posted to the main looper, so it is idled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(memId, AppLog.getUserUniqueID());
        assertEquals("register", last(AppLog.getPendingEvents()).getString("event"));
        assertEquals(memId, last(GDTAction.getPendingActions()).getString("user_unique_id"));
        assertEquals("REGISTER", last(GDTAction.getPendingActions()).getString("action_type"));
        assertEquals("register", last(TurboAgent.getPendingActions()).getString("action"));
        assertEquals(memId, TapTapEvent.getUserId());
        // Gravity's register event arrives later than the others, so it is awaited rather than
        // read straight away.
        await(() -> gravity.getPendingEvents().toString().contains("$RegisterEvent"));

        // A created role goes to Kuaishou and GDT with its name.
        RoleInfo role = new RoleInfo();
        role.setServer_id("s1");
        role.setServer_name("Server 1");
        role.setRole_id("r7");
        role.setRole_name("Knight");
        role.setRole_level(1);
        // With event 2 set, this submission is reported as create_role to Kuaishou and CREATE_ROLE
        // to GDT below.
        role.setEvent(2);
        String[] submitted = new String[1];
        sdk.setRole(role, new SubmitRoleInfoCallBack() {
            @Override
            public void submitSuccess() { submitted[0] = "ok"; }

            @Override
            public void submitFail(String msg) { submitted[0] = msg; }
        });
        // The reports are read only after the submission succeeds, since they are asserted against
        // the same role.
        await(() -> submitted[0] != null);
        assertEquals("ok", submitted[0]);
        assertEquals("create_role", last(TurboAgent.getPendingActions()).getString("action"));
        assertEquals("Knight", last(TurboAgent.getPendingActions()).getString("value"));
        assertEquals("CREATE_ROLE", last(GDTAction.getPendingActions()).getString("action_type"));
        assertEquals("Knight", last(GDTAction.getPendingActions()).getJSONObject("params").getString("role_name"));
    }
}
