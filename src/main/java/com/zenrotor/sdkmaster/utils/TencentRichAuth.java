/*
 * Wraps the OneKeyLoginManager one-key login for a channel whose app id comes from
 * UnionSDKUtils.isTencent. tencentRichAuthInit stores the activity and starts the SDK; on code
 * 1022 it runs tencentRichAuthPreLogin, whose getPhoneInfo answer sets isPreLogin to "true" or
 * "false". getToken opens the auth page once pre-login has an answer, or at once when init has not
 * succeeded, and reports the token, a failure message or a cancel through the stored
 * TencentRichAuthCallBack. All state is static and shared by every caller, and tencentRichAuthInit
 * must run first because executeLogin and the retry paths dereference the activity it stores.
 * Listeners registered here hear each init failure and pre-login outcome on the main thread, and
 * showPrivacyAlertDialog builds a separate consent dialog in code.
 */
package com.zenrotor.sdkmaster.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmic.gen.sdk.view.AuthLoginCallBack;
import com.zenrotor.gamesdk.listener.TXPreLoginCallback;
import com.zenrotor.gamesdk.listener.TencentRichAuthCallBack;
import com.zenrotor.gamesdk.listener.TencentRichAuthInitCallback;
import com.rich.oauth.core.RichAuth;
import com.rich.oauth.util.MobileParmUtil;
import com.rich.oauth.util.RichLogUtil;
import com.shlogin.sdk.OneKeyLoginManager;
import com.shlogin.sdk.listener.GetPhoneInfoListener;
import com.shlogin.sdk.listener.InitListener;
import com.shlogin.sdk.listener.OneKeyLoginListener;
import com.shlogin.sdk.listener.OpenLoginAuthListener;
import com.shlogin.sdk.tool.LoginUIConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentRichAuth {
    /**
     * Cancelled after a login success or failure result if it is showing at that moment.
     */
    public static ResultDialog mResultDialog;
    private static AlertDialog privacyAlertDialog;

    /**
     * Set only by tencentRichAuthInit, even when the channel id turns out to be "-1"; read by
     * executeLogin and the retry paths, which fail if it is still null.
     */
    private static Activity mActivity;

    /**
     * Empty before the first init call, "-1" when the channel is not configured, otherwise the id
     * passed to OneKeyLoginManager.init.
     */
    private static String tencentSdkAppid = "";

    /**
     * Becomes true only when the init callback reports 1022, and false again on any later init
     * failure.
     */
    private static Boolean isInit = false;

    /**
     * Installed by getToken and called by the getPhoneInfo listener with the new isPreLogin value;
     * set to null after a login success or failure so later pre-login answers cannot reopen the
     * page.
     */
    private static TXPreLoginCallback preLoginCallback;

    private static TencentRichAuthCallBack mTencentRichAuthCallBack;

    private static TencentRichAuthInitCallback mTencentRichAuthInitCallback;

    private static int mScreenWidthDp, mScreenHeightDp;

    //初始化失败错误信息
    private static String initFailureMsg = "";
    //预登录失败错误信息
    private static String preLoginFailureMsg = "";
    /**
     * Three states as a string: empty while no pre-login answer has arrived, "true" after a 1022
     * answer, "false" after a failed answer or a failed init.
     */
    private static String isPreLogin = "";
    /**
     * Throttle timestamp shared by handleInitFailure and handlePreLoginFailure, so a retry from
     * either one blocks the other for the same window.
     */
    private static long lastClickTime = 0;
    /**
     * Window in milliseconds for both throttles: refreshPreLoginIfNeeded skips when under 2000 ms
     * have passed, the failure handlers retry only when more than 2000 ms have passed.
     */
    private static final long PRE_LOGIN_RETRY_INTERVAL = 2000;
    /**
     * Reset to false by each getToken; the compare-and-set in tryExecuteLogin lets only one of the
     * immediate call or the pre-login callback open the page.
     */
    private static AtomicBoolean isLoginExecuted = new AtomicBoolean(false);
    /**
     * Stamped by every tencentRichAuthPreLogin call and by refreshPreLoginIfNeeded, so a manual
     * pre-login also delays the next refresh.
     */
    private static long lastPreLoginTime = 0;

    /**
     * Used to deliver listener callbacks on the main thread, whatever thread the SDK answers on.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners while notifyPreLoginState is
     * iterating without a ConcurrentModificationException.
     */
    private static final List<OnPreLoginStateListener> sPreLoginStateListeners = new CopyOnWriteArrayList<>();

    /**
     * Success code for both init and getPhoneInfo; the auth page and login listeners use 1000
     * instead.
     */
    private static final int SUCCESS_CODE = 1022;

    // 预登录/一键登录状态变化回调
    public interface OnPreLoginStateListener {
        /**
         * Receives the isOneKeyLoginAvailable value taken when the change was reported.
         */
        void onPreLoginStateChanged(boolean canOneKeyLogin);
    }

    /**
     * 异常编码枚举
     */
    public enum CodeMessage {
        NO_NETWORK("102101", "无网络"),
        NETWORK_ERROR("102102", "网络异常"),
        DATA_NETWORK_OFF("102103", "未开启数据网络"),
        PARAMETER_ERROR("102203", "输入参数错误"),
        REQUEST_TIME_OUT("200023", "请求超时");
        private final String code;
        private final String message;

        CodeMessage(String code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Linear search over the five constants; an unknown code falls back to defaultMsg, or to
         * the code itself when defaultMsg is empty, e.g. ("102102", "x") gives "网络异常" and ("999",
         * "") gives "999". defaultMsg must not be null.
         */
        public static String getMessageByCode(String code, String defaultMsg) {
            for (CodeMessage codeMsg : values()) {
                if (codeMsg.code.equals(code)) {
                    return codeMsg.message;
                }
            }
            return defaultMsg.isEmpty() ? code : defaultMsg;
        }
    }

    private static String codeMsg(String code, String defaultMsg) {
        return CodeMessage.getMessageByCode(code, defaultMsg);
    }

    /**
     * 是否为腾讯渠道
     */
    public static boolean isTencentChannel() {
        // False before any init call (empty id) and when the channel id is "-1".
        return !TextUtils.isEmpty(tencentSdkAppid) && !"-1".equals(tencentSdkAppid);
    }

    /**
     * 预登录是否已完成（成功或失败，非loading状态）
     */
    public static boolean isPreLoginFinished() {
        // True for either "true" or "false", i.e. any answer, including the "false" set by a
        // failed init.
        return !TextUtils.isEmpty(isPreLogin);
    }

    /**
     * 预登录是否成功
     */
    public static boolean isPreLoginSuccess() {
        // Also requires isInit, so a stale "true" does not count after a later init failure sets
        // isInit to false.
        return isInit && "true".equals(isPreLogin);
    }

    /**
     * 预登录是否失败
     */
    public static boolean isPreLoginFailed() {
        return "false".equals(isPreLogin);
    }

    /**
     * 是否可以一键登录（供界面层查询）
     */
    public static boolean isOneKeyLoginAvailable() {
        // Channels without the id never gate one-key login on pre-login.
        if (!isTencentChannel()) {
            return true; // 非腾讯渠道，始终可用
        }
        return isPreLoginSuccess();
    }

    /**
     * 注册预登录状态变化监听
     */
    public static void addPreLoginStateListener(OnPreLoginStateListener listener) {
        // contains uses equals, so registering the same listener twice keeps one entry.
        if (listener != null && !sPreLoginStateListeners.contains(listener)) {
            sPreLoginStateListeners.add(listener);
        }
    }

    /**
     * 移除预登录状态变化监听
     */
    public static void removePreLoginStateListener(OnPreLoginStateListener listener) {
        if (listener != null) {
            sPreLoginStateListeners.remove(listener);
        }
    }

    /**
     * 预登录状态变化时通知所有监听者
     */
    private static void notifyPreLoginState() {
        if (sPreLoginStateListeners.isEmpty()) {
            return;
        }
        // Evaluated before posting, so every listener in this post sees the same value even if
        // pre-login state changes before the Runnable runs.
        final boolean canOneKeyLogin = isOneKeyLoginAvailable();
        sMainHandler.post(() -> {
            for (OnPreLoginStateListener listener : sPreLoginStateListeners) {
                // Each listener has its own try, so one throwing does not stop the rest from being
                // notified.
                try {
                    listener.onPreLoginStateChanged(canOneKeyLogin);
                } catch (Throwable e) {
                    LogX.e("RichAuth", "notifyPreLoginState error:" + e.getMessage());
                }
            }
        });
    }

    /**
     * 触发预登录重试（节流）
     */
    public static void refreshPreLoginIfNeeded() {
        if (!isTencentChannel()) {
            return;
        }
        if (mActivity == null) {
            return;
        }
        // 已成功就不用重试
        if (isPreLoginSuccess()) {
            return;
        }
        // Throttle example: calls at 0 ms and 1500 ms, the second returns here; a call at 2100 ms
        // goes on and resets the stamp.
        long now = System.currentTimeMillis();
        if (now - lastPreLoginTime < PRE_LOGIN_RETRY_INTERVAL) {
            return;
        }
        lastPreLoginTime = now;
        // With isInit false this calls init with a null callback, which replaces any init callback
        // stored earlier.
        if (isInit) {
            // 已初始化，只预登录
            tencentRichAuthPreLogin(mActivity);
        } else {
            // 未初始化，先初始化（初始化成功后会自动预登录）
            tencentRichAuthInit(mActivity, null);
        }
    }

    public static void getToken(int screenWidthDp, int screenHeightDp, TencentRichAuthCallBack
            tencentRichAuthCallBack) {
        // The screen size and callback are stored statically, so a second getToken before the
        // first finishes redirects the results to the newer callback.
        mScreenHeightDp = screenHeightDp;
        mScreenWidthDp = screenWidthDp;
        mTencentRichAuthCallBack = tencentRichAuthCallBack;
        isLoginExecuted.set(false);

        // 预登录结果返回后再拉起登录
        preLoginCallback = preLoginState -> {
            if (!preLoginState.isEmpty()) {
                tryExecuteLogin();
            }
        };

        // Launches at once if pre-login has already finished either way or init has not succeeded;
        // otherwise the page opens only when getPhoneInfo answers and fires preLoginCallback. The
        // callback stays installed until a login result sets it to null; isLoginExecuted lets
        // it open the page at most once per getToken.
        if (!isPreLogin.isEmpty() || !isInit) {
            tryExecuteLogin();
        }
    }

    private static void tryExecuteLogin() {
        // Only the caller that flips false to true opens the page; others for the same getToken
        // return silently.
        if (isLoginExecuted.compareAndSet(false, true)) {
            executeLogin();
        }
    }

    private static void executeLogin() {
        // Needs mActivity from tencentRichAuthInit; a null activity throws here.
        LoginUIConfig uiConfig = getNotCustomElementBuilder(mActivity.getApplicationContext());
        OneKeyLoginManager.getInstance().setAuthThemeConfig(uiConfig, uiConfig);
        OneKeyLoginManager.getInstance().openLoginAuth(true, new OpenLoginAuthListener() {
            /**
             * 授权页面拉取状态回调，1000 为拉起成功
             *
             * @param code   回调状态码
             * @param result 结果
             */
            @Override
            public void getOpenLoginAuthStatus(int code, String result) {
                try {
                    LogX.d("executeLogin", "result:" + result);
                    LogX.d("executeLogin", "code:" + code);
                    // A result without a message, or one that is not JSON, is passed on as it is,
                    // so the failure handling below still runs.
                    String msg = result;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        msg = jsonObject.optString("message", result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any code other than 1000 means the page did not open: report the message,
                    // retry init or pre-login under the throttle, close the result dialog and drop
                    // the pre-login callback.
                    if (code != 1000) {
                        if (mTencentRichAuthCallBack != null) {
                            mTencentRichAuthCallBack.onTencentTokenFailure(msg);
                        }
                        // If init never succeeded, retrying pre-login would be pointless, so init
                        // is retried instead.
                        if (!isInit) {
                            handleInitFailure();
                        } else {
                            handlePreLoginFailure(msg);
                        }

                        if (mResultDialog != null && mResultDialog.isShowing()) {
                            mResultDialog.cancel();
                        }
                        // Cleared so a later pre-login answer cannot trigger this getToken again.
                        preLoginCallback = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new OneKeyLoginListener() {
            /**
             * 一键登录结果回调，1000 为成功
             *
             * @param code   返回码
             * @param result 结果
             */
            @Override
            public void getOneKeyLoginStatus(int code, String result) {
                try {
                    LogX.d("executeLogin", "code:" + code + "\n result:" + result);
                    if (code == 1000) {
                        // The carrier is read only after a successful login and passed along with
                        // the token.
                        String carrier = OneKeyLoginManager.getInstance().getOperatorType(mActivity.getApplicationContext());
                        LogX.d("executeLogin", "carrier:" + carrier);
                        if (mTencentRichAuthCallBack != null) {
                            // If result is not JSON the outer catch swallows the exception, so no
                            // success callback is made and the dialog and pre-login callback are
                            // left as they are; a missing "token" key gives an empty token.
                            JSONObject jsonObject = new JSONObject(result);
                            String token = jsonObject.optString("token");
                            //一键登录获取token成功
                            mTencentRichAuthCallBack.onTencentTokenSuccess(token, carrier);
                        }
                        if (mResultDialog != null && mResultDialog.isShowing()) {
                            mResultDialog.cancel();
                        }
                        preLoginCallback = null;
                    } else if (code == 1011) {
                        String msg = isInit ? preLoginFailureMsg : initFailureMsg;
                        if (mTencentRichAuthCallBack != null) {
                            mTencentRichAuthCallBack.onTencentTokenFailure(msg);
                        }

                        if (!isInit) {
                            handleInitFailure();
                        } else {
                            handlePreLoginFailure(msg);
                        }

                        if (mResultDialog != null && mResultDialog.isShowing()) {
                            mResultDialog.cancel();
                        }

                        preLoginCallback = null;
                    } else {
                        //其他返回码时关闭loading弹框
                        OneKeyLoginManager.getInstance().setLoadingVisibility(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Retries init at most once per window; the comparison is strict, so exactly 2000 ms after the
     * last retry is still blocked.
     */
    private static void handleInitFailure() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > PRE_LOGIN_RETRY_INTERVAL) {
            lastClickTime = currentTime;
            tencentRichAuthInit(mActivity, null);
        }
    }

    private static void handlePreLoginFailure(String msg) {
        // No retry while init has not succeeded; handleInitFailure covers that case.
        if (isInit) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime > PRE_LOGIN_RETRY_INTERVAL) {
                lastClickTime = currentTime;
                tencentRichAuthPreLogin(mActivity);
            }
        }
    }

    private static View getContentView(Context context, int layoutId) {
        Context applicationContext = context.getApplicationContext();
        RelativeLayout mRelativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout
                .LayoutParams.MATCH_PARENT);
        mRelativeLayout.setBackgroundResource(RUtils.drawable(mActivity, "dialog_page_background"));
        mRelativeLayout.setLayoutParams(rllp);
        RelativeLayout inflate = (RelativeLayout) LayoutInflater.from(context).inflate(layoutId, mRelativeLayout, false);
        ImageView IvReturn = inflate.findViewById(RUtils.id(applicationContext,"cmcc_ouath_navi_return"));
        LogX.d("IvReturn", "IvReturn:" + IvReturn);
        IvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RichLogUtil.e("退出页面");
                RichAuth.getInstance().closeOauthPage();
                mTencentRichAuthCallBack.onTencentCancel();
            }
        });
        TextView stateText = inflate.findViewById(RUtils.id(applicationContext,"cmcc_ouath_state_text"));
        String carrier = RichAuth.getInstance().getOperatorType(context);
        switch (carrier) {
            case "1":
                stateText.setText("手机认证服务由中国移动提供");
                break;
            case "2":
                stateText.setText("手机认证服务由中国联通提供");
                break;
            case "3":
                stateText.setText("手机认证服务由中国电信提供");
                break;
        }
        inflate.findViewById(RUtils.id(applicationContext,"cmcc_ouath_other_way")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RichLogUtil.e("退出页面");
                RichAuth.getInstance().closeOauthPage();
            }
        });
        return inflate;
    }

    /*
     *  构建一键登录授权页样式
     */
    public static LoginUIConfig getNotCustomElementBuilder(Context context) {

        // The cancel action checks for a null callback, since the page style can be built before
        // getToken has stored one.
        return OneKeyLoginStyle.build(context, mActivity, () -> {
            if (mTencentRichAuthCallBack != null) {
                mTencentRichAuthCallBack.onTencentCancel();
            }
        });
    }

    /**
     * 腾讯sdk初始化
     */
    public static void tencentRichAuthInit(Activity activity, TencentRichAuthInitCallback mTencentRichAuthInitCallback) {
        TencentRichAuth.mActivity = activity;
        TencentRichAuth.mTencentRichAuthInitCallback = mTencentRichAuthInitCallback;
        tencentSdkAppid = UnionSDKUtils.isTencent(activity.getApplicationContext());
        // With no configured id no init is attempted and no init callback fires; isInit and
        // isPreLogin keep their previous values.
        if (tencentSdkAppid.equals("-1")) {
            return;
        }
        OneKeyLoginManager.getInstance().init(activity, tencentSdkAppid, new InitListener() {
            @Override
            public void getInitStatus(int code, String result) {
                LogX.d("RichAuth", "onInitStatus：code" + code + "\n errorMsg:" + result);
                // On success pre-login is started before the init callback runs, so the callback
                // sees isInit true but not yet a pre-login answer.
                if (code == SUCCESS_CODE) {
                    isInit = true;
                    //初始化成功之后进行预取号
                    tencentRichAuthPreLogin(activity);
                    if (mTencentRichAuthInitCallback != null) {
                        //初始化成功
                        mTencentRichAuthInitCallback.onTencentInitSuccess();
                    }
                } else {
                    isInit = false;
                    // Marking pre-login as "false" makes isPreLoginFinished true, so a later
                    // getToken opens the page at once and its failure path retries init.
                    isPreLogin = "false";
                    notifyPreLoginState();
                    // A JSON result with "innerCode" and "message" gives "初始化失败：" plus the
                    // message; non-JSON or a missing key keeps the raw result plus a newline.
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String innerCode = jsonObject.getString("innerCode");
                        String msg = jsonObject.getString("message");

                        initFailureMsg = "初始化失败：" + msg;
                        LogX.d("RichAuth init code == ", innerCode);
                        LogX.d("RichAuth init msg == ", msg);
                    } catch (JSONException e) {
                        initFailureMsg = result + "\n";
                    }
                    LogX.d("RichAuth", "onInitFailure :" + result);
                    if (mTencentRichAuthInitCallback != null) {
                        mTencentRichAuthInitCallback.onTencentInitFailure();
                    }
                }
            }
        });
    }

    /**
     * 腾讯sdk预登录
     */
    public static void tencentRichAuthPreLogin(Activity activity) {
        // Stamped even when the channel check below fails and no request is made.
        lastPreLoginTime = System.currentTimeMillis();
        if (isTencentChannel()) {
            LogX.d("isInit", "true");
            OneKeyLoginManager.getInstance().getPhoneInfo(new GetPhoneInfoListener() {
                /**
                 * 预取号结果回调
                 *
                 * @param code   返回码
                 * @param result 结果
                 */
                @Override
                public void getPhoneInfoStatus(int code, String result) {
                    LogX.e("VVV", "预取号： code==" + code + "   result==" + result);
                    // Success clears the old failure text, then tells the pending getToken and
                    // then the listeners.
                    if (code == SUCCESS_CODE) {
                        isPreLogin = "true";
                        preLoginFailureMsg = "";
                        if (preLoginCallback != null) {
                            preLoginCallback.onPreLoginStatusChanged(isPreLogin);
                        }
                        notifyPreLoginState();
                    } else {
                        String codeStr = String.valueOf(code);
                        // Provisional text, empty when the answer repeats the init failure text;
                        // the parse below always replaces it, e.g. a non-JSON result with code
                        // 102102 ends as "登录失败：网络异常".
                        preLoginFailureMsg = result.trim().equals(initFailureMsg.trim()) ? "" : result + "\n";
                        isPreLogin = "false";
                        // The pending getToken and the listeners are told before the final failure
                        // text is built below.
                        if (preLoginCallback != null) {
                            preLoginCallback.onPreLoginStatusChanged(isPreLogin);
                        }
                        notifyPreLoginState();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String innerCode = jsonObject.getString("innerCode");
                            String msg = jsonObject.getString("message");

                            preLoginFailureMsg = "登录失败：" + msg;
                            LogX.d("RichAuth init code == ", codeStr);
                            LogX.d("RichAuth init msg == ", msg);
                        } catch (JSONException e) {
                            preLoginFailureMsg = "登录失败：" + CodeMessage.getMessageByCode(codeStr, result);
                            LogX.d("RichAuth preLogin parse fail", String.valueOf(e.getMessage()));
                        }
                        LogX.d("tencentRichAuthPreLogin", "预登录失败:" + result);
                    }
                }
            });
        }
        LogX.d("isInit", "false");
    }

    /**
     * Builds a consent dialog entirely in code: "取消" only dismisses without calling the callback,
     * "同意并继续" calls onAuthLoginCallBack(true) and then dismisses.
     */
    public static void showPrivacyAlertDialog(Context context, AuthLoginCallBack authLoginCallBack) {
        int screenWidth, screenHeight;
        boolean isPortrait;
        Point point = MobileParmUtil.getRealSize(context);
        screenHeight = point.y;
        screenWidth = point.x;
        // Portrait is judged from the real display size; portrait uses 15 dp side margins for the
        // prompt, landscape 23 dp.
        isPortrait = (screenWidth < screenHeight);
        int marginLeft = MobileParmUtil.dip2px(context, 15);
        int horizontalMargin = MobileParmUtil.dip2px(context, 23);
        int spacingBetweenCheckAndPrivacy = MobileParmUtil.dip2px(context, 20);
        int marginBottom = MobileParmUtil.dip2px(context, 30);
        int marginBetweenPhoneAndLayout = MobileParmUtil.dip2px(context, 38);
        privacyAlertDialog = new AlertDialog.Builder(context)
                .create();
        privacyAlertDialog.setCancelable(false);
        privacyAlertDialog.setCanceledOnTouchOutside(false);
        privacyAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for the back key consumes it, so together with
                // setCancelable(false) the dialog can close only through its two buttons.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // Eight corner radius values; the agree button rounds the fifth and sixth, the cancel
        // button the seventh and eighth, both with the same 23 radius as the dialog background.
        float[] clickableRadius = new float[]{0, 0, 0, 0, 23, 23, 0, 0};
        float[] closeClickableRadius = new float[]{0, 0, 0, 0, 0, 0, 23, 23};
        //均匀圆角
        float[] radius = new float[]{23, 23, 23, 23, 23, 23, 23, 23};
        LinearLayout backlayout = new LinearLayout(privacyAlertDialog.getContext());
        backlayout.setBackground(MobileParmUtil.createRectangleDrawable(Color.WHITE, Color.WHITE, 0,
                radius));
        backlayout.setOrientation(LinearLayout.VERTICAL);
        backlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                .WRAP_CONTENT));
        TextView textView = new TextView(privacyAlertDialog.getContext());
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextSize(15);
        textView.setIncludeFontPadding(false);
        textView.setTextColor(Color.BLUE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        layoutParams.setMargins(isPortrait ? marginLeft : horizontalMargin, marginBetweenPhoneAndLayout, isPortrait ?
                marginLeft : horizontalMargin, marginBottom);
        textView.setText("同意授权？");
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        backlayout.addView(textView, layoutParams);
        LinearLayout itemLinearLayout = new LinearLayout(privacyAlertDialog.getContext());
        itemLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        itemLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Weight 1 on both buttons splits the row into two equal halves.
        LinearLayout.LayoutParams Ps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        Button cm_Ck = new Button(privacyAlertDialog.getContext());
        cm_Ck.setText("取消");
        cm_Ck.setPadding(0, marginLeft, 0, marginLeft);
        cm_Ck.setTextColor(0xFF3486D9);
        cm_Ck.setTextSize(16);
        cm_Ck.setBackground(MobileParmUtil.createRectangleDrawable(Color.WHITE, 0xFFA6A6A6, 1, closeClickableRadius));
        cm_Ck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyAlertDialog.dismiss();
            }
        });

        Button cm_OK = new Button(privacyAlertDialog.getContext());
        cm_OK.setText("同意并继续");
        cm_OK.setPadding(0, marginLeft, 0, marginLeft);
        cm_OK.setTextColor(0xFF3486D9);
        cm_OK.setTextSize(16);
        cm_OK.setBackground(MobileParmUtil.createRectangleDrawable(Color.WHITE, 0xFFA6A6A6, 1, clickableRadius));
        cm_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authLoginCallBack.onAuthLoginCallBack(true);
                privacyAlertDialog.dismiss();
            }
        });
        itemLinearLayout.addView(cm_Ck, Ps);
        itemLinearLayout.addView(cm_OK, Ps);
        backlayout.addView(itemLinearLayout);
        // AlertDialog installs its own layout when first shown, so the custom view is set after
        // show to replace it.
        privacyAlertDialog.show();
        privacyAlertDialog.setContentView(backlayout);
        Window window = privacyAlertDialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams layoutParams1 = window.getAttributes();
            layoutParams1.gravity = Gravity.CENTER;
            // E.g. a 1080 px wide screen gives an 810 px wide dialog, centered.
            layoutParams1.width = (int) (screenWidth * 0.75);//宽度为屏幕宽度的75%
            privacyAlertDialog.getWindow().setAttributes(layoutParams1);
        }
    }

}
