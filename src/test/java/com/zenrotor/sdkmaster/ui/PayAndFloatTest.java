/*
 * Covers what follows a guest login: the pay screen, the float ball with its dots and user center,
 * the push service, share and the exit dialog. tryPlay logs in through the consent card and
 * returns the memId. payScreen calls showPay and returns the pay activity it opens. Tests mark
 * orders paid through server, call the JsBridge directly, replay the push service's starts and
 * stops, and compare the results with the callbacks recorded in got.
 */
package com.zenrotor.sdkmaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenrotor.gamesdk.listener.OnDialogListener;
import com.zenrotor.gamesdk.listener.OnPaymentListener;
import com.zenrotor.gamesdk.model.CustomPayParam;
import com.zenrotor.gamesdk.model.PaymentCallbackInfo;
import com.zenrotor.gamesdk.model.PaymentErrorMsg;
import com.zenrotor.gamesdk.model.RoleInfo;
import com.zenrotor.sdkmaster.SdkConstant;
import com.zenrotor.sdkmaster.ui.activity.FloatMenuWebActivity;
import com.zenrotor.sdkmaster.ui.activity.MasterActivity;
import com.zenrotor.sdkmaster.ui.activity.SelectShareTypeActivity;
import com.zenrotor.sdkmaster.utils.MasterWSClientService;
import com.zenrotor.server.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/** After a login: the pay screen, the float ball with its dots and user center, share, exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class PayAndFloatTest extends ScreenTestBase {

    /**
     * The box starts unticked, so agreeing on the consent card ticks it before the guest button is
     * used.
     */
    private String tryPlay() throws Exception {
        MasterActivity m = showLogin();
        ((View) find(m, "输入手机号或账号").getParent()).performClick();
        click(m, "同意并登录");
        click(m, "游客试玩");
        waitFor(() -> got.stream().anyMatch(s -> s.startsWith("loginSuccess")));
        return got.get(got.size() - 1).substring("loginSuccess ".length());
    }

    /**
     * Checks the ¥1 new-member coupon each time a ¥6 screen opens.
     */
    private MasterActivity payScreen() throws Exception {
        MasterActivity pay = payScreen(6f);
        // a new member's coupon (¥1) is offered against the ¥6 order
        assertNotNull(find(pay, "优惠券：新人礼券  -¥1.0"));
        return pay;
    }

    /** The pay screen the game's showPay opens, not within 300 ms of the last showPay, which it refuses. */
    private MasterActivity payScreen(float price) throws Exception {
        // Sleeping past 300 ms keeps this showPay from being refused when a previous one ran just
        // before.
        Thread.sleep(310);
        CustomPayParam p = new CustomPayParam();
        p.setCp_order_id("cp-1");
        p.setProduct_id("gem60");
        p.setProduct_name("60钻石");
        p.setProduct_price(price);
        RoleInfo role = new RoleInfo();
        p.setRole(role);
        // Records "paymentSuccess <money>" or "paymentError <code>" in got.
        sdk.showPay(p, new OnPaymentListener() {
            public void paymentSuccess(PaymentCallbackInfo i) { got.add("paymentSuccess " + i.money); }
            public void paymentError(PaymentErrorMsg e) { got.add("paymentError " + e.code); }
        });
        MasterActivity pay = (MasterActivity) open(MasterActivity.class);
        assertEquals("com.xdw.hs.pay", pay.getIntent().getAction());
        assertNotNull(find(pay, "商品：60钻石"));
        return pay;
    }

    @Test
    public void paidOrderReachesPaymentSuccess() throws Exception {
        tryPlay();
        MasterActivity pay = payScreen();
        // Marks every order the preorder created as paid on the server, so confirming finds it
        // paid.
        server.orders.keySet().forEach(server::markPaid);
        click(pay, "确认支付");
        // The listener receives 6.0, the order price.
        waitFor(() -> got.contains("paymentSuccess 6.0"));
        assertTrue(pay.isFinishing());
        // a two-decimal price reaches the preorder, the pay screen and the listener unchanged
        pay = payScreen(0.53f);
        // The 0.53f float is shown as ¥0.53 and reported as 0.53, with no rounding drift.
        assertNotNull(find(pay, "实付：¥0.53"));
        server.orders.keySet().forEach(server::markPaid);
        click(pay, "确认支付");
        waitFor(() -> got.contains("paymentSuccess 0.53"));
    }

    @Test
    public void unpaidOrderAndCancelReachPaymentError() throws Exception {
        tryPlay();
        MasterActivity pay = payScreen();
        click(pay, "确认支付");
        // Confirming an unpaid order gives code -1, and backing out of the screen gives -2.
        waitFor(() -> got.contains("paymentError -1"));
        MasterActivity again = payScreen();
        again.onBackPressed();
        waitFor(() -> got.contains("paymentError -2"));
    }

    @Test
    public void floatBallShowsDotsAndOpensTheUserCenterWithTheJsBridge() throws Exception {
        tryPlay();
        View[] dot = new View[2];
        // The one-element array lets the lambda keep each dot it finds. The wait ends once both
        // dots are visible.
        waitFor(() -> (dot[0] = game.getWindow().getDecorView().findViewWithTag("wsim_dot")) != null
                && dot[0].getVisibility() == View.VISIBLE
                && (dot[1] = game.getWindow().getDecorView().findViewWithTag("cp_dot")).getVisibility() == View.VISIBLE);
        game.getWindow().getDecorView().findViewWithTag("float_ball").performClick();
        game.getWindow().getDecorView().findViewWithTag("user_center").performClick();
        // Opening the user center hides the wsim dot.
        assertEquals(View.GONE, dot[0].getVisibility());
        FloatMenuWebActivity center = (FloatMenuWebActivity) open(FloatMenuWebActivity.class);
        assertEquals("com.yl.survey", center.getIntent().getAction());
        WebView web = (WebView) ((ViewGroup) center.findViewById(android.R.id.content)).getChildAt(0);
        FloatMenuWebActivity.JsBridge js = (FloatMenuWebActivity.JsBridge) shadowOf(web).getJavascriptInterface(FloatMenuWebActivity.JS_NAME);
        // The bridge hands the page the current user token and the app id.
        assertEquals(SdkConstant.userToken, js.getToken());
        assertEquals("10086", js.getAppId());
        center.onBackPressed();
        assertTrue(center.isFinishing());
    }

    @Test
    public void pageSwitchFloatOnTheWebViewThreadHidesAndShowsTheBall() throws Exception {
        tryPlay();
        View decor = game.getWindow().getDecorView();
        waitFor(() -> decor.findViewWithTag("user_center") != null);
        decor.findViewWithTag("user_center").performClick();
        FloatMenuWebActivity page = (FloatMenuWebActivity) open(FloatMenuWebActivity.class);
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        FloatMenuWebActivity.JsBridge js = (FloatMenuWebActivity.JsBridge) shadowOf(web).getJavascriptInterface(FloatMenuWebActivity.JS_NAME);
        for (int status : new int[]{0, 1}) {
            // switchFloat is called off the main thread. get waits for it and rethrows anything it
            // threw.
            FutureTask<Void> call = new FutureTask<>(() -> js.switchFloat(status), null); // a WebView calls on its own thread
            new Thread(call).start();
            call.get();
            // Status 0 removes the ball and 1 brings it back.
            waitFor(() -> (decor.findViewWithTag("float_ball") != null) == (status == 1));
            // Hiding the ball also stops the push service.
            if (status == 0) assertNotNull(shadowOf(game.getApplication()).getNextStoppedService());
        }
    }

    @Test
    public void twoShowFloatViewsLeaveOnePushConnectionAndEachMessageReachesTheGameOnce() throws Exception {
        // The push server listens on SdkSettings.wsHost and is stopped in finally, even if an
        // assertion fails.
        PushServer push = PushServer.start(com.game.sdk.so.SdkSettings.wsHost);
        try {
            List<String> pushed = new ArrayList<>();
            game.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    pushed.add(i.getStringExtra("message"));
                }
            }, new IntentFilter("com.xdw.ddm.mascontent"), Context.RECEIVER_NOT_EXPORTED);
            tryPlay();
            waitFor(() -> game.getWindow().getDecorView().findViewWithTag("float_ball") != null);
            sdk.showFloatView();
            sdk.showFloatView();
            // as Android runs them: the first start creates the service, each stop ends it and the next start makes it anew
            ShadowApplication app = shadowOf(game.getApplication());
            // Robolectric only records start and stop requests, so this replays them. It creates
            // one service, and for each stop it destroys that service and builds the next from the
            // next start.
            ServiceController<MasterWSClientService> s = Robolectric.buildService(MasterWSClientService.class, app.getNextStartedService()).create().startCommand(0, 1);
            while (app.getNextStoppedService() != null) {
                s.destroy();
                s = Robolectric.buildService(MasterWSClientService.class, app.getNextStartedService()).create().startCommand(0, 1);
            }
            MasterWSClientService live = s.get();
            // After the live connection opens, the sleep gives any second connection time to open
            // too.
            waitFor(() -> live.client.isOpen());
            Thread.sleep(500);
            // push returns how many connections it reached, so 1 proves a single connection.
            assertEquals(1, push.push("{\"type\":\"im\",\"count\":1}"));
            waitFor(() -> !pushed.isEmpty());
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // After extra time and an idle loop, the message still arrived only once.
            assertEquals(1, pushed.size());
            s.destroy();
        } finally {
            push.stop(1000);
        }
    }

    @Test
    public void shareOpensTheShareScreenWithTheText() throws Exception {
        tryPlay();
        sdk.share("来玩吧");
        SelectShareTypeActivity share = (SelectShareTypeActivity) open(SelectShareTypeActivity.class);
        click(share, "分享给好友");
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("来玩吧", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exitDialogAnswersTheGame() {
        sdk.showExitDialog(game, "退出", new OnDialogListener() {
            public void onConfirm() { got.add("confirm"); }
            public void onCancel() { got.add("cancel"); }
        });
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sdk.showExitDialog(game, "退出", new OnDialogListener() {
            public void onConfirm() { got.add("confirm"); }
            public void onCancel() { got.add("cancel"); }
        });
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "init" comes from SDK init. cancel and confirm follow in the order the buttons were
        // pressed.
        assertEquals("[init, cancel, confirm]", got.toString());
    }
}
