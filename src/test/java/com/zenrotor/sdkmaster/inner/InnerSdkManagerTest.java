/*
 * Tests InnerSdkManager as a game calls it against the GameServer from SdkTestBase: init, login,
 * role submission, pay, order check, logout, reload, crash logging and app update. Helpers mirror
 * the game: init returns the first callback after its call, login registers a login listener and
 * then runs tryPlay, and showPay sleeps past the repeat guard. Assertions read both got and what
 * the server recorded, through server.requests(path) and server.members. Tests that change the
 * server's startup reply or the SDK's static or private state restore it in finally, because the
 * singleton and the class-wide server outlive each test.
 */
package com.zenrotor.sdkmaster.inner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.game.sdk.so.SdkNative;
import com.zenrotor.gamesdk.listener.OnCheckUserOrderListener;
import com.zenrotor.gamesdk.listener.OnInitSdkListener;
import com.zenrotor.gamesdk.listener.OnLoginListener;
import com.zenrotor.gamesdk.listener.OnLogoutListener;
import com.zenrotor.gamesdk.listener.OnPaymentListener;
import com.zenrotor.gamesdk.listener.SubmitRoleInfoCallBack;
import com.zenrotor.gamesdk.model.CustomPayParam;
import com.zenrotor.gamesdk.model.LoginErrorMsg;
import com.zenrotor.gamesdk.model.LogincallBack;
import com.zenrotor.gamesdk.model.PaymentCallbackInfo;
import com.zenrotor.gamesdk.model.PaymentErrorMsg;
import com.zenrotor.gamesdk.model.RoleInfo;
import com.zenrotor.sdkjar.util.local.LocalApi;
import com.zenrotor.sdkmaster.SdkTestBase;
import com.zenrotor.sdkmaster.event.ReloadEvent;
import com.zenrotor.sdkmaster.model.PayPageResultBean;
import com.zenrotor.sdkmaster.model.QueryOrderInfo;
import com.zenrotor.sdkmaster.model.User;
import com.zenrotor.server.GameServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

