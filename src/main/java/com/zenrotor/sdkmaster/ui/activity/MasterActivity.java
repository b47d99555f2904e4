/*
 * Builds every screen in code on one white FrameLayout root and picks the flow from the intent
 * action in onCreate. Login screens hand credentials to InnerSdkManager and route its answer
 * through loginCallback and then loginDone, which either finishes or swaps in the bind panel. The
 * pay and anti screens report their outcome to InnerSdkManager from the confirm button or
 * onBackPressed. Sub-screens are panels laid over the root by newPanel, and only one exists at a
 * time, so back removes the panel first and leaves the login flow only from the chooser.
 */
package com.zenrotor.sdkmaster.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.game.sdk.db.impl.AccountDbHelper;
import com.google.gson.Gson;
import com.taptap.sdk.login.TapTapLogin;
import com.zenrotor.sdkjar.util.YLDialogManager;
import com.zenrotor.gamesdk.listener.TencentRichAuthCallBack;
import com.zenrotor.sdkmaster.https.BaseServerCallback;
import com.zenrotor.sdkmaster.https.NetworkApi;
import com.zenrotor.sdkmaster.inner.InnerSdkManager;
import com.zenrotor.sdkmaster.model.Mem;
import com.zenrotor.sdkmaster.model.Oauth;
import com.zenrotor.sdkmaster.model.PayPageResultBean;
import com.zenrotor.sdkmaster.model.Sms;
import com.zenrotor.sdkmaster.model.User;
import com.zenrotor.sdkmaster.ui.view.newloginview.SelectLoginNewView;
import com.zenrotor.sdkmaster.utils.TToast;
import com.zenrotor.sdkmaster.utils.TencentRichAuth;

/**
 * The SDK's own screen, by intent action: {@code com.xdw.hs.login} (login ways, phone binding),
 * {@code com.xdw.hs.pay} (the order and its result) and {@code com.xdw.hs.anti} (anti-addiction
 * notice). The requests and results go through InnerSdkManager's login and pay back end.
 */
