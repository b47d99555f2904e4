// Stand-in for the one-key (carrier number) login SDK. It reads the SIM from TelephonyManager:
// init and pre-login answer 1022, the auth page opens with 1000 and login gives 1000 with a token
// made from the app id, operator and number (one number, one member); back on the page gives
// 1011. Every answer is posted through a Handler on the main looper, never inside the call.
package com.shlogin.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.shlogin.sdk.listener.GetPhoneInfoListener;
import com.shlogin.sdk.listener.InitListener;
import com.shlogin.sdk.listener.OneKeyLoginListener;
import com.shlogin.sdk.listener.OpenLoginAuthListener;
import com.shlogin.sdk.tool.LoginUIConfig;

import org.json.JSONObject;

public class OneKeyLoginManager {
    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private String appId;
    private boolean phoneInfoOk;
    private LoginUIConfig config;
    private Dialog page;
    private CheckBox privacyBox;
    private Button loginButton;
    private ProgressBar loading;

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, InitListener l) {
        this.context = context;
        this.appId = appId;
        boolean ok = !TextUtils.isEmpty(appId) && !"-1".equals(appId);
        post(() -> l.getInitStatus(ok ? 1022 : 1023, json(ok ? 0 : 1023, ok ? "初始化成功" : "appId为空", null)));
    }

    /**
     * Only the SIM's operator code is read here, whereas the real SDK pre-fetches the number over
     * the carrier network, which this stub never contacts.
     */
    public void getPhoneInfo(GetPhoneInfoListener l) {
        String op = context == null ? "" : getOperatorType(context);
        phoneInfoOk = !op.isEmpty();
        int code = context == null ? 1023 : phoneInfoOk ? 1022 : 1023;
        String msg = context == null ? "未初始化" : phoneInfoOk ? "预取号成功" : "未检测到可用的SIM卡";
        post(() -> l.getPhoneInfoStatus(code, json(code == 1022 ? 0 : code, msg, null)));
    }

    public void setAuthThemeConfig(LoginUIConfig portrait, LoginUIConfig landscape) {
        // The landscape style is dropped, so the page always follows the portrait one, unlike the
        // real SDK.
        config = portrait;
    }

    /** CMCC, CUCC or CTCC from the SIM's operator code; "" when there is none of them. */
    public String getOperatorType(Context ctx) {
        String mccMnc = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        if (mccMnc == null) return "";
        switch (mccMnc) {
            case "46000": case "46002": case "46004": case "46007": case "46008": return "CMCC";
            case "46001": case "46006": case "46009": return "CUCC";
            case "46003": case "46005": case "46011": return "CTCC";
            default: return "";
        }
    }

    public void openLoginAuth(boolean show, OpenLoginAuthListener openListener, OneKeyLoginListener loginListener) {
        if (context == null || !phoneInfoOk || config == null) {
            String msg = context == null ? "未初始化" : !phoneInfoOk ? "预取号未成功" : "未设置授权页样式";
            post(() -> openListener.getOpenLoginAuthStatus(1023, json(1023, msg, null)));
            return;
        }
        post(() -> {
            showPage(loginListener);
            openListener.getOpenLoginAuthStatus(1000, json(0, "拉起授权页成功", null));
        });
    }

    public void setLoadingVisibility(boolean visible) {
        if (loading != null) loading.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCheckBoxValue(boolean checked) {
        if (privacyBox != null) privacyBox.setChecked(checked);
    }

    public void performLoginClick() {
        if (loginButton != null) loginButton.performClick();
    }

    public void startPrivacyProtocolActivity(Context ctx, String url, String title) {
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Closes the auth page, if open, without an answer. */
    public void closePage() {
        if (page != null) page.dismiss();
        page = null;
        privacyBox = null;
        loginButton = null;
        loading = null;
    }

    private void showPage(OneKeyLoginListener l) {
        closePage();
        final LoginUIConfig c = config;
        final Dialog d = new Dialog(context);
        FrameLayout root = new FrameLayout(context);
        if (c.background != null) root.setBackground(c.background);
        RelativeLayout custom = new RelativeLayout(context);
        for (LoginUIConfig.CustomView cv : c.customViews) {
            if (cv.view.getParent() != null) ((ViewGroup) cv.view.getParent()).removeView(cv.view);
            custom.addView(cv.view);
            cv.view.setOnClickListener(v -> {
                if (cv.listener != null) cv.listener.onClick(context, v);
                if (cv.closePage) closePage();
            });
        }
        root.addView(custom, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        col.setPadding(pad, pad * 2, pad, pad);
        TextView number = new TextView(context);
        number.setText(maskedNumber());
        number.setTextColor(c.numberColor);
        if (c.numberSize > 0) number.setTextSize(c.numberSize);
        col.addView(number);
        loginButton = new Button(context);
        loginButton.setText(c.logBtnText);
        loginButton.setTextColor(c.logBtnTextColor);
        if (c.logBtnTextSize > 0) loginButton.setTextSize(c.logBtnTextSize);
        if (c.logBtnBackground != null) loginButton.setBackground(c.logBtnBackground);
        col.addView(loginButton);
        loading = new ProgressBar(context);
        loading.setVisibility(View.GONE);
        col.addView(loading);
        LinearLayout row = new LinearLayout(context);
        privacyBox = new CheckBox(context);
        privacyBox.setChecked(c.privacyChecked);
        row.addView(privacyBox);
        TextView privacy = new TextView(context);
        String[] t = c.privacyText;
        privacy.setText(t[0] + "《" + c.privacyOneName + "》" + t[1] + "《" + c.privacyTwoName + "》" + t[2] + t[3] + t[4]);
        row.addView(privacy);
        col.addView(row);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        if (c.privacyAlert != null) {
            if (c.privacyAlert.getParent() != null) ((ViewGroup) c.privacyAlert.getParent()).removeView(c.privacyAlert);
            root.addView(c.privacyAlert, new FrameLayout.LayoutParams(-1, -1));
        }
        final CheckBox box = privacyBox;
        loginButton.setOnClickListener(v -> {
            if (!box.isChecked()) {
                if (c.privacyAlert != null && c.privacyAlertAutoShow) c.privacyAlert.setVisibility(View.VISIBLE);
                else Toast.makeText(context, "请先阅读并同意协议", Toast.LENGTH_SHORT).show();
                return;
            }
            setLoadingVisibility(true);
            // This token is just appId|operator|line number in URL-safe Base64, made on the
            // device, whereas the real SDK gets its token from the carrier for a server to
            // exchange for the number.
            String token = Base64.encodeToString((appId + "|" + getOperatorType(context) + "|" + line1()).getBytes(),
                    Base64.NO_WRAP | Base64.URL_SAFE);
            post(() -> {
                closePage();
                l.getOneKeyLoginStatus(1000, json(0, "获取token成功", token));
            });
        });
        d.setContentView(root);
        d.setOnCancelListener(x -> {
            page = null;
            post(() -> l.getOneKeyLoginStatus(1011, json(1011, "用户取消登录", null)));
        });
        if (c.dialog && c.dimAmount > 0 && d.getWindow() != null) d.getWindow().setDimAmount(c.dimAmount);
        page = d;
        d.show();
    }

    private String line1() {
        try {
            String n = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            return n == null ? "" : n;
        } catch (SecurityException e) {
            return "";
        }
    }

    private String maskedNumber() {
        String n = line1();
        return n.length() >= 11 ? n.substring(n.length() - 11, n.length() - 8) + "****" + n.substring(n.length() - 4) : "本机号码";
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    private static String json(int innerCode, String message, String token) {
        JSONObject o = new JSONObject();
        try {
            o.put("innerCode", String.valueOf(innerCode)).put("message", message);
            if (token != null) o.put("token", token);
        } catch (Exception ignored) {
        }
        return o.toString();
    }
}
