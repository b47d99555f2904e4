/*
 * Drives the login screen that showLogin opens, using the ScreenTestBase helpers find, type,
 * click, open and waitFor against a local GameServer. Tests seed and read the server's members and
 * smsCodes maps. Each way ends in a callback recorded in got, as "loginSuccess <memId>" or
 * "loginError <code>". The ways covered are account, phone code, guest, carrier one-key and
 * TapTap, plus phone binding, the real-name page, saved accounts, the consent box and the
 * anti-addiction screen. beforeInit is a hook whose settings the init-time pre-login sees.
 */
package com.zenrotor.sdkmaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.Gson;
import com.zenrotor.sdkmaster.ui.activity.FloatMenuWebActivity;
import com.zenrotor.sdkmaster.ui.activity.MasterActivity;
import com.zenrotor.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** showLogin → the login screen, and each login way to the game's loginSuccess / loginError. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends ScreenTestBase {

    @Override
    void beforeInit() {
        // a carrier SIM, so the one-key SDK's pre-login succeeds during init
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
    }

    /**
     * Depth-first search that returns the first CheckBox under v, or null if there is none. It is
     * used to find the consent box.
     */
    private static CheckBox box(View v) {
        if (v instanceof CheckBox) return (CheckBox) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CheckBox c = box(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    private MasterActivity agreedLogin() throws Exception {
        MasterActivity m = showLogin();
        // Ticking the box first means no consent card comes up when a login way is tried, as it
        // does in untickedBoxStopsEveryWay.
        box(m.getWindow().getDecorView()).setChecked(true);
        return m;
    }

    private void accountLogin(MasterActivity m, String name, String pwd) {
        ((View) find(m, "输入手机号或账号").getParent()).performClick();
        type(m, "输入手机号或账号", name);
        type(m, "验证码或密码", pwd);
        click(m, "登录");
    }

    @Test
    public void accountLoginBindsAPhoneThenTheRealNamePageFinishesIt() throws Exception {
        MasterActivity m = agreedLogin();
        accountLogin(m, "alice", "pw1");
        // A new account has no phone, so the bind-phone page follows the login.
        waitFor(() -> find(m, "绑定手机号") != null);
        type(m, "输入手机号", "13800000001");
        click(m, "获取验证码");
        // The code can be read from server.smsCodes only once the send has reached the server.
        waitFor(() -> server.smsCodes.containsKey("13800000001"));
        type(m, "输入验证码", server.smsCodes.get("13800000001"));
        click(m, "绑定");
        FloatMenuWebActivity page = (FloatMenuWebActivity) open(FloatMenuWebActivity.class);
        assertTrue(page.getIntent().getStringExtra("url").contains("page/realname"));
        // Opening the real-name page finishes the login screen.
        waitFor(m::isFinishing);
        page.onBackPressed();
        // The real-name page stays open when back is pressed.
        assertTrue("forbid_back_close keeps the real-name page", !page.isFinishing());
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        FloatMenuWebActivity.JsBridge js = (FloatMenuWebActivity.JsBridge) shadowOf(web).getJavascriptInterface(FloatMenuWebActivity.JS_NAME);
        // A status 2 result handed to the bridge as if the page sent it. This completes the login
        // that binding left pending.
        js.authIdentify("{\"status\":2,\"real_name\":\"爱丽丝\",\"id_card\":\"110101199001011234\",\"birthday\":\"1990-01-01\"}");
        // The server assigns memId, so it is looked up by username.
        String memId = server.members.values().stream().filter(x -> "alice".equals(x.username)).findFirst().get().memId;
        waitFor(() -> got.contains("loginSuccess " + memId));
        waitFor(page::isFinishing);
    }

    @Test
    public void theAccountLoginOffersTheAccountsSavedOnThisDeviceNewestFirst() throws Exception {
        // Logging in as carol and then dave saves both accounts on the device. Waiting for the
        // bind page only confirms that each login went through.
        for (String name : new String[]{"carol", "dave"}) {
            MasterActivity m = agreedLogin();
            accountLogin(m, name, "pw");
            waitFor(() -> find(m, "绑定手机号") != null);
        }
        MasterActivity m = agreedLogin();
        ((View) find(m, "输入手机号或账号").getParent()).performClick();
        ViewGroup panel = (ViewGroup) find(m, "dave").getParent();
        // dave's row sits directly before carol's, so the newest account comes first.
        assertEquals(panel.indexOfChild(find(panel, "dave")) + 1, panel.indexOfChild(find(panel, "carol")));
        find(panel, "carol").performClick();
        assertEquals("carol", ((EditText) find(panel, "输入手机号或账号")).getText().toString());
    }

    @Test
    public void aMinorEnteredOnTheRealNamePageIsRecordedAndGetsTheAntiScreenAtEveryLogin() throws Exception {
        // tom already has a phone, so no bind page appears. He has no real name, so the real-name
        // page opens straight after the login.
        GameServer.Member tom = member("900002", "tom", "13700000004"); // a phone bound, no real name yet
        accountLogin(agreedLogin(), "tom", "pw");
        FloatMenuWebActivity page = (FloatMenuWebActivity) open(FloatMenuWebActivity.class);
        // the page's form submit, then its answer's script handing the result to the bridge
        HttpURLConnection submit = (HttpURLConnection) new URL(page.getIntent().getStringExtra("url")).openConnection();
        submit.setDoOutput(true);
        submit.getOutputStream().write("real_name=%E6%B1%A4%E5%A7%86&id_card=11010120150601001X".getBytes(StandardCharsets.UTF_8));
        String answer = new String(submit.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ((FloatMenuWebActivity.JsBridge) shadowOf(web).getJavascriptInterface(FloatMenuWebActivity.JS_NAME))
                .authIdentify(new Gson().fromJson(answer.replaceFirst("(?s).*authIdentify\\((.*)\\);.*", "$1"), String.class));
        // The submitted identity makes tom a minor, so the anti screen opens now and again at the
        // next login. The server keeps the birthday it derived from the id card.
        assertEquals("com.xdw.hs.anti", open(MasterActivity.class).getIntent().getAction());
        accountLogin(agreedLogin(), "tom", "pw");
        assertEquals("com.xdw.hs.anti", open(MasterActivity.class).getIntent().getAction());
        assertEquals("2015-06-01", tom.birthday);
    }

    @Test
    public void phoneCodeLogin() throws Exception {
        MasterActivity m = agreedLogin();
        ((View) find(m, "输入手机号或账号").getParent()).performClick();
        type(m, "输入手机号或账号", "13900000002");
        click(m, "获取验证码");
        // Waiting for the toast makes sure the screen has the send's answer before the code is
        // typed.
        waitFor(() -> "验证码已发送".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())); // the screen took the send's answer
        type(m, "验证码或密码", server.smsCodes.get("13900000002"));
        click(m, "登录");
        waitFor(() -> got.stream().anyMatch(s -> s.startsWith("loginSuccess")));
        GameServer.Member member = server.members.values().stream().filter(x -> "13900000002".equals(x.mobile)).findFirst().get();
        // The message shows got and the memId if the match fails.
        assertTrue(got + " " + member.memId, got.contains("loginSuccess " + member.memId));
        waitFor(m::isFinishing);
    }

    @Test
    public void tryPlayLogin() throws Exception {
        MasterActivity m = agreedLogin();
        ((View) find(m, "输入手机号或账号").getParent()).performClick();
        click(m, "游客试玩");
        waitFor(() -> got.stream().anyMatch(s -> s.startsWith("loginSuccess")));
        String memId = got.get(got.size() - 1).substring("loginSuccess ".length());
        assertEquals("tryplay", server.members.get(memId).via);
    }

    @Test
    public void oneKeyLoginThroughTheCarrierPage() throws Exception {
        MasterActivity m = agreedLogin();
        ((View) find(m, "一键登录").getParent()).performClick();
        // The carrier page is a Dialog, found as the latest one showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog page = ShadowDialog.getLatestDialog();
        find(page.getWindow().getDecorView(), "本机号码一键登录").performClick();
        // the privacy box is unticked: the style's own alert asks first
        find(page.getWindow().getDecorView(), "同意并登录").performClick();
        waitFor(() -> got.stream().anyMatch(s -> s.startsWith("loginSuccess")));
        // 13 is the length of "loginSuccess ", so the substring is the memId.
        assertEquals("oauth", server.members.get(got.get(got.size() - 1).substring(13)).via);
        assertTrue(server.members.get(got.get(got.size() - 1).substring(13)).username.startsWith("onekey:"));
    }

    @Test
    public void tapTapLogin() throws Exception {
        sdk.initTapTapSDK(game, "tap-client-1", "secret", false);
        MasterActivity m = agreedLogin();
        ((ViewGroup) find(m, "一键登录").getParent().getParent()).getChildAt(1).performClick();
        waitFor(() -> got.stream().anyMatch(s -> s.startsWith("loginSuccess")));
        assertTrue(server.members.get(got.get(got.size() - 1).substring(13)).username.startsWith("taptap:"));
    }

    @Test
    public void untickedBoxStopsEveryWayUntilTheConsentCardIsAgreed() throws Exception {
        MasterActivity m = showLogin();
        View row = (View) find(m, "输入手机号或账号").getParent();
        row.performClick();
        // With the box unticked, clicking the row shows the consent card instead of the panel.
        // Refusing closes the card and leaves the panel shut.
        assertNotNull(find(m, "拒绝"));
        click(m, "拒绝");
        waitFor(() -> find(m, "拒绝") == null);
        assertNull(find(m, "游客试玩"));
        row.performClick();
        // Agreeing opens the panel and ticks the box.
        click(m, "同意并登录");
        assertNotNull(find(m, "游客试玩"));
        assertTrue(box(m.getWindow().getDecorView()).isChecked());
    }

    @Test
    public void wrongPasswordIsALoginErrorAndTheScreenStays() throws Exception {
        MasterActivity m = agreedLogin();
        accountLogin(m, "bob", "right");
        waitFor(() -> find(m, "绑定手机号") != null);
        // Back leaves the bind page for the login screen, which the wrong password is then tried
        // on.
        m.onBackPressed();
        accountLogin(m, "bob", "wrong");
        // A wrong password comes back as loginError 1002, and the screen stays open.
        waitFor(() -> got.contains("loginError 1002"));
        assertTrue(!m.isFinishing());
    }

    @Test
    public void failedAntiAddictionCheckOpensTheAntiScreen() throws Exception {
        GameServer.Member kid = member("900001", "kid", "13700000003");
        kid.realName = "小明";
        kid.birthday = "2015-06-01";
        accountLogin(agreedLogin(), "kid", "pw");
        MasterActivity anti = (MasterActivity) open(MasterActivity.class);
        assertEquals("com.xdw.hs.anti", anti.getIntent().getAction());
        assertEquals(kid.memId, anti.getIntent().getStringExtra("uid"));
        // The seeded birthday makes kid a minor, so the check fails and the anti screen opens for
        // that uid.
        assertNotNull(find(anti, "根据防沉迷规定，未成年人当前时段无法进入游戏"));
        click(anti, "我知道了");
        // Acknowledging the notice ends in loginError 400, with no loginSuccess.
        waitFor(() -> got.contains("loginError 400"));
        assertTrue(got.stream().noneMatch(s -> s.startsWith("loginSuccess")));
    }

    /** An account member with password pw and a phone bound, kept on the stand-in server. */
    private static GameServer.Member member(String memId, String username, String mobile) {
        // Stored in server.members keyed by memId. accountLogin with "pw" matches it, and the
        // phone already bound skips the bind page.
        GameServer.Member m = new GameServer.Member();
        m.memId = memId;
        m.username = username;
        m.password = "pw";
        m.via = "account";
        m.mobile = mobile;
        server.members.put(memId, m);
        return m;
    }
}