public class MasterActivity extends FragmentActivity {
    private final InnerSdkManager sdk = InnerSdkManager.getInstance();
    private FrameLayout root;
    /**
     * The one panel shown over the login chooser, or the pay or anti screen; newPanel replaces it
     * and onBackPressed removes it for the login flow.
     */
    private LinearLayout panel;
    private String action;
    /** The phone a login code was sent to; a login with that phone then uses the code. */
    private String smsPhone;
    /**
     * Set once the pay button is pressed, so a later back press no longer reports a cancelled
     * payment.
     */
    private boolean paid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);
        // Any action other than pay or anti, including none, falls through to the login chooser.
        action = getIntent().getAction();
        if ("com.xdw.hs.pay".equals(action)) showPay();
        else if ("com.xdw.hs.anti".equals(action)) showAnti();
        else showSelectLogin();
    }

    // ---------------- login ----------------

    private void showSelectLogin() {
        // The chooser is added straight to root, not as a panel, so it stays beneath every panel
        // and is only left by finishing.
        SelectLoginNewView select = new SelectLoginNewView(this);
        select.setLoginActionListener(type -> {
            // Any type other than one-click or third-party opens the account panel.
            if (type == SelectLoginNewView.LoginType.ONE_CLICK) oneKeyLogin();
            else if (type == SelectLoginNewView.LoginType.THIRD_PARTY) tapLogin();
            else showAccountLogin();
        });
        select.setAgreementActionListener(new SelectLoginNewView.OnAgreementActionListener() {
            @Override
            public void onUserAgreementClick() {
                openWeb(NetworkApi.getInstance().userAgreementApi());
            }

            @Override
            public void onPrivacyPolicyClick() {
                openWeb(NetworkApi.getInstance().userPrivacyApi());
            }
        });
        root.addView(select);
    }

    /**
     * Agreement pages open in the SDK's WebView screen on top of this one, which stays open
     * beneath.
     */
    private void openWeb(String url) {
        startActivity(new Intent(this, FloatMenuWebActivity.class).putExtra("url", url));
    }

    private void oneKeyLogin() {
        // When one-click cannot be used, the user is told and sent straight to account login
        // instead of staying on the chooser.
        if (!TencentRichAuth.isTencentChannel() || !TencentRichAuth.isOneKeyLoginAvailable()) {
            TToast.show(this, "本机号码一键登录不可用，请使用其他方式登录");
            showAccountLogin();
            return;
        }
        // The root size is converted from pixels to dp: at density 3, a 1080×2340 px root gives
        // 360×780.
        float d = getResources().getDisplayMetrics().density;
        TencentRichAuth.getToken((int) (root.getWidth() / d), (int) (root.getHeight() / d), new TencentRichAuthCallBack() {
            @Override
            public void onTencentTokenSuccess(String token, String carrier) {
                // The carrier token goes in as a onekey oauth login with no open id; username is
                // null because no account was typed.
                sdk.THLogin(new Oauth("onekey", token, null), loginCallback(null));
            }

            @Override
            public void onTencentTokenFailure(String msg) {
                TToast.show(MasterActivity.this, TextUtils.isEmpty(msg) ? "一键登录失败" : msg);
            }

            // A cancel leaves the chooser as it is, with no toast and no report.
            @Override
            public void onTencentCancel() {
            }
        });
    }

    private void tapLogin() {
        TapTapLogin.loginWithScopes(this, new String[]{"public_profile"}, new TapTapLogin.Callback() {
            @Override
            public void onSuccess(String openId, String accessToken) {
                // TapTap's access token and open id are sent as a taptap oauth login.
                sdk.THLogin(new Oauth("taptap", accessToken, openId), loginCallback(null));
            }

            @Override
            public void onFail(String msg) {
                TToast.show(MasterActivity.this, msg);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /** Account + password, or phone + login code, or a try-play account. */
    private void showAccountLogin() {
        LinearLayout p = newPanel("账号登录");
        final EditText account = field(p, "输入手机号或账号", InputType.TYPE_CLASS_TEXT);
        // the accounts logged in on this device, latest first: a tap fills the account field
        for (final String name : AccountDbHelper.getInstance(this).getUsernames()) text(p, name).setOnClickListener(v -> account.setText(name));
        // Holds either a password or a login code; which one is decided at login time from
        // smsPhone.
        final EditText secret = field(p, "验证码或密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(p, "获取验证码", v -> {
            final String phone = account.getText().toString().trim();
            // Only 11-digit numbers starting with 1 get a code; see isPhone.
            if (!isPhone(phone)) { TToast.show(this, "请输入正确的手机号"); return; }
            sdk.send(new Sms(phone, null), new BaseServerCallback() {
                @Override
                public void onSuccess(Object data, String msg) {
                    // Remembered only after the send succeeds, so a failed send leaves that number
                    // logging in by password.
                    smsPhone = phone;
                    TToast.show(MasterActivity.this, "验证码已发送");
                }

                @Override
                protected void onError(int code, String msg) {
                    TToast.show(MasterActivity.this, msg);
                }
            });
        });
        button(p, "登录", v -> {
            String name = account.getText().toString().trim(), pwd = secret.getText().toString().trim();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) { TToast.show(this, "请输入账号和密码或验证码"); return; }
            // Example: after a code is sent to 13900000000, typing that number again logs in by
            // code, while any other name, or that number before a code was sent, logs in by
            // password.
            if (name.equals(smsPhone)) sdk.loginwithPhonecode(new Sms(name, pwd), loginCallback(name));
            else sdk.MTLogin(new Mem(name, pwd), loginCallback(name));
        });
        // Try-play passes a null username, like the one-click and TapTap logins.
        button(p, "游客试玩", v -> sdk.fasterTryPlay(loginCallback(null)));
    }

    private static boolean isPhone(String s) {
        // Matches the whole string: a 1 followed by exactly ten digits, so 13912345678 passes,
        // while 1391234567 and +8613912345678 fail.
        return s.matches("1\\d{10}");
    }

    /** A login answer: the member goes to sdkloginSuccess; an error to loginError, the screen stays. */
    private BaseServerCallback loginCallback(final String username) {
        // One callback shape serves all logins; username is the typed account, or null for
        // one-click, TapTap and try-play.
        return new BaseServerCallback() {
            @Override
            public void onSuccess(Object data, String msg) {
                Gson gson = new Gson();
                // The answer may already be a User; any other parsed object is written back to
                // JSON and read as User, so mem_id and the other fields are matched by name.
                User user = data instanceof User ? (User) data : gson.fromJson(gson.toJson(data), User.class);
                // Handing on continues in loginDone, which finishes this screen or opens the bind
                // panel; the screen stays open until then.
                sdk.sdkloginSuccess(username, user.mem_id, sdk.getDdm(), user, loginDone(user));
            }

            @Override
            protected void onError(int code, String msg) {
                TToast.show(MasterActivity.this, msg);
                // The error is shown and reported, but the current panel stays so the user can
                // retry.
                sdk.loginError(false, code, msg);
            }
        };
    }

    /** Called once the login is handed on: closes the screen, or asks for a phone to bind first. */
    private BaseServerCallback loginDone(final User user) {
        return new BaseServerCallback() {
            @Override
            public void onSuccess(Object data, String msg) {
                // The success message doubles as a signal: "NEED_BIND:abc" opens the bind panel
                // with token "abc", while a null or any other message finishes the activity.
                if (msg != null && msg.startsWith("NEED_BIND:")) showBind(user, msg.substring("NEED_BIND:".length()));
                else finish();
            }
        };
    }

    private void showBind(final User user, final String token) {
        LinearLayout p = newPanel("绑定手机号");
        final EditText phone = field(p, "输入手机号", InputType.TYPE_CLASS_PHONE);
        final EditText code = field(p, "输入验证码", InputType.TYPE_CLASS_NUMBER);
        // The code request carries the member id from the login answer and the phone typed so far.
        button(p, "获取验证码", v -> sdk.bindSend(user.mem_id, new Sms(phone.getText().toString().trim(), null), new BaseServerCallback() {
            @Override
            public void onSuccess(Object data, String msg) {
                TToast.show(MasterActivity.this, "验证码已发送");
            }

            @Override
            protected void onError(int c, String msg) {
                TToast.show(MasterActivity.this, msg);
            }
        }));
        // Binding sends the typed phone and code with the token cut from the NEED_BIND message.
        button(p, "绑定", v -> sdk.bindMobile(phone.getText().toString().trim(), code.getText().toString().trim(), token, new BaseServerCallback() {
            @Override
            public void onSuccess(Object data, String msg) {
                // Completion goes through the same loginDone check, so a plain answer finishes the
                // screen.
                sdk.sdkBindLoginSuccess(loginDone(null));
            }

            @Override
            protected void onError(int c, String msg) {
                TToast.show(MasterActivity.this, msg);
            }
        }));
    }

    // ---------------- pay ----------------

    private void showPay() {
        // The order bean must be present: its price and order id are read here and again in
        // onBackPressed.
        final PayPageResultBean bean = (PayPageResultBean) getIntent().getSerializableExtra("data");
        // cp_id 0 means no coupon, and the price extra is then ignored.
        int cpId = getIntent().getIntExtra("cp_id", 0);
        float cpPrice = getIntent().getFloatExtra("price", 0f);
        final float money = bean.getProduct_price();
        LinearLayout p = newPanel("订单支付");
        text(p, "商品：" + getIntent().getStringExtra("product_name"));
        text(p, "金额：¥" + money);
        if (cpId != 0) text(p, "优惠券：" + getIntent().getStringExtra("title") + "  -¥" + cpPrice);
        // Example: a price of 30 with a coupon of 5 shows 25.0, and a coupon of 40 on 30 is
        // clamped to 0.0; this figure is only displayed, and queryOrder below gets the full money.
        text(p, "实付：¥" + Math.max(0f, money - (cpId != 0 ? cpPrice : 0f)));
        button(p, "确认支付", v -> {
            // Set before the query, so backing out afterwards no longer reports a cancel.
            paid = true;
            YLDialogManager.getInstance().showDialog(this, "正在查询支付结果…");
            // The query receives this activity, the order id, the full price and the given text.
            sdk.queryOrder(this, bean.getOrder_id(), money, "支付未完成");
        });
        // Cancel goes through onBackPressed, so it reports exactly as the back key does.
        button(p, "取消", v -> onBackPressed());
    }

    // ---------------- anti-addiction ----------------

    private void showAnti() {
        LinearLayout p = newPanel("防沉迷提示");
        // The server's antiMsg is shown when set; otherwise a fixed notice is shown.
        text(p, TextUtils.isEmpty(sdk.antiMsg) ? "根据国家防沉迷规定，当前时段无法进入游戏。" : sdk.antiMsg);
        button(p, "我知道了", v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        // Each flow reports its own outcome before finishing; only the login flow with a panel
        // open stays.
        if ("com.xdw.hs.pay".equals(action)) {
            // Reports -2 with the product price as a cancel, but only when the pay button was
            // never pressed.
            if (!paid) sdk.paymentError(-2, "取消支付", ((PayPageResultBean) getIntent().getSerializableExtra("data")).getProduct_price());
        } else if ("com.xdw.hs.anti".equals(action)) {
            // Leaving the anti notice is reported as login error 400 with the server message, or a
            // fixed one when it is empty.
            sdk.loginError(false, 400, TextUtils.isEmpty(sdk.antiMsg) ? "防沉迷限制" : sdk.antiMsg);
        } else if (panel != null) {
            root.removeView(panel);
            panel = null;
            return;
        } else {
            // Back on the chooser itself is reported as a cancelled login.
            sdk.loginCancel();
        }
        finish();
    }

    // ---------------- view helpers ----------------

    private LinearLayout newPanel(String title) {
        // Keeps at most one panel: account login replaced by bind leaves only bind, and one back
        // press then returns to the chooser.
        if (panel != null) root.removeView(panel);
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(Color.WHITE);
        // Clickable so taps on empty panel space are consumed and do not reach the chooser below.
        panel.setClickable(true);
        // 20 dp in pixels: at density 2.0 this is 40 px on each side.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        TextView t = text(panel, title);
        t.setTextSize(18);
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return panel;
    }

    private TextView text(LinearLayout p, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(Color.DKGRAY);
        p.addView(t);
        return t;
    }

    private EditText field(LinearLayout p, String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(type);
        e.setSingleLine();
        p.addView(e, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return e;
    }

    private void button(LinearLayout p, String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setOnClickListener(l);
        p.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