/** InnerSdkManager's jobs as a game calls them, against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class InnerSdkManagerTest extends SdkTestBase {

    @Before
    public void setUp() throws Exception {
        // a float ball left by another test class belongs to an activity of an app that is gone
        java.lang.reflect.Field ball = InnerSdkManager.class.getDeclaredField("toolBar");
        // toolBar is private, so reflection is the only way to drop the ball before the test runs.
        ball.setAccessible(true);
        ball.set(sdk, null);
    }

    /** showPay as the game calls it; showPay refuses a call within 300 ms of the last one. */
    private void showPay(CustomPayParam param) throws InterruptedException {
        // 350 ms clears the 300 ms window with margin, even for two showPay calls back to back in
        // one test.
        Thread.sleep(350);
        sdk.showPay(param, new OnPaymentListener() {
            @Override
            public void paymentSuccess(PaymentCallbackInfo info) {
                got.add("paymentSuccess " + info.msg + " " + info.money);
            }

            @Override
            public void paymentError(PaymentErrorMsg e) {
                got.add("paymentError " + e.code + " " + e.msg);
            }
        });
    }

    private String init() throws InterruptedException {
        // n marks where this call's answers start; returning got.get(n) keeps the first answer
        // even if more arrive later.
        int n = got.size();
        sdk.initSdk(game, new OnInitSdkListener() {
            @Override
            public void initSuccess(String code, String msg) {
                got.add("initSuccess " + code);
            }

            @Override
            public void initError(String code, String msg) {
                got.add("initError " + code + " " + msg);
            }
        });
        waitFor(() -> got.size() > n);
        return got.get(n);
    }

    /** A try-play login as the login screen runs it; waits until the game has the member. */
    private User login() throws InterruptedException {
        User me = login(null);
        // ddm is null here, and string concatenation writes it as "null".
        waitFor(() -> got.contains("loginSuccess " + me.mem_id + " null"));
        return me;
    }

    /** tryPlay, with the game's login listener recording what it got. */
    private User login(String ddm) throws InterruptedException {
        // A new listener is added on every call, so each one records to got.
        sdk.addLoginListener(new OnLoginListener() {
            @Override
            public void loginSuccess(LogincallBack m) {
                got.add("loginSuccess " + m.mem_id + " " + m.ddm);
            }

            @Override
            public void loginError(LoginErrorMsg e) {
                got.add("loginError " + e.code);
            }
        });
        return tryPlay(ddm);
    }

    private static CustomPayParam order(String cpOrderId, float price) {
        CustomPayParam p = new CustomPayParam();
        p.setCp_order_id(cpOrderId);
        p.setProduct_id("gem_60");
        p.setProduct_name("60 gems");
        p.setProduct_price(price);
        return p;
    }

    /**
     * Waits for any new entry, then returns the newest, not the one at index n.
     */
    private String lastAfter(int n) throws InterruptedException {
        waitFor(() -> got.size() > n);
        return got.get(got.size() - 1);
    }

    @Test
    public void initLoadsSettingsStartsUpAndUploadsTheDailyCrashLog() throws Exception {
        // Appended before init, which uploads the log and then empties it.
        LocalApi.getInstance().appendUncaughtExceptionLog("java.lang.IllegalStateException: boom");
        assertEquals("initSuccess 200", init());
        // Earlier tests in the class also ran startup, so the newest request is the one made by
        // this init.
        Map<String, String> startUp = server.requests("system/startup").get(server.requests("system/startup").size() - 1);
        assertEquals("6001", startUp.get("game_id"));
        assertEquals("20086", startUp.get("client_id"));
        assertEquals("127.0.0.1:18443", com.game.sdk.so.SdkSettings.wsHost);
        // The log is emptied only after the upload, so this wait orders the errorlog assertion
        // after it.
        waitFor(() -> TextUtils.isEmpty(LocalApi.getInstance().getUncaughtExceptionLog()));
        assertTrue(server.requests("system/errorlog").get(0).get("log").contains("boom"));
    }

    @Test
    public void aStartUpToggleOf2InitsAgainOnTheAlternateSettingsAndReportsOnce() throws Exception {
        int startUps = server.requests("system/startup").size();
        // Startup toggle 2 makes the SDK run startup a second time on other settings; the second
        // request carries client_id 20087 instead of 20086.
        server.setStartUp(0, null, null, 2);
        try {
            assertEquals("initSuccess 200", init());
            waitFor(() -> server.requests("system/startup").size() == startUps + 2);
            assertEquals("20087", server.requests("system/startup").get(startUps + 1).get("client_id"));
            // The sleep and idle give a second init callback time to arrive; only one entry
            // starting with init may exist.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, got.stream().filter(g -> g.startsWith("init")).count());
        } finally {
            server.setStartUp(0, null, null, 1);
            // The static alternate flag would keep later tests on the other settings, so it is
            // cleared by reflection.
            java.lang.reflect.Field alternate = SdkNative.class.getDeclaredField("alternate");
            alternate.setAccessible(true);
            alternate.set(null, false);
        }
    }

    @Test
    public void initErrorWhenTheServerIsDown() throws Exception {
        // The new server is assigned back to the static field so later tests and stopServer use
        // it.
        server.stop();
        try {
            String answer = init();
            assertTrue(answer, answer.startsWith("initError -1"));
        } finally {
            server = GameServer.start();
        }
    }

    @Test
    public void crashHandlerInstalledOnceStillReachesTheGamesHandler() throws Exception {
        List<Throwable> games = new ArrayList<>();
        // Set before init, so the SDK's handler is installed on top of this one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> games.add(e));
        init();
        // A second init must not chain the handler twice: the crash reaches the game's handler
        // exactly once.
        init();
        // Calls whichever default handler is installed now, which is the SDK's.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash-42"));
        assertEquals(1, games.size());
        assertTrue(LocalApi.getInstance().getUncaughtExceptionLog().contains("crash-42"));
    }

    @Test
    public void loginHandsOnTheDdm() throws Exception {
        init();
        User adult = login("ddm-7");
        // The ddm given to sdkloginSuccess comes back unchanged in the game's LogincallBack.
        waitFor(() -> got.contains("loginSuccess " + adult.mem_id + " ddm-7"));
    }

    @Test
    public void setRoleSubmitsTheRoleOrFailsWithTheServersMessage() throws Exception {
        init();
        User me = login();
        RoleInfo role = new RoleInfo();
        role.setServer_id("s1");
        role.setServer_name("Server 1");
        role.setRole_id("r7");
        role.setRole_name("Knight");
        role.setRole_level(9);
        SubmitRoleInfoCallBack callback = new SubmitRoleInfoCallBack() {
            @Override
            public void submitSuccess() {
                got.add("submitSuccess");
            }

            @Override
            public void submitFail(String msg) {
                got.add("submitFail " + msg);
            }
        };
        // n is counted before the three submissions; each lastAfter waits for one more entry than
        // the last.
        int n = got.size();
        sdk.setRole(role, callback);
        assertEquals("submitSuccess", lastAfter(n));
        // The server stored the submitted fields; the level comes back as the string "9".
        assertEquals("Knight", server.members.get(me.mem_id).role.get("role_name"));
        assertEquals("9", server.members.get(me.mem_id).role.get("role_level"));
        // With the role name null the submission fails with a message instead of submitting.
        role.setRole_name(null);
        sdk.setRole(role, callback);
        assertEquals("submitFail 角色信息不完整", lastAfter(n + 1));
        // The string overload receives text that is not a role and fails with its own message.
        sdk.setRole("not a role");
        assertEquals("submitFail 角色信息格式错误", lastAfter(n + 2));
    }

    @Test
    public void checkUserOrderAnswersThePaidOrderLessItsCoupon() throws Exception {
        init();
        User me = login();
        showPay(order("cp-1", 6f));
        Intent[] pay = new Intent[1];
        // Started activities are taken one at a time until the pay page appears; it carries the
        // PayPageResultBean under "data".
        waitFor(() -> (pay[0] = shadowOf(game).getNextStartedActivity()) != null && "com.xdw.hs.pay".equals(pay[0].getAction()));
        PayPageResultBean page = (PayPageResultBean) pay[0].getSerializableExtra("data");
        String orderId = page.getOrder_id();
        // Marked paid on the server, so the order check that follows finds a paid order.
        server.markPaid(orderId);
        QueryOrderInfo[] info = new QueryOrderInfo[1];
        sdk.checkUserOrder(orderId, new OnCheckUserOrderListener() {
            @Override
            public void paymentSuccess(QueryOrderInfo i) {
                info[0] = i;
            }

            @Override
            public void paymentError(String msg, int code) {
                got.add("checkUserOrder " + msg);
            }
        });
        waitFor(() -> info[0] != null);
        assertEquals("cp-1", info[0].cp_order_id);
        // A 6.00 price less the member's 1.00 coupon gives 5.00, and the coupon is gone from the
        // member afterwards.
        assertEquals("the member's 1.00 coupon is taken off", 5f, info[0].realAmount, 0f);
        assertTrue(server.members.get(me.mem_id).coupons.isEmpty());
    }

    @Test
    public void initAndPayEventsReachTheServerWithTheOrderJson() throws Exception {
        init();
        login();
        showPay(order("cp-4", 6f));
        // Event requests arrive with their fields flattened as "event-" plus the key; start_detail
        // holds the order JSON.
        waitFor(() -> server.requests("system/event").stream().anyMatch(r -> "pay".equals(r.get("event-name"))
                && r.get("event-start_detail").contains("\"cp_order_id\":\"cp-4\"")));
        assertTrue(server.requests("system/event").stream().anyMatch(r -> "init".equals(r.get("event-name")) && !r.get("event-start_time").isEmpty()));
    }

    /** FileProvider keeps the file roots it first read, and each test's app has its own temp dirs. */
    private static void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void anUpdateAtStartUpShowsThePromptWhoseConfirmDownloadsAndInstallsTheApk() throws Exception {
        // The startup reply now carries an update: an apk URL under the api_url setting, the
        // prompt text, and toggle 1.
        server.setStartUp(1, SdkNative.getSetting(game, "api_url") + "download/game-1.2.apk", "1.2 版本：新增活动", 1);
        forgetFileProviderRoots();
        try {
            // No listener: init stops at the update prompt, so the test watches dialogs instead of
            // callbacks.
            sdk.initSdk(game, null);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            ProgressDialog prompt = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals("1.2 版本：新增活动", shadowOf(prompt).getMessage().toString());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent[] install = new Intent[1];
            // Confirming starts the download; the install intent is started only after the file is
            // written.
            waitFor(() -> (install[0] = shadowOf(game).getNextStartedActivity()) != null);
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            assertTrue(prompt.getProgress() >= 99);
            // The apk is handed to the installer as a FileProvider content URI over the updateAPK
            // folder of external files.
            assertEquals("content://com.zenrotor.gamesdk.provider/update/app_sdjtest.apk", install[0].getDataString());
            // Opening the saved file as a zip with the expected asset shows the download arrived
            // whole.
            try (ZipFile apk = new ZipFile(new File(game.getExternalFilesDir("updateAPK"), "app_sdjtest.apk"))) {
                assertNotNull(apk.getEntry("assets/update.txt"));
            }
        } finally {
            forgetFileProviderRoots();
            server.setStartUp(0, null, null, 1);
            // the update leaves init unfinished, as a game that must update first
            java.lang.reflect.Field initializing = InnerSdkManager.class.getDeclaredField("initializing");
            initializing.setAccessible(true);
            // Later tests in the class call init again, so the flag the unfinished update left set
            // is cleared.
            initializing.set(sdk, false);
        }
    }

    @Test
    public void payRefusesALoggedOutPlayerBadParamsAndWhatTheServerRefuses() throws Exception {
        init();
        int n = got.size();
        showPay(order("cp-2", 6f));
        // Before login, pay is refused at once with code -1.
        assertTrue(lastAfter(n).startsWith("paymentError -1 参数错误"));
        login();
        n = got.size();
        showPay(order("cp-3", 0f));
        // Logged in but with a zero price, pay is refused with the same -1 error.
        assertTrue(lastAfter(n).startsWith("paymentError -1 参数错误"));
        showPay(order("", 6f));
        // An empty cp order id gets code 400 with its own message instead of -1.
        assertEquals("paymentError 400 订单参数错误", lastAfter(n + 1));
    }

    @Test
    public void logoutEndsTheSessionThenFailsWhenTheServerHasNoSession() throws Exception {
        init();
        User me = login();
        sdk.addLogoutListener(new OnLogoutListener() {
            @Override
            public void logoutSuccess(int type, String code, String msg) {
                got.add("logoutSuccess " + type + " " + code);
            }

            @Override
            public void logoutError(int type, String code, String msg) {
                got.add("logoutError " + type + " " + msg);
            }
        });
        int n = got.size();
        sdk.logout();
        // Type 1 with code 200; the token is then gone both from the local store and from the
        // server's member.
        assertEquals("logoutSuccess 1 200", lastAfter(n));
        assertFalse(com.game.sdk.db.LoginTokenStore.hasToken());
        assertNull(server.members.get(me.mem_id).token);
        sdk.logout();
        // With no session left, the second logout fails with the same type 1.
        assertEquals("logoutError 1 请先登录", lastAfter(n + 1));
    }

    /**
     * Called only while this instance is registered with EventBus, during the reload test.
     */
    @Subscribe
    public void onReload(ReloadEvent e) {
        got.add("ReloadEvent");
    }

    @Test
    public void reloadLogsOutAndPostsReloadEvent() throws Exception {
        init();
        login();
        // Registered after login and unregistered in finally, so no other test's events reach got
        // through this method.
        EventBus.getDefault().register(this);
        try {
            sdk.reload();
            waitFor(() -> got.contains("ReloadEvent"));
            // Besides the event, reload reports a logout to the server with status "1".
            waitFor(() -> server.requests("system/event").stream().anyMatch(r -> "logout".equals(r.get("event-name")) && "1".equals(r.get("event-status"))));
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
