/*
 * Serves as the single entry point a game calls for start-up, login, payment, role reporting,
 * in-app update and analytics. initSdk may first wait on TencentRichAuth, then fetches an OAID,
 * loads native settings and calls the startUp endpoint, which ends in an update dialog or in an
 * init result for the game's OnInitSdkListener. Login calls finish in sdkloginSuccess or
 * selectAccountLoginSuccess, which store the token, may divert to a binding or real-name page, and
 * notify the game only after an anti check. Payments run showPay, preorder, payPage,
 * MasterActivity, and queryOrder ends them in paymentSuccess or paymentError. Those results also
 * go to each tracker whose isInit flag is set, and most listener calls are posted to the main
 * looper through mainHandler.
 */
package com.zenrotor.sdkmaster.inner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.gravity.android.GEConfig;
import cn.gravity.android.GravityEngineSDK;
import cn.gravity.android.InitializeCallback;
import cn.gravity.android.oaid.OaidHelper;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.Utils;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.bytedance.hume.readapk.HumeSDK;
import com.game.sdk.SdkNativeApi;
import com.game.sdk.SdkNativeConstant;
import com.game.sdk.db.LoginTokenStore;
import com.game.sdk.db.impl.AccountDbHelper;
import com.game.sdk.db.impl.FloatHiddenLookup;
import com.game.sdk.so.SdkNative;
import com.game.sdk.so.SdkSettings;
import com.game.sdk.so.SettingsLoadListener;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenrotor.gamesdk.HuoApplication;
import com.zenrotor.gamesdk.HuoUnionApplicationExceptionHandler;
import com.zenrotor.gamesdk.SdkConfig;
import com.zenrotor.gamesdk.SuperPropertiesOperation;
import com.zenrotor.gamesdk.UserAttributeOperation;
import com.zenrotor.gamesdk.listener.OnCheckUserOrderListener;
import com.zenrotor.gamesdk.listener.OnDialogListener;
import com.zenrotor.gamesdk.listener.OnInitSdkListener;
import com.zenrotor.gamesdk.listener.OnLoginListener;
import com.zenrotor.gamesdk.listener.OnLogoutListener;
import com.zenrotor.gamesdk.listener.OnPaymentListener;
import com.zenrotor.gamesdk.listener.OnTapListener;
import com.zenrotor.gamesdk.listener.SubmitRoleInfoCallBack;
import com.zenrotor.gamesdk.listener.TapMomentCallback;
import com.zenrotor.gamesdk.listener.TencentRichAuthInitCallback;
import com.zenrotor.gamesdk.model.CustomPayParam;
import com.zenrotor.gamesdk.model.LoginErrorMsg;
import com.zenrotor.gamesdk.model.LogincallBack;
import com.zenrotor.gamesdk.model.PangolinSDKVideo;
import com.zenrotor.gamesdk.model.PaymentCallbackInfo;
import com.zenrotor.gamesdk.model.PaymentErrorMsg;
import com.zenrotor.gamesdk.model.RoleInfo;
import com.zenrotor.sdkjar.util.DialogUtils;
import com.zenrotor.sdkjar.util.HuoPhoneUtil;
import com.zenrotor.sdkjar.util.YLDialogManager;
import com.zenrotor.sdkjar.util.local.LocalApi;
import com.zenrotor.sdkmaster.SdkConstant;
import com.zenrotor.sdkmaster.event.EventManager;
import com.zenrotor.sdkmaster.event.ReloadEvent;
import com.zenrotor.sdkmaster.https.BaseServerCallback;
import com.zenrotor.sdkmaster.https.LogServerCallback;
import com.zenrotor.sdkmaster.https.NetworkApi;
import com.zenrotor.sdkmaster.model.FloatInfo;
import com.zenrotor.sdkmaster.model.ZenroTorStartUp;
import com.zenrotor.sdkmaster.model.InnerAuthInfo;
import com.zenrotor.sdkmaster.model.JuanDetails;
import com.zenrotor.sdkmaster.model.JuanList;
import com.zenrotor.sdkmaster.model.Mem;
import com.zenrotor.sdkmaster.model.Notice;
import com.zenrotor.sdkmaster.model.Oauth;
import com.zenrotor.sdkmaster.model.Order;
import com.zenrotor.sdkmaster.model.OrderInfo;
import com.zenrotor.sdkmaster.model.PayPageResultBean;
import com.zenrotor.sdkmaster.model.QueryOrder;
import com.zenrotor.sdkmaster.model.QueryOrderInfo;
import com.zenrotor.sdkmaster.model.Sms;
import com.zenrotor.sdkmaster.model.UpInfo;
import com.zenrotor.sdkmaster.model.User;
import com.zenrotor.sdkmaster.ui.activity.FloatMenuWebActivity;
import com.zenrotor.sdkmaster.ui.activity.MasterActivity;
import com.zenrotor.sdkmaster.ui.activity.SelectShareTypeActivity;
import com.zenrotor.sdkmaster.ui.view.ToolBar;
import com.zenrotor.sdkmaster.utils.LogX;
import com.zenrotor.sdkmaster.utils.MiitHelper;
import com.zenrotor.sdkmaster.utils.PhoneInfoMap;
import com.zenrotor.sdkmaster.utils.TencentRichAuth;
import com.zenrotor.sdkmaster.utils.UnionSDKUtils;
import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.ChannelType;
import com.qq.gdt.action.GDTAction;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapPurchasedEvent;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.moment.TapTapMoment;
import com.taptap.sdk.share.TapTapShareBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the session: the activity, the user, the listeners and the tracker
 * flags. As the ToolBar listener, it receives user-center taps from the floating toolbar in
 * onUserCenter.
 */
public class InnerSdkManager implements ToolBar.OnToolBarUserCenterListener {

    /**
     * A non-empty value means the TapTap SDK is active. Purchase events, the login user id and
     * TapTap logout are all skipped while it is null or empty.
     */
    public String tapClientID;

    /**
     * These are message codes for mainHandler. SDK_UPDATE carries the download URL in msg.obj, and
     * SDK_DOWN_PROGRESS carries no payload, since the handler reads the shared progress field
     * instead.
     */
    public static final int SDK_UPDATE = 1001;
    public static final int SDK_DOWN_PROGRESS = 1002;
    public static final int SDK_DOWN_SUCCESS = 1003;
    public static final int SDK_DOWN_FAIL = 1004;
    public static final int SDK_DOWN_ALL_SIZE = 1005;
    public static final int SDK_DOWN_UPDATE_DESC = 1006;
    /**
     * Replaced on every sdkloginSuccess with user.float_point.
     */
    private FloatInfo floatInfo;

    /**
     * When false, a successful settings load reports init success without calling startUp, and
     * showLogin does nothing at all.
     */
    private boolean isNormal = true;

    String username;
    /**
     * uid is reset to an empty string after a successful server logout.
     */
    private String uid, vs = "1.1.15";
    /**
     * Holds the app id last passed to initHeadlineSDK, and is only written there.
     */
    private String tt_appid = "";

    /**
     * The current host activity, used for every intent, toast and dialog. It is first set by
     * initSdk and later replaced by initHeadlineSDK or initGDTSDK. checkCallOk throws while it is
     * null.
     */
    private Activity mActivity;

    private ToolBar toolBar;
    /**
     * Copied into role info and the login callback when set. logoutSuccess clears it to null.
     */
    private String ddm;
    public User user;
    String content;
    private String desc;
    private Notice notice;

    private OnInitSdkListener onInitSdkListener;
    private OnLoginListener onLoginListener;
    private LogincallBack tapLoginCallBack;
    private OnTapListener onTapListener;
    private OnPaymentListener paymentListener;
    private OnLogoutListener onLogoutListener;
    private SubmitRoleInfoCallBack submitRoleInfoCallBack;

    private boolean login_show = false;

    /**
     * Heartbeat interval copied from the startUp response's hb_time. It is static so other classes
     * can read it without the instance.
     */
    public static int heart_time;
    /**
     * Each flag is set once its tracker's init has run, and login, payment, role and lifecycle
     * hooks check it before reporting to that tracker. isInitGravityEngine goes back to false on
     * every failed initialize.
     */
    private boolean isInitHeadline;
    private boolean isInitKuaiShou;
    private boolean isInitGDT;
    private boolean isInitGravityEngine;
    /**
     * With the post-increment check in onFailed, a failing GravityEngine init is tried at most
     * four times, with two seconds between tries.
     */
    private static final int GRAVITY_INIT_MAX_RETRIES = 3;
    private static final long GRAVITY_INIT_RETRY_DELAY_MS = 2000L;
    private int gravityInitRetries;

    /**
     * Stops a second initYLSDK from starting while one is in progress. onInitError and
     * onInitSuccess clear it, so a failed init can be started again.
     */
    private boolean initializing = false;
    /**
     * Becomes true only through onInitSuccess; showLogin refuses to open the login screen until
     * then.
     */
    private boolean isInit;
    private int floatInitX, floatInitY;
    private int screenOrientation;
    /**
     * Stays null until initGravityEngineSDK runs. Every public GravityEngine method checks it for
     * null, but not the isInitGravityEngine flag.
     */
    private GravityEngineSDK gravityEngineSDKInstance;
    /**
     * Passed to GravityEngine as its channel. It defaults to "toutiao" and is replaced by the Hume
     * channel in initHeadlineSDK or by "taptap" in initTapTapSDK, which only counts if that call
     * comes before the GravityEngine init.
     */
    private String subChannel = "toutiao";



    public String zfbData = "";
    /**
     * Written by the download thread and read on the main thread when SDK_DOWN_PROGRESS is
     * handled. The value is a percentage from 0 to 100.
     */
    private int progress = 0;
    /**
     * Prevents a second download starting from repeated dialog taps. It is cleared when the
     * download succeeds or fails.
     */
    public boolean toDown = false;
    private int allNeedUpdateSize = 0;
    private int lengths = 0;

    /**
     * The holder-class idiom: the JVM builds the instance on the first getInstance call and runs
     * class initialisation only once, even with several threads.
     */
    public static class SingletonHolder {
        public static final InnerSdkManager instance = new InnerSdkManager();
    }

    public static InnerSdkManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * A handler bound to the main looper. It shows the update dialog and its progress, and
     * runMainThread and the various postDelayed calls use it too. recycle clears all of its
     * pending work.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SDK_UPDATE:
                    // The URL is captured when the message is handled, so the dialog's confirm
                    // action downloads exactly the URL that startUp sent.
                    final String url = (String) msg.obj;
                    DialogUtils.showUpdateDialog(mActivity, getContent(), () -> {
                        if (!toDown) {
                            toDown = true;
                            downloadAPK(url);
                        }
                    });
                    break;
                case SDK_DOWN_PROGRESS:
                    DialogUtils.setUpdateProgress(progress);
                    break;
                case SDK_DOWN_SUCCESS:
                    toDown = false;
                    installApk(mActivity);
                    break;
                case SDK_DOWN_FAIL:
                    toDown = false;
                    Toast.makeText(mActivity, "更新下载失败，请重试", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Holds the id and password as one comma-joined string; for example, setMasterUP("a", "b")
     * stores "a,b".
     */
    String masterUP;
    /**
     * A second main-looper handler, used by runUiThread and the Tencent retry scheduling. recycle
     * only clears mainHandler, so work posted here survives it.
     */
    private Handler mHandler;
    /**
     * Set true only after startUp succeeds with no pending update. checkCallOk(true) needs it, so
     * logout, setRole and showPay all refuse to run before a clean init.
     */
    private boolean initSuccess = false;
    /**
     * The msg text from the last checkAnti response, kept whether or not the check passed.
     */
    public String antiMsg = "";

    /**
     * 是否在创建订单中，防止用户多次点击支付按钮召唤多个支付界面
     */
    private static boolean paying;

    public void setMasterUP(String masterID, String masterPas) {
        this.masterUP = masterID + "," + masterPas;
    }

    public String getMasterUP() {
        // Returns the default pair whenever setMasterUP was never called or was given values that
        // joined to nothing.
        if (!TextUtils.isEmpty(masterUP)) {
            return masterUP;
        }
        return "user,pwd";
    }

    /**
     * Private, so getInstance is the only way in. Both main-looper handlers exist before any init
     * call.
     */
    private InnerSdkManager() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Set when init succeeds, not at login. setRole subtracts it from the current time to fill in
     * onlineTime.
     */
    private long loginTime = 0;
    private static boolean isLoadOK;

    /**
     * UnionSDKUtils.isTencent returns "-1" for builds that skip the Tencent step; those go
     * straight to initYLSDK. Otherwise TencentRichAuth must report first: on success init starts
     * at once, and on failure it starts one second later.
     */
    public void initSdk(Activity activity, OnInitSdkListener onInitSdkListener) {
        mActivity = activity;

        if (UnionSDKUtils.isTencent(activity).equals("-1")) {
            initYLSDK(activity, onInitSdkListener);
        } else {
            // A one-element array lets the anonymous callback change the flag. It makes sure
            // repeated failure callbacks schedule initYLSDK only once.
            boolean[] txInitStatus = {false};
            TencentRichAuth.tencentRichAuthInit(activity, new TencentRichAuthInitCallback() {
                @Override
                public void onTencentInitFailure() {
                    if (!txInitStatus[0]) {
                        txInitStatus[0] = true;
                        schedule(() -> {
                            initYLSDK(activity, onInitSdkListener);
                        }, 1000);
                    }
                }

                @Override
                public void onTencentInitSuccess() {
                    initYLSDK(activity, onInitSdkListener);
                    schedule(() -> {
                        LogX.d("initYL", "initYLSDK");
                    }, 1000);
                }

                // Scheduling goes through mHandler, not mainHandler, so a recycle call does not
                // cancel the delayed init.
                private void schedule(Runnable task, long delayInMilliseconds) {
                    mHandler.postDelayed(task, delayInMilliseconds);
                }
            });
        }
    }


    /**
     * initApplicationAction sits before the re-entry guard, so each call starts an ID lookup even
     * when the rest of the init is skipped as a duplicate.
     */
    private void initYLSDK(Activity activity, OnInitSdkListener onInitSdkListener) {
        initApplicationAction(activity);
        LogX.i("print", "InnerSdkManager initsdk");
        if (initializing) {
            System.out.println("yl_sdk 已在初始化防止重复调用");
            return;
        }
        initializing = true;

        // Each accepted call replaces the listener, so onInitError and onInitSuccess report to the
        // caller of the latest started init.
        this.onInitSdkListener = onInitSdkListener;

        // App activity is reported here only when initKuaiShouSDK ran before initSdk; otherwise
        // the flag is still false.
        if (isInitKuaiShou) {
            runMainThread(() -> {
                // TurboAgent Start
                TurboAgent.onAppActive();
                // TurboAgent End
            });
        }

        try {
            // The OAID arrives asynchronously. Both outcomes continue through initSDKWithOAID. On
            // error, the exception message, or a fixed fallback text, is what gets stored as the
            // OAID value.
            DeviceID.getOAID(activity, new IGetter() {
                @Override
                public void onOAIDGetComplete(String oaid) {
                    //其他初始化方法提前调用，目的是为了使OAID获取结束后再统一初始化
                    initSDKWithOAID(oaid);
                }

                @Override
                public void onOAIDGetError(Exception error) {
                    String oaid = (error.getMessage() != null) ? error.getMessage() : "获取失败！";
                    initSDKWithOAID(oaid);
                }
            });
        } catch (Exception e) {
            //捕获可能出现的初始化异常
            LogX.d("DeviceID", "getOAID：" + e.getMessage());
            // If getOAID throws before any callback, OAID setup and the GravityEngine init are
            // skipped, and init goes straight on with phone info and masterInit.
            PhoneInfoMap.getInstance().getPhoneInfo();
            masterInit();
        }
    }

    /**
     * Runs on the main thread. The OAID is stored in OaidHelper and HuoApplication before
     * PhoneInfoMap and masterInit run, so both see it. GravityEngine starts only when isYLGravity
     * returns something other than "-1", and that return value is used as its access token.
     */
    private void initSDKWithOAID(String mOAID) {
        runMainThread(new Runnable() {
            @Override
            public void run() {

                OaidHelper.setOaid(mActivity, mOAID);
                HuoApplication.setOaid(mOAID);

                HuoApplication.setIsSupportDeviceID(true);

                PhoneInfoMap.getInstance().getPhoneInfo();

                masterInit();

                String gravityAppId = UnionSDKUtils.isYLGravity(mActivity);
                if (!gravityAppId.equals("-1")) {
                    String device_id = HuoPhoneUtil.getDeviceId();
                    initGravityEngineSDK(mActivity, gravityAppId, device_id, "user", subChannel);
                }
            }
        });
    }


    /**
     * Starts the MiitHelper ID lookup. Its result arrives asynchronously in appIdsUpdater.
     */
    private void initApplicationAction(Activity activity) {
        LogX.d("OnSupport", "initApplicationAction");
        new MiitHelper(appIdsUpdater).getDeviceIds(activity);
    }


    /**
     * Writes the MIIT IDs into the same HuoApplication OAID slot as initSDKWithOAID, so whichever
     * of the two callbacks arrives last decides the stored value.
     */
    private MiitHelper.AppIdsUpdater appIdsUpdater = new MiitHelper.AppIdsUpdater() {
        @Override
        public void OnIdsAvalid(String ids) {
            LogX.e("++++++ids: ", ids);
            HuoApplication.setOaid(ids);
        }
    };

    private boolean isInitTapTap;
    private String tapAppID = "231457";

    /**
     * The debug flag only turns on TapTap logging. isInitTapTap is set before the
     * device-initialize event is sent, and a JSONException from building the event's parameters
     * only prints a stack trace.
     */
    private void initTapSDK(Activity activity, String clientID, String clientToken, boolean debug) {
        TapTapSdkOptions tapTapOptions = new TapTapSdkOptions(/*必要*/clientID, /*必要*/clientToken, 0);
        tapTapOptions.setEnableLog(debug);

        TapTapSdk.init(activity, tapTapOptions);

        isInitTapTap = true;

        JSONObject param = new JSONObject();
        try {
            param.put("firstActive", "firstActive");
            TapTapEvent.deviceInitialize(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The downloaded update, in the app's own external files (no storage permission needed). */
    private static File apkFile(Context context) {
        // The file name is fixed, so each download overwrites the previous APK, and installApk
        // always opens this same path.
        return new File(context.getExternalFilesDir("updateAPK"), "app_sdjtest.apk");
    }

    /**
     * The FileProvider authority is the package name plus ".provider", which must match a provider
     * declared in the manifest. setType and setData each clear the other, so the final
     * setDataAndType is what makes the intent carry both. Any failure, such as a missing file or
     * provider, only prints a stack trace.
     */
    public static void installApk(Context context) {
        try {
            File file = apkFile(context);
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("application/vnd.android.package-archive");
            intent.setData(uri);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads on a new background thread with five-second connect and read timeouts. Only HTTP
     * 200 writes the file; any other status, and any exception, ends with exactly one
     * SDK_DOWN_FAIL message.
     */
    public void downloadAPK(String apkUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(apkUrl).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    connection.connect();
                    if (connection.getResponseCode() == 200) {
                        // This is the length the server declared, which the progress percentage is
                        // based on.
                        int contentLength = connection.getContentLength();
                        File apkFile = apkFile(mActivity);
                        try (InputStream inputStream = connection.getInputStream();
                             FileOutputStream outputStream = new FileOutputStream(apkFile)) {
                            byte[] buffer = new byte[1024];
                            int count = 0;
                            while (true) {
                                // read returns -1 at end of stream, and Math.max keeps that from
                                // lowering the count. For example, 512000 bytes read of 1024000
                                // gives a progress of 50. A progress message is sent after every
                                // chunk, including the final empty read.
                                int read = inputStream.read(buffer);
                                count += Math.max(read, 0);
                                progress = (int) ((float) count / contentLength * 100.0F);
                                mainHandler.sendEmptyMessage(SDK_DOWN_PROGRESS);
                                // Success is signalled when the stream ends. The return still
                                // closes both streams through try-with-resources, and finally
                                // disconnects the connection.
                                if (read <= 0) {
                                    mainHandler.sendEmptyMessage(SDK_DOWN_SUCCESS);
                                    return;
                                }
                                outputStream.write(buffer, 0, read);
                            }
                        }
                    }
                    // Reached only when the status was not 200, because a successful download
                    // returns inside the loop.
                    mainHandler.sendEmptyMessage(SDK_DOWN_FAIL);
                } catch (Exception e) {
                    mainHandler.sendEmptyMessage(SDK_DOWN_FAIL);
                    e.printStackTrace();
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Installs the uncaught-exception handler before the native settings load, then starts the
     * first, non-alternate settings load.
     */
    public void masterInit() {
        HuoUnionApplicationExceptionHandler.getInstance().init();
        nativeInit(false);
    }

    /**
     * The isInit parameter shadows the field. It is false on the first pass and true on the rerun
     * that startUp triggers after switching to the alternate settings. Both the fail and success
     * results are posted through mHandler, so onInitError and startUp run on the main thread.
     */
    private void nativeInit(boolean isInit) {
        EventManager.getInstance().startEvent(EventManager.EVENT_INIT, null);
        SdkNativeApi.loadSettings(mActivity.getApplicationContext(), 2, isInit, new SettingsLoadListener() {

            @Override
            public void onFail(final int code, final String msg) {
                initSuccess = false;
                runUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onInitError(String.valueOf(code), msg);
                    }
                });
            }

            @Override
            public void onSuccess() {
                runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isNormal) {
                            // With isNormal false, the startUp request, the update check, the
                            // daily log upload and the setting of initSuccess are all skipped.
                            // checkCallOk(true) then blocks later paid calls.
                            startUp(isInit);
                        } else {
                            onInitSuccess("200", "初始化成功！");
                        }
                    }
                });
            }
        });
    }

    public boolean isShowActLogin = false;

    public void showActLogin() {
        isShowActLogin = true;
    }

    /**
     * Sends the game id to the startUp endpoint. Heartbeat, user token and the third-party login
     * list are stored before anything else is decided, so they are kept even when an update or the
     * alternate restart follows.
     */
    private void startUp(boolean isInit) {
        int gameId = SdkNative.getGameId(mActivity);
        NetworkApi.getInstance().startUp(gameId).enqueue(new BaseServerCallback<ZenroTorStartUp>() {

            @Override
            protected void onError(int code, String msg) {
                onInitError(code + "", msg);
            }

            @Override
            public void onSuccess(ZenroTorStartUp data, String msg) {
                if (data != null) {

                    heart_time = data.getHb_time();
                    SdkConstant.userToken = data.getUser_token();
                    SdkConstant.thirdLoginInfoList = data.getOauth_list();

                    UpInfo upInfo = data.getUp_info();
                    int toggle = data.getToggle();
                    // A toggle of 2 on the first pass switches the native layer to its alternate
                    // settings and loads them again. The rerun passes true, so this branch cannot
                    // repeat endlessly.
                    if (2 == toggle && !isInit) {
                        SdkNative.useAlternate(mActivity);
                        // The second init reports the outcome, so this run stops here.
                        nativeInit(true);
                        return;
                    }
                    if (upInfo != null) {
                        LogX.d("zenrotor111", "upInfo.getUp_status()====" + upInfo.getUp_status());
                        LogX.d("zenrotor111", "upInfo.getUrl()====" + upInfo.getUrl());
                        LogX.d("zenrotor111", "upInfo.getContent()====" + upInfo.getContent());
                    }
                    // An update with a non-empty URL shows the dialog and reports no init result
                    // to the game. With up_status 1 and an empty URL, neither success nor error is
                    // reported.
                    if (upInfo != null && 1 == upInfo.getUp_status()) {
                        if (!TextUtils.isEmpty(upInfo.getUrl())) {
                            String content = upInfo.getContent();
                            setContent(content);
                            LogX.d("zenrotor2222", content);
                            Message message = mainHandler.obtainMessage();
                            message.what = SDK_UPDATE;
                            message.obj = upInfo.getUrl();
                            mainHandler.sendMessage(message);
                        }
                    } else {

                        // The first-init-today check must come before the timestamp update; in the
                        // other order it would always read false.
                        boolean isFirst = LocalApi.getInstance().isFirstInitToday();
                        LocalApi.getInstance().updateLastInitTime();
                        if (isFirst) {
                            stateDailyLog();
                        }
                        // Set before the success callback is posted, so calls the game makes from
                        // initSuccess already pass checkCallOk.
                        initSuccess = true;

                        onInitSuccess("200", "初始化成功！");

                    }
                } else {
                    onInitError("-1", "初始化失败");
                }
            }
        });
    }

    /**
     * Reads the current activity, so it needs initSdk or one of the tracker inits to have set
     * mActivity first.
     */
    public Context getAppContext() {
        return mActivity.getApplicationContext();
    }

    /**
     * Returns 1 for portrait and 2 for any other orientation, including undefined.
     */
    private int getAppOrientation() {
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 1;
        }
        return 2;
    }

    /**
     * Posted to the main thread, and it replaces mActivity with the given activity. Encryption is
     * set on AppLog before AppLog.init. isInitHeadline is set whether or not Hume returns a
     * channel.
     */
    public void initHeadlineSDK(final Activity activity, String appID, String activateChannel, boolean showLog) {
        runMainThread(new Runnable() {
            @Override
            public void run() {
                mActivity = activity;
                tt_appid = appID;
                InitConfig config = new InitConfig(tt_appid, activateChannel);
                config.setUriConfig(0);
                config.setEnablePlay(true);
                config.setAbEnable(true);
                config.setAutoStart(true);
                config.setImeiEnable(false);
                config.setAutoTrackEnabled(true);
                config.setLogEnable(showLog);

                AppLog.setEncryptAndCompress(true); //加密和压缩
                AppLog.init(mActivity, config);
                String hume_channel = HumeSDK.getChannel(activity);//获取渠道信息
                String hume_version = HumeSDK.getVersion();//获取SDK版本信息
                // With a Hume channel, agentSubCh is built as "toutiao_" plus the game id plus the
                // channel. For example, an empty GAME_ID setting and channel "abc" give
                // "toutiao_6000abc".
                if (hume_channel != null && !hume_channel.isEmpty()) {
                    String game_id = SdkNative.getSetting(activity, SdkSettings.GAME_ID);

                    SdkNativeConstant.agentCh = hume_channel;
                    subChannel = hume_channel;
                    if (game_id.isEmpty()) {
                        game_id = "6000";
                    }
                    SdkNativeConstant.agentSubCh = "toutiao_" + game_id + hume_channel;
                    LogX.i("game_id game_id = ", game_id);
                    LogX.i("SdkNativeHS_AGENT = ", SdkNativeConstant.agentSubCh);
                    LogX.i("hume_channel = ", hume_channel);
                    LogX.i("hume_version = ", hume_version);
                }
                isInitHeadline = true;
            }
        });
    }

    /**
     * Posted to the main thread, and it replaces mActivity. The flag is set before
     * GDTAction.start, so a start failure still leaves GDT reporting switched on.
     */
    public void initGDTSDK(Activity context, String userActionSetId, String appSecretKey, String unused, String channelId) {
        runMainThread(new Runnable() {
            @Override
            public void run() {

                mActivity = context;
                GDTAction.init(context, userActionSetId, appSecretKey, ChannelType.CHANNEL_TENCENT, channelId);
                isInitGDT = true;
                GDTAction.start();
            }
        });
    }


    /**
     * A new GEConfig and SDK instance are set up on every attempt, including retries, and the
     * field always points at the latest one. That instance is non-null even when initialize fails,
     * so the public GravityEngine methods still call it.
     */
    private void initGravityEngineSDK(Activity context, String accessToken, String clientId, String userName, String channel) {
        if (context == null) {
            return;
        }

        //创建 GravityEngineSDK初始配置
        GEConfig gravityConfig = GEConfig.getInstance(context, accessToken);
        gravityEngineSDKInstance = GravityEngineSDK.setupAndStart(gravityConfig);

        LogX.d("GravityEngineSDKInit", "initializeChannel " + channel);

        // 初始化 GE，失败时延时重试，最多 GRAVITY_INIT_MAX_RETRIES 次
        gravityEngineSDKInstance.initialize(accessToken, clientId, userName, channel,
                new InitializeCallback() {
                    @Override
                    public void onFailed(String message, JSONObject  mJsonObject) {
                        LogX.d("GravityEngineSDKInit", "initialize failed "+message);
                        isInitGravityEngine = false;
                        // gravityInitRetries is shared and only reset on success. Checks with
                        // counts 0, 1 and 2 schedule a retry and 3 stops, so one failing init
                        // makes four attempts in all.
                        if (gravityInitRetries++ < GRAVITY_INIT_MAX_RETRIES) {
                            mainHandler.postDelayed(() -> initGravityEngineSDK(context, accessToken, clientId, userName, channel),
                                    GRAVITY_INIT_RETRY_DELAY_MS);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject mJsonObject, JSONObject jsonObject) {
                        isInitGravityEngine = true;
                        gravityInitRetries = 0;
                        LogX.d("GravityEngineSDKInit", "initialize success");
                    }
                }, false);
    }
    /**
     * 初始化快手sdk
     *
     * @param context
     * @param appID    游戏的appId
     * @param appName  应用名称
     * @param channel  此处填写原包的渠道名
     */
    public void initKuaiShouSDK(Activity context, String appID, String appName, String channel) {
        // Posted to the main thread. The OAID proxy reads HuoApplication each time it is asked, so
        // an OAID stored later is still picked up. Debug mode is always on here.
        runMainThread(new Runnable() {
            @Override
            public void run() {
                TurboAgent.init(
                        TurboConfig.TurboConfigBuilder.create(context)
                                .setAppId(appID)
                                .setAppName(appName)
                                .setAppChannel(channel)
                                .setOAIDProxy(new OAIDProxy() {
                                    @Override
                                    public String getOAID() {
                                        return HuoApplication.getOaid();
                                    }
                                })
                                .setEnableDebug(true)
                                .build()
                );


                LogX.i("TurboAgent initsdk", HuoApplication.getOaid());
                isInitKuaiShou = true;
            }
        });


    }

    public void initPangolinSD_video(PangolinSDKVideo pangolinSDKVideo) {
        runMainThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void iniBaiduSDK(final Context context, long baidu_author_id, final String channel_id) {

    }

    public void initGroMoreVideo(PangolinSDKVideo pangolinSDKVideo) {
        runMainThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void initToponVideo(PangolinSDKVideo pangolinSDKVideo) {

    }

    /**
     * Sends each TapTap moment result code to the matching callback method; codes not listed here
     * are ignored. tapMomentCallback must not be null, since it is used without a check.
     */
    public void initTapMoment(TapMomentCallback tapMomentCallback) {
        // 动态发布的回调
        TapTapMoment.setCallback(new TapTapMoment.TapTapMomentCallback() {
            @Override
            public void onCallback(int code, String message) {
                if (code == 10000) { // 动态发布成功
                    LogX.i("动态发布成功", "动态发布成功");
                    tapMomentCallback.publishSuccess(message);
                } else if (code == 10100) { // 动态发布失败
                    LogX.i("动态发布失败", "动态发布失败");
                    tapMomentCallback.publishFail(message);
                } else if (code == 10200) { // 关闭动态发布页面
                    LogX.i("关闭动态发布", "关闭动态发布");
                    tapMomentCallback.publishCancel(message);
                } else if (code == 20000) { // 获取新消息成功
                    tapMomentCallback.getNoticeSuccess(message);
                } else if (code == 20100) { // 获取新消息失败
                    LogX.i("获取新消息失败", "获取新消息失败");
                    tapMomentCallback.getNoticeFail(message);
                } else if (code == 30000) {
                    // 动态页面打开
                    LogX.i("动态页面打开", "动态页面打开");
                    tapMomentCallback.momentAppear(message);
                } else if (code == 30100) {
                    // 动态页面关闭
                    LogX.i("动态页面关闭", "动态页面关闭");
                    tapMomentCallback.momentDisappear(message);
                } else if (code == 60000) {
                    // 动态页面登录成功
                    LogX.i("动态页面登录成功", "动态页面登录成功");
                    tapMomentCallback.momentLoginSuccess(message);
                }

            }
        });
    }

    public void initTapConnect(Activity activity, String oauth_client_id, String oauth_client_secret, TapMomentCallback tapMomentCallback) {
        // Only the moment callback is registered here.
        initTapMoment(tapMomentCallback);
    }

    public void openTapMoment() {
        TapTapMoment.open();
    }

    private String mas_memid;

    /**
     * Stores the submit callback before posting, so submitSuccess and submitFail can reach it. The
     * role is turned into JSON, with ddm added when it is set, and then parsed again in
     * setRole(String).
     */
    public void setRole(final RoleInfo roleInfo, SubmitRoleInfoCallBack submitRoleInfoCallBack) {
        this.submitRoleInfoCallBack = submitRoleInfoCallBack;
        runMainThread(new Runnable() {
            @Override
            public void run() {
                Gson json = new Gson();
                if (getInstance().getDdm() != null) {
                    roleInfo.setDdm(getInstance().getDdm());
                    setRole(json.toJson(roleInfo));
                } else {
                    setRole(json.toJson(roleInfo));
                }
            }
        });
    }

    /**
     * The isLogin argument goes to initTapSDK as its debug-logging switch. tapClientID is set only
     * after TapTap init, and that is what turns on the TapTap events elsewhere in this class.
     */
    public void initTapTapSDK(Activity activity, String oauth_client_id, String oauth_client_secret, boolean isLogin) {
        initTapSDK(activity, oauth_client_id, oauth_client_secret, isLogin);
        this.tapClientID = oauth_client_id;
        subChannel = "taptap";
    }

    /**
     * Clears HAS_CAN_FLAG and closes the login event with a detail such as "code=400msg=x".
     * onLoginListener must already be registered. With removeFloat, the login screen reopens in
     * logout mode and the floating toolbar is removed.
     */
    public void loginError(final boolean removeFloat, final int code, final String error_msg) {
        SdkConfig.HAS_CAN_FLAG = false;

        EventManager.getInstance().endEvent(EventManager.EVENT_LOGIN, false,
                new StringBuffer("code=").append(code).append("msg=").append(error_msg).toString());
        runMainThread(new Runnable() {
            @Override
            public void run() {

                onLoginListener.loginError(new LoginErrorMsg(code, error_msg));
                if (removeFloat) {
                    Intent intent = new Intent(mActivity, MasterActivity.class);
                    intent.setAction("com.xdw.hs.login");
                    intent.putExtra("com.xdw.hs.logout", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                    removeFloatView();
                }
            }
        });


    }

    public void loginCancel() {
        System.out.println("ddm_huosu_sdk 用户取消登录");
        login_show = false;
    }

    /**
     * The dialog is dismissed even when no payment listener is registered. The listener call
     * itself is posted to the main thread.
     */
    public void paymentError(final int code, final String success_msg, final float money) {

        YLDialogManager.getInstance().dismissDialog();
        if (paymentListener != null) {
            runMainThread(new Runnable() {
                @Override
                public void run() {
                    paymentListener.paymentError(new PaymentErrorMsg(code, success_msg, money));
                }
            });
        }

    }

    /**
     * Reports the purchase to every active tracker, then to TapTap and the game. Amounts differ by
     * tracker: for a realAmount of 12.5, the Headline report sends 12 whole yuan, while GDT and
     * GravityEngine send 1250 cents. KuaiShou uses the money argument cut to an int.
     */
    public void paymentSuccess(final String success_msg, final float money, final QueryOrder data, final String orderId) {


        if (isInitHeadline) {
            runMainThread(new Runnable() {
                @Override
                public void run() {

                    String productName = data.getProductName();
                    String productId = data.getProductId();
                    String payway = data.getPayway();
                    float realAmount = data.getRealAmount();
                    // memId is only used in the log line here, but reading it needs user to be
                    // set.
                    String memId = user.mem_id;
                    int amount = (int) realAmount;

                    LogX.d("paymentSuccess", "paymentSuccess=" + memId + "+" + orderId + "=" + productName + "-" + payway + "-" + productId + "-" + payway + "-" + amount);
                    GameReportHelper.onEventPurchase(
                            "gift",
                            productName,
                            productId,
                            1,
                            payway,
                            "¥",
                            true,
                            amount
                    );
                }
            });
        }

        if (isInitKuaiShou) {
            runMainThread(new Runnable() {
                @Override
                public void run() {
                    //TurboAgent Start
                    TurboAgent.onPay((int) money);
                    //TurboAgent End
                }
            });
        }

        //GDT_SDK
        if (isInitGDT) {
            runMainThread(new Runnable() {
                @Override
                public void run() {
                    ActionUtils.onPurchase("", data.getProductName(), data.getProductId(), 1, data.getPayway(), "CNY", (int) (data.getRealAmount() * 100), true);
                }
            });
        }



        // The GravityEngine report runs on the calling thread, not posted. It depends only on the
        // init flag, not on gravityEngineSDKInstance being non-null.
        if (isInitGravityEngine) {
            LogX.d("paymentSuccess", "tt_report: orderId = " + orderId);
            String productName = data.getProductName();
            String payway = data.getPayway();
            int amount = (int) (data.getRealAmount() * 100);
            String currency = "CNY";
            gravityEngineSDKInstance.trackPayEvent(amount, currency, orderId, productName, payway);
        }

        if (paymentListener != null) {
            runMainThread(new Runnable() {
                @Override
                public void run() {

                    String productName = data.getProductName();
                    String cpOrderId = data.getCp_order_id();
                    String payway = data.getPayway();
                    float realAmount = data.getRealAmount();
                    // The TapTap purchase event takes the price in cents as a float, for example
                    // 12.5 yuan becomes 1250.0. It is sent only when tapClientID is set and a
                    // payment listener exists.
                    float priceInCents = realAmount * 100;
                    JSONObject extra = new JSONObject();
                    try {
                        extra.put("key1", "value1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(tapClientID)) {
                        TapTapPurchasedEvent event = new TapTapPurchasedEvent(cpOrderId, productName, priceInCents, "CNY", payway, extra);
                        TapTapEvent.logPurchasedEvent(event);
                    }
                    paymentListener.paymentSuccess(new PaymentCallbackInfo(success_msg, money));
                }
            });
        }

        YLDialogManager.getInstance().dismissDialog();

    }

    /**
     * Timestamps for the 300 ms debounce in showPay and showLogin. They are static, so the
     * debounce holds across activities.
     */
    private static long prePayTime;
    private static long preLogin;

    /**
     * Fetches the full list and opens the pay screen for each entry whose id matches cpId, using
     * its title and price. No match means no pay screen, and a list with repeated ids would open
     * one screen per match.
     */
    private void getPayTiDetails(int cpId, PayPageResultBean payPageResultBean) {
        NetworkApi.getInstance().queryJuanDetails().enqueue(new BaseServerCallback<JuanList>() {
            @Override
            public void onSuccess(JuanList data, String msg) {
                for (JuanDetails details : data.getList()) {
                    if (cpId == details.getId()) {
                        String cpName = details.getTitle();
                        float cpAmount = details.getPrice();
                        pay(mActivity, payPageResultBean.getProduct_name(), payPageResultBean, cpName, cpAmount, cpId);
                    }
                }
            }
        });
    }

    /**
     * The intent is built first but only started when the current activity is not already showing
     * the pay action, so a second pay screen does not stack on the first.
     */
    private void pay(Context context, String product_name, PayPageResultBean bean, String cpname, float cpmoney, int cpId) {
        Intent intent = new Intent(context, MasterActivity.class);
        intent.putExtra("data", bean);
        intent.putExtra("product_name", product_name);
        intent.putExtra("title", cpname);
        intent.putExtra("price", cpmoney);
        intent.putExtra("cp_id", cpId);
        intent.setAction("com.xdw.hs.pay");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (mActivity.getIntent() != null && "com.xdw.hs.pay".equals(mActivity.getIntent().getAction())) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * A cp_id of 0 skips the details lookup and opens the pay screen with title "sdk", price 0 and
     * cp_id 0. Any other value opens it only after getPayTiDetails finds that id.
     */
    private void payPage(String orderId, String payToken, float price) {
        NetworkApi.getInstance().payPage(orderId, payToken).enqueue(new BaseServerCallback<PayPageResultBean>() {

            @Override
            protected void onError(int code, String msg) {
                LogUtils.e("preorder fail code=" + code + " msg=" + msg);
                paymentError(code, msg, price);
            }

            @Override
            public void onSuccess(PayPageResultBean data, String msg) {

                int cp_id = data.getCp_id();
                if (cp_id != 0) {
                    getPayTiDetails(cp_id, data);
                } else {
                    pay(mActivity, data.getProduct_name(), data, "sdk", 0, 0);
                }

            }
        });
    }

    /**
     * Clears initializing so initSdk can run again after a failure. onInitSdkListener must be
     * non-null when this runs.
     */
    public void onInitError(String code, final String error_init) {
        runMainThread(new Runnable() {
            @Override
            public void run() {
                initializing = false;

                isInit = false;
                onInitSdkListener.initError(code, error_init);
            }
        });
    }

    /**
     * Sets the loginTime reference that setRole uses for onlineTime, and turns isInit on for
     * showLogin.
     */
    public void onInitSuccess(String code, final String success_init) {
        runMainThread(new Runnable() {
            @Override
            public void run() {
                loginTime = System.currentTimeMillis();
                initializing = false;
                isInit = true;
                onInitSdkListener.initSuccess(code, success_init);
            }
        });
    }

    /**
     * Tracker registration events are posted first. The game's loginSuccess is held back until
     * checkAnti on user.uuid answers, so user must already be set. A network error becomes
     * loginError with code 400.
     */
    public void loginSuccess(final LogincallBack logincallBack) {
        login_show = false;


        runMainThread(new Runnable() {
            @Override
            public void run() {

                if (isInitHeadline) {
                    AppLog.setUserUniqueID(logincallBack.mem_id);
                    GameReportHelper.onEventRegister("andsdk", true);
                }

                if (isInitKuaiShou) {
                    TurboAgent.onRegister();
                }

                if (isInitGDT) {
                    GDTAction.setUserUniqueId(logincallBack.mem_id);
                    GDTAction.logAction("REGISTER");
                    ActionUtils.onRegister("andsdk", true);
                }

                LogX.i("1111111111111", "denglu");


                if (isInitGravityEngine) {
                    gravityEngineSDKInstance.trackRegisterEvent();
                }
                SdkConfig.HAS_CHANGE_AC = true;

            }
        });

        NetworkApi.getInstance().checkAnti(user.uuid).enqueue(new BaseServerCallback() {

            @Override
            protected void onError(int code, String errorMsg) {
                getInstance().loginError(false, 400, errorMsg);

            }

            @Override
            public void onSuccess(Object data, String msg) {

                // The untyped result is written back to JSON with Gson so org.json can read is_ok
                // and msg. A missing key throws JSONException, which is reported as loginError
                // 400.
                String dataString = new Gson().toJson(data);
                int isOk = 0;
                String isOkMsg = "";
                try {
                    JSONObject jsonObject = new JSONObject(dataString);
                    isOk = jsonObject.getInt("is_ok");
                    isOkMsg = jsonObject.getString("msg");

                    InnerSdkManager.getInstance().antiMsg = isOkMsg;


                    final int finalIsOk = isOk;
                    // An is_ok of 0 opens the anti screen for mas_memid instead of reporting
                    // login; any other value calls the game's loginSuccess. Combined with the 500
                    // ms delay in anti, the anti screen appears about 600 ms after the response.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (finalIsOk == 0) {
                                //不通过
                                InnerSdkManager.getInstance().anti(mActivity, mas_memid);

                            } else {
                                //通过
                                InnerSdkManager.this.onLoginListener.loginSuccess(logincallBack);
                            }
                        }
                    }, 100);
                    LogX.i("checkAnti is_ok", jsonObject.getInt("is_ok") + "");
                } catch (JSONException e) {
                    e.printStackTrace();
                    InnerSdkManager.getInstance().loginError(false, 400, "返回数据错误");
                }


            }
        });


    }

    /***
     * 退出
     */
    public void reload() {

        // Float removal and the ReloadEvent post happen even when logout returns early on a failed
        // checkCallOk.
        runMainThread(new Runnable() {
            @Override
            public void run() {
                logout();
                removeFloatView();
                EventBus.getDefault().post(new ReloadEvent());
            }
        });
    }

    /**
     * Sends the same Headline, KuaiShou and GDT registration events as loginSuccess. It skips
     * GravityEngine and the anti check and calls the game listener at once.
     */
    public void topLoginSuccess(LogincallBack logincallBack) {
        login_show = false;

        runMainThread(new Runnable() {
            @Override
            public void run() {
                if (isInitHeadline) {
                    AppLog.setUserUniqueID(logincallBack.mem_id);
                    GameReportHelper.onEventRegister("andsdk", true);
                }

                if (isInitKuaiShou) {
                    TurboAgent.onRegister();
                }

                if (isInitGDT) {
                    GDTAction.setUserUniqueId(logincallBack.mem_id);
                    GDTAction.logAction("REGISTER");
                    ActionUtils.onRegister("andsdk", true);
                }

                SdkConfig.HAS_CHANGE_AC = true;
                onLoginListener.loginSuccess(logincallBack);
            }
        });
    }

    public void addTapLoginListener(OnTapListener onLoginListener) {
        this.onTapListener = onLoginListener;
    }

    public void addLoginListener(OnLoginListener onLoginListener) {
        this.onLoginListener = onLoginListener;
    }

    public void addLogoutListener(OnLogoutListener onLogoutListener) {
        this.onLogoutListener = onLogoutListener;
    }

    /**
     * Does nothing without a logout listener. TYPE_SWITCH_ACCOUNT then reopens the login screen in
     * logout mode after the game is told, so the player can choose another account.
     */
    public void logoutSuccess(final int type, final String code, final String msg) {
        if (onLogoutListener != null) {
            runMainThread(new Runnable() {
                @Override
                public void run() {
                    removeFloatView();
                    ddm = null;
                    if (isInitHeadline) {
                        AppLog.setUserUniqueID(null);
                    }
                    onLogoutListener.logoutSuccess(type, code, msg);
                    if (type == TYPE_SWITCH_ACCOUNT) {
                        Intent intent = new Intent(mActivity, MasterActivity.class);
                        intent.setAction("com.xdw.hs.login");
                        intent.putExtra("com.xdw.hs.logout", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(intent);
                        removeFloatView();
                    }
                }
            });
        }
    }

    /**
     * Also removes the floating toolbar on failure, so it is gone whatever the server says.
     */
    public void logoutError(final int type, final String code, final String msg) {
        if (onLogoutListener != null) {
            runMainThread(new Runnable() {
                @Override
                public void run() {
                    removeFloatView();
                    onLogoutListener.logoutError(type, code, msg);
                }
            });
        }
    }

    /**
     * System.exit ends the process, so pending main-handler work is dropped first, and nothing
     * after this call runs.
     */
    public void recycle() {
        mainHandler.removeCallbacksAndMessages(null);
        removeFloatView();
        DialogUtils.onDestroy();
        System.exit(0);
    }

    public void showExitDialog(Activity mActivity, String title, OnDialogListener listener) {
        DialogUtils.showExitDialog(mActivity, title, listener);
    }

    /**
     * The old toolbar is always recycled before a new one is made, so at most one is shown.
     * showRed then fetches badge counts, which needs user to be set.
     */
    public void showFloatView() {
        if (mActivity != null) {
            if (toolBar != null) {
                toolBar.recycle();
                toolBar = null;
            }
            toolBar = new ToolBar(mActivity, 1);
            toolBar.setOnToolBarUserCenterListener(this);
            toolBar.show();
            showRed();
        }
    }

    /**
     * Opens the fixed survey page in FloatMenuWebActivity and clears the toolbar's message badge.
     */
    @Override
    public void onUserCenter() {


        Intent intent = new Intent(mActivity, FloatMenuWebActivity.class);
        intent.putExtra("url", "https://survey.example/vm/form.aspx#");
        intent.setAction("com.yl.survey");
        mActivity.startActivity(intent);

        if (toolBar != null) {
            toolBar.setWSIMTips(false);
        }
    }

    public void openUcenter() {
        runMainThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Also requires mActivity, so a toolbar created before mActivity was cleared would be left in
     * place.
     */
    public void removeFloatView() {
        if (mActivity != null && toolBar != null) {
            toolBar.recycle();
            toolBar = null;
        }
    }

    /**
     * Posted to the main thread and started from mActivity, which must already be set.
     */
    public void share(final String shareContent) {
        runMainThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, SelectShareTypeActivity.class);
                intent.putExtra("msgText", shareContent);
                mActivity.startActivity(intent);
            }
        });
    }

    public void exitGame() {


    }

    /**
     * Throws if initSdk never set mActivity, and does nothing but show a toast until init has
     * succeeded. The TapTap logout happens at once, without waiting for the server.
     */
    public void logout() {
        if (!checkCallOk(true)) {
            return;
        }
        EventManager.getInstance().startEvent(EventManager.EVENT_LOGOUT, null);
        SdkConfig.HAS_CAN_FLAG = false;
        logoutExecute(TYPE_NORMAL_LOGOUT);
        if (!TextUtils.isEmpty(tapClientID)) {
            TapTapLogin.logout();
        }
    }

    /**
     * TYPE_TOKEN_INVALID clears the stored token and reports success without contacting the
     * server. Other types clear the token, the toolbar and uid only after the server confirms.
     */
    public void logoutExecute(final int type) {
        loginCancel();

        if (type == TYPE_TOKEN_INVALID) {
            LoginTokenStore.clear();
            logoutSuccess(type, "200", "退出成功");
            return;
        }
        NetworkApi.getInstance().logout().enqueue(new BaseServerCallback<Notice>() {
            @Override
            public void onError(int code, String msg) {
                logoutError(type, "200", msg);
                EventManager.getInstance().endEvent(EventManager.EVENT_LOGOUT, false, "code=" + code + "_msg=" + msg);
            }

            @Override
            public void onSuccess(Notice data, String msg) {


                LoginTokenStore.clear();

                removeFloatView();
                getInstance().setUid("");
                logoutSuccess(type, "200", "退出成功");
                EventManager.getInstance().endEvent(EventManager.EVENT_LOGOUT, true, null);
            }
        });
    }

    public FloatInfo getFloatInfo() {

        return floatInfo;
    }

    public void setFloatInfo(FloatInfo fltext) {
        this.floatInfo = fltext;
    }

    /**
     * Collapses the toolbar so it is not left expanded after returning, then passes the resume on
     * to the active trackers.
     */
    public void onResume() {
        if (toolBar != null) {
            toolBar.collapse();
        }
        if (isInitHeadline) {
            AppLog.onResume(mActivity);
        }

        if (isInitKuaiShou) {
            TurboAgent.onPageResume(mActivity);
        }

    }

    /**
     * Passes the pause on to the Headline and KuaiShou trackers only when each was initialised.
     */
    public void onPause() {

        if (isInitHeadline) {
            AppLog.onPause(mActivity);
        }

        if (isInitKuaiShou) {
            TurboAgent.onPagePause(mActivity);
        }

    }

    /**
     * Opens the anti screen for the given member 500 ms later. The intent is built now, but
     * started from the context that was passed in.
     */
    public void anti(Context context, String mas_memid) {
        Intent i = new Intent(context, MasterActivity.class);
        i.putExtra("uid", mas_memid);
        i.setAction("com.xdw.hs.anti");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LogX.d("antiantiantiantianti", "antiantiantiantianti");
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogX.e("float", "show");
                context.startActivity(i);
            }
        }, 500);
        LogX.d("mActivity", "mActivity.getIntent()" + mActivity.getIntent());
    }

    /**
     * user must be non-null, since its token is read before the later null check. The token goes
     * to LoginTokenStore and SdkConstant before any other step. An existing account row is deleted
     * and added again with the new mem_id and ddm. A username that is null or empty skips the
     * account store.
     */
    public void sdkloginSuccess(String username, String mem_id, String ddm, User user, BaseServerCallback callBack) {

        this.user = user;
        setDdm(ddm);

        LoginTokenStore.save(user.user_token);
        SdkConstant.userToken = user.user_token;

        if (!TextUtils.isEmpty(username)) {
            if (!AccountDbHelper.getInstance(Utils.getApp()).hasAccount(username)) {
                AccountDbHelper.getInstance(Utils.getApp()).addAccount(username, mem_id, ddm);
            } else {
                AccountDbHelper.getInstance(Utils.getApp()).deleteAccount(username);
                AccountDbHelper.getInstance(Utils.getApp()).addAccount(username, mem_id, ddm);
            }
        }
        setUsername(username);
        setFloatInfo(user.float_point);
        setNotice(user.notice);
        LogX.d("sdkloginSuccess", "user.is_bind:" + user.is_bind);

        JSONObject jsonUserId = new JSONObject();
        try {
            jsonUserId.put("userId", user.mem_id);
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(tapClientID)) {
            TapTapEvent.setUserId(user.mem_id, jsonUserId);
        }

        // When is_bind is "1", the caller gets "NEED_BIND:" plus the token instead of a login. The
        // game is only told after binding, once sdkBindLoginSuccess calls auth.
        if (user != null && "1".equals(user.is_bind)) {
            String token = user.user_token == null ? "" : user.user_token;
            runMainThread(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(null, "NEED_BIND:" + token);
                }
            });
            return;
        }
        auth(callBack);
    }

    /**
     * Replaces the stored user's auth info and reports login straight away, with no auth page
     * check. It needs an earlier sdkloginSuccess to have set user.
     */
    public void sdkloginSuccess(InnerAuthInfo authInfo, BaseServerCallback callback) {
        user.auth_info = authInfo;
        notifyGamesdkloginSuccess(callback);
    }

    /**
     * Changes the current user object in place rather than creating a new one, so an earlier
     * sdkloginSuccess must have set user. The rest of the flow matches sdkloginSuccess from the
     * token store onward.
     */
    public void selectAccountLoginSuccess(String mem_id, String user_token, BaseServerCallback callback) {
        LogUtils.d("selectAccountLogin_before_mem_id", user.mem_id);
        LogUtils.d("selectAccountLogin_before_user_token", user.user_token);
        user.mem_id = mem_id;
        user.user_token = user_token;
        LogUtils.d("selectAccountLogin_after_mem_id", mem_id);
        LogUtils.d("selectAccountLogin_after_user_token", user.user_token);
        //存储
        LoginTokenStore.save(user.user_token);
        SdkConstant.userToken = user.user_token;
        LogX.d("LoginSuccess", "user.is_bind:" + user.is_bind);
        if (user != null && "1".equals(user.is_bind)) {
            String token = user.user_token == null ? "" : user.user_token;
            runMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(null, "NEED_BIND:" + token);
                }
            });
            return;
        }
        auth(callback);
    }

    /**
     * An auth status of 2 counts as verified. Otherwise, when auth_info and a URL exist, the web
     * page opens with back-close blocked, and the callback gets onSuccess(null, null) without the
     * game being told of the login.
     */
    private void auth(BaseServerCallback callback) {
        LogX.d("authauth", "auth.url" + user.url);
        LogX.d("authauth", "auth_info" + user.auth_info);
        LogX.d("authauth", "getStatus" + (user.auth_info == null ? null : user.auth_info.getStatus()));
        if (user.auth_info != null && !TextUtils.isEmpty(user.url) && user.auth_info.getStatus() != 2) {
            Intent intent = new Intent(mActivity, FloatMenuWebActivity.class);
            intent.putExtra("url",user.url);
            intent.putExtra("forbid_back_close", true);
            mActivity.startActivity(intent);
            callback.onSuccess(null, null);
        } else {
            notifyGamesdkloginSuccess(callback);
        }
    }

    /**
     * Builds the game's login callback from the stored user, leaving nickName and avatarUrl empty.
     * It records mas_memid for the anti screen, then starts loginSuccess, which still waits on the
     * anti check.
     */
    private void notifyGamesdkloginSuccess(BaseServerCallback callBack) {

        LogincallBack logincallBack = new LogincallBack(user.mem_id, user.uid, user.cp_user_token);
        logincallBack.ddm = getInstance().getDdm();
        logincallBack.uuid = user.uuid;
        logincallBack.open_id = user.open_id;
        logincallBack.union_id = user.union_id;
        logincallBack.nickName = "";
        logincallBack.avatarUrl = "";
        mas_memid = user.mem_id;
        InnerAuthInfo info = user.auth_info;
        if (info != null) {
            // isAuthentication is true only for status 2. The other auth fields are copied
            // whatever the status.
            logincallBack.authInfo.isAuthentication = (info.getStatus() == 2);
            logincallBack.authInfo.realname = user.auth_info.getRealName();
            logincallBack.authInfo.idNumber = user.auth_info.getId_card();
            logincallBack.authInfo.birthday = user.auth_info.getBirthday();
        }
        loginSuccess(logincallBack);
        EventManager.getInstance().endEvent(EventManager.EVENT_LOGIN, true, new Gson().toJson(new Mem(user.mem_id, user.user_token)), callBack);
        FloatHiddenLookup dbManager = new FloatHiddenLookup(mActivity);
        // The float is shown only when isShowFloat is exactly "true" and this member has not
        // hidden it.
        if (user.isShowFloat != null && user.isShowFloat.equals("true") && !dbManager.isFloatHidden(mas_memid)) {
            showSDKFloatView();
        }
    }

    /**
     * No null check here; gravityEngineSuperProperties checks the instance before calling this.
     */
    private void clearSuperProperties() {
        gravityEngineSDKInstance.clearSuperProperties();
    }

    /**
     * 设置动态公共属性
     */
    private void setSuperProperties(Map<String,Object> data) {
        // A null or empty map is ignored; otherwise the map is turned into a JSONObject and passed
        // to GravityEngine.
        if (data != null && !data.isEmpty()) {
            JSONObject jsonObject = new JSONObject(data);
            gravityEngineSDKInstance.setSuperProperties(jsonObject);
            LogX.d("setSuperProperties" , "super set: " + data);
        }
    }

    /**
     * 取消静态公共属性
     */
    private void unsetSuperProperty(String key) {
        // Passes the key straight through, with no blank check, unlike reportUserUnset.
        gravityEngineSDKInstance.unsetSuperProperty(key);
    }

    /**
     * The 500 ms delay gives the login screens time to close before the toolbar is made.
     */
    public void showSDKFloatView() {

        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                LogX.e("float", "show");
                showFloatView();
            }
        }, 500);

    }

    /**
     * The unread count arrives as the callback's second argument, a string that is parsed to an
     * int. Coupons are asked for only after the unread request succeeds. toolBar is checked again
     * in each callback because it may have been removed meanwhile.
     */
    public void showRed() {
        final String uuid = user.uuid;
        getInstance().get_unread(uuid, new BaseServerCallback() {
            @Override
            public void onSuccess(Object data, String unreadNum) {

                if (toolBar != null) {
                    if (Integer.parseInt(unreadNum) > 0) {
                        toolBar.setWSIMTips(true);
                    } else {
                        toolBar.setWSIMTips(false);
                    }
                }

                InnerSdkManager.getInstance().get_uncoupon(uuid, new BaseServerCallback() {
                    @Override
                    public void onSuccess(Object data, String uncoupon) {

                        if (toolBar != null) {
                            if (Integer.parseInt(uncoupon) > 0) {
                                toolBar.setCpTips(true);
                            } else {
                                toolBar.setCpTips(false);
                            }
                        }
                    }

                    @Override
                    protected void onError(int code, String msg) {

                    }
                });
            }

            @Override
            protected void onError(int code, String msg) {

            }
        });
    }

    /**
     * Thin wrappers around NetworkApi calls. The callback gets the raw result and decides what
     * follows.
     */
    private void get_uncoupon(String uuid, BaseServerCallback callBack) {
        NetworkApi.getInstance().get_uncoupon(uuid).enqueue(callBack);
    }

    private void get_unread(String uuid, BaseServerCallback callBack) {
        NetworkApi.getInstance().get_unread(uuid).enqueue(callBack);
    }

    public void send(Sms sms, BaseServerCallback callBack) {
        NetworkApi.getInstance().send(sms).enqueue(callBack);
    }

    public void bindSend(String memid, Sms sms, BaseServerCallback callBack) {
        NetworkApi.getInstance().bindSend(memid, sms).enqueue(callBack);
    }

    /**
     * Each login request opens EVENT_LOGIN here. It is closed in loginError or
     * notifyGamesdkloginSuccess.
     */
    public void loginwithPhonecode(Sms sms, BaseServerCallback callBack) {
        EventManager.getInstance().startEvent(EventManager.EVENT_LOGIN, null);
        NetworkApi.getInstance().loginm(sms).enqueue(callBack);
    }

    public void MTLogin(Mem mem, BaseServerCallback callBack) {
        EventManager.getInstance().startEvent(EventManager.EVENT_LOGIN, null);
        NetworkApi.getInstance().login(mem).enqueue(callBack);
    }


    public void THLogin(Oauth oauth, BaseServerCallback callBack) {
        EventManager.getInstance().startEvent(EventManager.EVENT_LOGIN, null);
        NetworkApi.getInstance().loginOauth(oauth).enqueue(callBack);
    }

    /**
     * bindMobile also opens EVENT_LOGIN, because binding goes on into the login flow.
     */
    public void bindMobile(String cellphone, String code, String user_token, BaseServerCallback callBack) {
        EventManager.getInstance().startEvent(EventManager.EVENT_LOGIN, null);
        NetworkApi.getInstance().bindMobile(cellphone, code, user_token).enqueue(callBack);

    }

    /**
     * Unlike the other logins, try-play does not open a login event.
     */
    public void fasterTryPlay(BaseServerCallback<User> callBack) {
        NetworkApi.getInstance().tryPlay().enqueue(callBack);
    }

    /**
     * Convenience overloads that pass null for whichever argument the operation does not use.
     */
    public void reportUserAttribute(UserAttributeOperation operation,String eventKey) {
        reportUserAttribute(operation, null,eventKey);
    }

    public void reportUserAttribute(UserAttributeOperation operation,Map<String,Object> data) {
        reportUserAttribute(operation, data,null);
    }

    public void reportUserAttribute(UserAttributeOperation operation) {
       reportUserAttribute(operation, null,null);
    }
    /**
     * 上报用户属性或标签
     *
     * @param operation  用户属性操作类型
     * @param data       用户属性
     * @param eventKey   用户标签
     */
    public void reportUserAttribute(final UserAttributeOperation operation, final Map<String, Object> data, final String eventKey) {

        // Only checks that an instance exists, not isInitGravityEngine. USER_UNSET uses eventKey,
        // USER_DELETE uses neither argument, and the rest use data. Any exception is logged and
        // not rethrown.
        if (gravityEngineSDKInstance == null){
            LogX.e("trackGravityEngineEvent","GravityEngine not initialized");
            return;
        }
        try {
            switch (operation) {
                case USER_SET:
                    reportUserSet(data);
                    break;
                case USER_SET_ONCE:
                    reportUserSetOnce(data);
                    break;
                case USER_INCREMENT:
                    reportUserIncrement(data);
                    break;
                case USER_MAX:
                    reportUserMax(data);
                    break;
                case USER_MIN:
                    reportUserMin(data);
                    break;
                case USER_APPEND:
                    reportUserAppend(data);
                    break;
                case USER_UNIQ_APPEND:
                    reportUserUniqAppend(data);
                    break;
                case USER_UNSET:
                    reportUserUnset(eventKey);
                    break;
                case USER_DELETE:
                    reportUserDelete();
                    break;
                default:
                    LogX.w("GravityUserAttribute", "Unknown operation: " + operation);
                    break;
            }
        } catch (Exception e) {
            LogX.e("GravityUserAttribute", "Report user attribute failed: " + e.getMessage());
        }
    }

    /**
     * 动态公共属性操作
     *
     * @param operationType 操作类型
     * @param data 属性数据
     * @param eventKey 取消哪一条属性
     */
    public void gravityEngineSuperProperties(final SuperPropertiesOperation operationType, Map<String, Object> data, String eventKey) {

        // Same pattern as reportUserAttribute: SUPER_SET uses data, SUPER_UNSET uses eventKey, and
        // SUPER_CLEAR uses neither. Errors are only logged.
        if (gravityEngineSDKInstance == null){
            LogX.e("GravitySuperAttribute","GravityEngine not initialized\r or \r jsonObject is null");
            return;
        }

        try {
            switch (operationType) {
                case SUPER_SET:
                    setSuperProperties(data);
                    break;
                case SUPER_UNSET:
                    unsetSuperProperty(eventKey);
                    break;
                case SUPER_CLEAR:
                    clearSuperProperties();
                    break;
                default:
                    LogX.w("GravitySuperAttribute", "Unknown operation: " + operationType);
                    break;
            }
        } catch (Exception e) {
            LogX.e("GravitySuperAttribute", "Report user attribute failed: " + e.getMessage());
        }
    }

    /**
     * Runs on its own thread and returns when no crash log is stored. The log is cleared only
     * after a successful upload, so a failed upload is tried again on the next day's first init.
     */
    private static void stateDailyLog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String errorLog = LocalApi.getInstance().getUncaughtExceptionLog();
                if (TextUtils.isEmpty(errorLog)) return;

                NetworkApi.getInstance().uploadErrorLog(errorLog).enqueue(new LogServerCallback() {
                    @Override
                    public void onSuccess(Object model, String datas) {
                        LocalApi.getInstance().clearExceptionLog();
                    }
                });

            }
        }).start();

    }

    /**
     * Removes the current user's profile in GravityEngine; there is no guard, since
     * reportUserAttribute already checked the instance.
     */
    private void reportUserDelete() {
        gravityEngineSDKInstance.user_delete();
        LogX.d("GravityUserAttribute", "User delete");
    }

    /**
     * The list-style and numeric user updates below all ignore null or empty maps and turn the map
     * into a JSONObject unchanged.
     */
    private void reportUserAppend(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject(data);
        gravityEngineSDKInstance.user_append(jsonObject);
        LogX.d("GravityUserAttribute", "User append: " + data);
    }

    private void reportUserUniqAppend(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject(data);
        gravityEngineSDKInstance.user_uniqAppend(jsonObject);
        LogX.d("GravityUserAttribute", "User uniq append: " + data);
    }

    private void reportUserMin(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject(data);
        gravityEngineSDKInstance.user_min(jsonObject);
        LogX.d("GravityUserAttribute", "User min: " + data);
    }

    /**
     * Like the other report helpers, it passes the map through as a JSONObject. The max and min
     * semantics belong to GravityEngine.
     */
    private void reportUserMax(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject(data);
        gravityEngineSDKInstance.user_max(jsonObject);
        LogX.d("GravityUserAttribute", "User max: " + data);
    }

    private void reportUserIncrement(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject(data);
        gravityEngineSDKInstance.user_increment(jsonObject);
        LogX.d("GravityUserAttribute", "User increment: " + data);
    }

    /**
     * Any map values are passed through without checks; GravityEngine decides how they are
     * applied.
     */
    private void reportUserSetOnce(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject(data);
        gravityEngineSDKInstance.user_setOnce(jsonObject);
        LogX.d("GravityUserAttribute", "User set once: " + data);
    }

    private void reportUserSet(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject(data);
        gravityEngineSDKInstance.user_set(jsonObject);
        LogX.d("GravityUserAttribute", "User set: " + data);
    }

    /**
     * A null key, or one that is only whitespace, is ignored so no empty property name is sent.
     */
    private void reportUserUnset(String key){
        if (key == null || key.trim().isEmpty()) {
            return;
        }
        gravityEngineSDKInstance.user_unset(key);
        LogX.d("GravityUserAttribute", "User unset: " + key);
    }

    /**
     * 事件记录开启时长模式
     *
     * @param eventName 开启的事件名称
     */
    public void gravityEngineTimeEvent(String eventName) {
        // Starts a timer for the named event inside GravityEngine. Does nothing, apart from a log
        // line, before init.
        if (gravityEngineSDKInstance == null){
            LogX.e("GravityEngine TimeEvent","GravityEngine not initialized");
            return;
        }
        gravityEngineSDKInstance.timeEvent(eventName);
    }
    /**
     * 自定义事件上报
     * @param eventName           事件名称
     * @param eventProperties     自定义属性
     */
    public void trackGravityEngineEvent(String eventName, JSONObject eventProperties) {
        // Passes the name and properties through unchanged. Does nothing, apart from a log line,
        // before init.
        if (gravityEngineSDKInstance == null) {
            LogX.e("trackGravityEngineEvent", "GravityEngine not initialized");
            return;
        }
        gravityEngineSDKInstance.track(eventName, eventProperties);
    }

    /**
     * 手动上报数据
     */
    public void gravityEngineEventFlush() {
        // Asks GravityEngine to send its queued events now.
        if (gravityEngineSDKInstance == null){
            LogX.e("GravityEngineEventFlush","GravityEngine not initialized");
            return;
        }
            gravityEngineSDKInstance.flush();
    }
    /**
     * 获取动态公共属性
     */
    public JSONObject getSuperProperties() {
        // Returns null when GravityEngine was never initialised or has been released.
        if (gravityEngineSDKInstance != null){
            return gravityEngineSDKInstance.getSuperProperties();
        }
        return null;
    }

    public GravityEngineSDK getGravityEngineSDKInstance() {
        return gravityEngineSDKInstance;
    }

    /**
     * 释放GravityEngine实例引用
     */
    public void releaseGravityEngineSDK() {
        // Only drops the reference. isInitGravityEngine is left as it is, and the public
        // GravityEngine methods here become logged no-ops.
        if (gravityEngineSDKInstance != null) {
            gravityEngineSDKInstance = null;
        }
    }




    /**
     * Before init, it only shows a toast. Taps within 300 ms of the last one are rejected and also
     * reset the timestamp: with taps at 0, 200 and 450 ms, only the first opens. The screen is
     * also skipped when the current activity is already the login action.
     */
    public void showLogin() {
        if (!isNormal) return;
        if (!isInit) {
            Toast.makeText(
                    getAppContext(),
                    "初始化尚未完成，请稍后再试！",
                    Toast.LENGTH_LONG
            ).show();
        } else {
            runMainThread(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - preLogin <= 300) {
                        preLogin = System.currentTimeMillis();
                        Toast.makeText(
                                mActivity,
                                "操作太频繁，请稍后再试！",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    preLogin = System.currentTimeMillis();
                    Intent intent = new Intent(mActivity, MasterActivity.class);
                    intent.setAction("com.xdw.hs.login");
                    intent.putExtra("com.xdw.hs.logout", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (mActivity.getIntent() != null &&
                            "com.xdw.hs.login".equals(mActivity.getIntent().getAction())
                    ) {
                        return;
                    }
                    mActivity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Throws when mActivity was never set. With justPay true, it also needs initSuccess; otherwise
     * it shows a toast and returns false.
     */
    private boolean checkCallOk(boolean justPay) {
        if (mActivity == null) {
            throw new RuntimeException("请在调用initSdk方法后调用此方法！");
        }
        if (justPay && !initSuccess) {
            Toast.makeText(mActivity, "初始化失败，请重新打开应用", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Checks run in order and stop at the first failure with a toast. Price is rounded to cents
     * and written back when it changed, for example 6.999 becomes 7.0. Missing currency becomes
     * CNY, a missing description copies the name, and a null ext becomes one space.
     */
    private boolean checkPayParams(CustomPayParam param) {
        if (!NetworkUtils.isConnected()) {
            Toast.makeText(mActivity, "网络连接错误，请检查网络", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!LoginTokenStore.hasToken()) {
            Toast.makeText(mActivity, "请先登录！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (param == null) {
            Toast.makeText(mActivity, "参数错误！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (param.getCp_order_id() == null) {
            Toast.makeText(mActivity, "订单号不能为空！", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Zero is caught only by exact comparison; negative prices pass this check.
        if (param.getProduct_price() == 0.0F) {
            Toast.makeText(mActivity, "商品价格不能为空！", Toast.LENGTH_SHORT).show();
            return false;
        }
        float productPrice = param.getProduct_price();
        float wholeCentsPrice = Math.round(100.0F * productPrice) / 100.0F;
        if (wholeCentsPrice != productPrice) {
            LogUtils.d("checkPayParams", "价格不合理，多于两位小数,已经去掉");
            param.setProduct_price(wholeCentsPrice);
        }
        if (param.getProduct_id() == null) {
            Toast.makeText(mActivity, "商品id不能为空！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (param.getProduct_name() == null) {
            Toast.makeText(mActivity, "商品名称不能为空！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(param.getCurrency())) {
            param.setCurrency("CNY");
        }
        if (TextUtils.isEmpty(param.getProduct_desc())) {
            param.setProduct_desc(param.getProduct_name());
        }
        if (param.getExt() == null) {
            param.setExt(" ");
        }
        return true;
    }

    /**
     * Each required field is checked for null in turn. Role level 0 is allowed; only negative
     * levels fail.
     */
    private boolean checkRoleInfoParam(RoleInfo roleInfo) {
        if (roleInfo == null) {
            Toast.makeText(mActivity, "角色信息不能为空！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (roleInfo.getServer_id() == null) {
            Toast.makeText(mActivity, "游戏服务器id不能为空！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (roleInfo.getServer_name() == null) {
            Toast.makeText(mActivity, "游戏服务器名称不能为空！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (roleInfo.getRole_id() == null) {
            Toast.makeText(mActivity, "玩家角色id不能为空！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (roleInfo.getRole_name() == null) {
            Toast.makeText(mActivity, "玩家角色名称不能为空！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (roleInfo.getRole_level() < 0) {
            Toast.makeText(mActivity, "玩家角色等级不能为空！", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Stores the listener before posting, so the errors raised inside showPay can reach it. The
     * parameters are turned into JSON and parsed again by the Activity overload.
     */
    public void showPay(CustomPayParam param, OnPaymentListener paymentListener) {
        this.paymentListener = paymentListener;
        runMainThread(new Runnable() {
            @Override
            public void run() {
                Gson gs = new Gson();
                showPay(mActivity, gs.toJson(param));
            }
        });
    }

    /**
     * Status "2" counts as paid, and the order fields are copied into a QueryOrderInfo. The
     * listener is called directly from the network callback, not through runMainThread.
     */
    public void checkUserOrder(String orderId, OnCheckUserOrderListener onOrderListener) {
        InnerSdkManager.getInstance().queryOrder(orderId, new BaseServerCallback<QueryOrder>() {
            @Override
            protected void onError(int code, String msg) {
                onOrderListener.paymentError("支付失败", -1);
            }

            @Override
            public void onSuccess(QueryOrder data, String msg) {
                if (data != null) {
                    if ("2".equals(data.getStatus())) {
                        QueryOrderInfo orderInfo = new QueryOrderInfo();
                        String uuid = data.getMem_id();
                        String user_id = data.getMg_mem_id();
                        orderInfo.setRole_id(data.getRole_id());
                        orderInfo.setRole_name(data.getRole_name());
                        orderInfo.setUuid(uuid);
                        orderInfo.setMem_id(user_id);
                        orderInfo.setOrderId(data.getOrderId());
                        orderInfo.setCp_order_id(data.getCp_order_id());
                        orderInfo.setStatus(data.getStatus());
                        orderInfo.setProductId(data.getProductId());
                        orderInfo.setProductName(data.getProductName());
                        orderInfo.setRealAmount(data.getRealAmount());
                        onOrderListener.paymentSuccess(orderInfo);
                    } else {
                        onOrderListener.paymentError("支付失败", -1);
                    }
                } else {
                    onOrderListener.paymentError("支付失败", -1);
                }
            }
        });
    }

    /**
     * Called after phone binding finishes, and continues the flow that the NEED_BIND reply paused.
     */
    public void sdkBindLoginSuccess(BaseServerCallback callback) {//绑定完手机号回调
        auth(callback);
    }


    /**
     * 头条统计付费
     *
     * @param eventName  自定义名字
     * @param cpOrderId  商品id
     * @param payway     支付方式
     * @param realAmount 价格（元）
     **/
    public void tt_report(String eventName, String cpOrderId, String payway, float realAmount) {
        // Fire-and-forget: both the result and any error are ignored.
        NetworkApi.getInstance().ttReport(eventName, cpOrderId, payway, realAmount).enqueue(new BaseServerCallback() {
            @Override
            protected void onError(int code, String msg) {
            }

            @Override
            public void onSuccess(Object data, String msg) {
            }
        });
    }

    /**
     * Uses the same 300 ms debounce as showLogin. JSON that fails to parse becomes null and is
     * rejected by checkPayParams with error -1 and amount 0. Parameters are checked, and so
     * normalised, before checkCallOk, so the order built next copies the cleaned values.
     */
    public void showPay(final Activity activity, final String p_json) {

        if (System.currentTimeMillis() - prePayTime <= 300) {
            prePayTime = System.currentTimeMillis();
            Toast.makeText(
                    activity, "操作太频繁，请稍后再试！", Toast.LENGTH_LONG
            ).show();
            return;
        }
        prePayTime = System.currentTimeMillis();
        paying = true;
        Gson gs = new Gson();
        CustomPayParam param;
        try {
            param = gs.fromJson(p_json, CustomPayParam.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            param = null;
        }
        if (!checkPayParams(param)) {
            paymentError(-1, "参数错误：" + p_json, 0f);
            return;
        }

        if (!checkCallOk(true)) {
            paymentError(-1, "支付调用失败", param.getProduct_price());
            return;
        }
        final Order order = new Order();
        order.setCp_order_id(param.getCp_order_id());
        order.setCurrency(param.getCurrency());
        order.setProduct_price(param.getProduct_price());
        order.setProduct_id(param.getProduct_id());
        order.setProduct_name(param.getProduct_name());
        order.setProduct_desc(param.getProduct_desc());
        order.setExt(param.getExt());
        EventManager.getInstance().startEvent(EventManager.EVENT_PAY, p_json);
        // The preorder result only provides the order id and pay token for payPage. Failures
        // report the normalised product price.
        NetworkApi.getInstance().preorder(order, param.getRole()).enqueue(new BaseServerCallback<OrderInfo>() {
            @Override
            public void onError(int code, String msg) {
                LogUtils.e("preorder fail code=" + code + " msg=" + msg);
                paymentError(code, msg, order.getProduct_price());
            }

            @Override
            public void onSuccess(OrderInfo data, String msg) {
                payPage(data.getOrder_id(), data.getPay_token(), order.getProduct_price());
            }
        });

    }

    /**
     * context must be an Activity, since every path casts and finishes it. Status "2" means paid:
     * a cpStatus of "2" reports plain success, any other reports success pending processing. Any
     * other status reports error -1 with the caller's message.
     */
    public void queryOrder(Context context, String orderId, final float money, String message) {
        InnerSdkManager.getInstance().queryOrder(orderId, new BaseServerCallback<QueryOrder>() {

            @Override
            protected void onError(int code, String msg) {
                InnerSdkManager.getInstance().paymentError(-1, msg, money);
                ((Activity) context).finish();
            }

            @Override
            public void onSuccess(final QueryOrder data, String msg) {

                LogX.d("zenrotor2", "===============查询支付结果===data=" + data + "==msg==" + msg);

                if (data != null) {
                    if ("2".equals(data.getStatus())) {
                        if ("2".equals(data.getCpStatus())) {

                            InnerSdkManager.getInstance().paymentSuccess("支付成功", money, data, orderId);
                        } else {

                            //成功
                            InnerSdkManager.getInstance().paymentSuccess("支付成功，等待处理", money, data, orderId);
                        }
                    } else {

                        InnerSdkManager.getInstance().paymentError(-1, message, money);
                    }
                } else {

                    InnerSdkManager.getInstance().paymentError(-1, message, money);
                }

                ((Activity) context).finish();
            }
        });
    }

    /**
     * Raw order query; the caller's callback handles the result.
     */
    public void queryOrder(String orderId, BaseServerCallback<QueryOrder> callback) {
        NetworkApi.getInstance().queryOrder(orderId).enqueue(callback);
    }

    private boolean isInitBaidu;


    /**
     * Stops, without calling the submit callback, when init has not succeeded or the network is
     * down. Bad JSON reports submitFail. onlineTime counts from init success: for example,
     * loginTime 1000000 and now 1600000 gives 600000 ms. The final role JSON, with that time, is
     * stored in SdkConstant before upload.
     */
    public void setRole(String json) {

        if (!checkCallOk(true)) {
            return;
        }

        if (!NetworkUtils.isConnected()) {
            Toast.makeText(mActivity, "网络连接错误，请检查网络", Toast.LENGTH_SHORT).show();
            return;
        }
        Gson gs = new Gson();
        RoleInfo roleInfo;
        try {
            roleInfo = gs.fromJson(json, RoleInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            roleInfo = null;
        }
        if (roleInfo == null) {
            submitFail("角色信息格式错误");
            return;
        }
        long onlineTime = System.currentTimeMillis() - loginTime;
        roleInfo.setOnlineTime(onlineTime);
        SdkConstant.GAME_ROLE_INFO_JSON = gs.toJson(roleInfo);

        final RoleInfo finalRoleInfo = roleInfo;
        NetworkApi.getInstance().upRole(roleInfo).enqueue(new BaseServerCallback() {

            @Override
            public void onSuccess(Object data, String msg) {
                submitSuccess();
                if (isInitKuaiShou) {
                    // After a successful upload, event 2 reports role creation and event 3 reports
                    // a level-up to KuaiShou and GDT; other values report nothing.
                    if (finalRoleInfo.getEvent() == 2) {
                        TurboAgent.onGameCreateRole(finalRoleInfo.getRole_name());
                    } else if (finalRoleInfo.getEvent() == 3) {
                        TurboAgent.onGameUpgradeRole(finalRoleInfo.getRole_level());
                    }

                }
                if (isInitGDT) {
                    if (finalRoleInfo.getEvent() == 2) {
                        ActionUtils.onCreateRole(finalRoleInfo.getRole_name());
                    } else if (finalRoleInfo.getEvent() == 3) {
                        ActionUtils.onUpdateLevel(finalRoleInfo.getRole_level());
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                submitFail(msg);
            }
        });
    }
    /**
     * Does nothing when no callback was registered through setRole(RoleInfo, ...); the callback
     * runs on the main thread.
     */
    public void submitSuccess() {
        if (submitRoleInfoCallBack != null) {
            runMainThread(new Runnable() {
                @Override
                public void run() {
                    submitRoleInfoCallBack.submitSuccess();
                }
            });
        }
    }

    /**
     * Like submitSuccess, it needs a registered callback, so failures from a direct
     * setRole(String) call are dropped without one.
     */
    public void submitFail(final String errorMsg) {
        if (submitRoleInfoCallBack != null) {
            runMainThread(new Runnable() {
                @Override
                public void run() {
                    submitRoleInfoCallBack.submitFail(errorMsg);
                }
            });
        }
    }

    /**
     * Replaces AppLog header values only when the Headline tracker was initialised.
     */
    public void setCustomAttribute(HashMap<String, Object> headers) {
        if (isInitHeadline){
            AppLog.setHeaderInfo(headers);//替换公参值
        }
    }

    /**
     * Read when native settings finish loading and on every showLogin, so it must be set before
     * initSdk to change the init path.
     */
    public void setNormal(boolean normal) {
        isNormal = normal;
    }

    /**
     * Both helpers post to the main looper but through different handlers; recycle clears only the
     * mainHandler queue.
     */
    public void runUiThread(Runnable r) {
        mHandler.post(r);
    }

    public void runMainThread(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Logout kinds: TYPE_SWITCH_ACCOUNT reopens login after logout, and TYPE_TOKEN_INVALID skips
     * the server call.
     */
    public static final int TYPE_NORMAL_LOGOUT = 1;
    public static final int TYPE_SWITCH_ACCOUNT = 2;
    public static final int TYPE_TOKEN_INVALID = 3;

    public String getUid() {
        return uid;
    }

    /**
     * Logout success sets this to an empty string.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Notice getNotice() {
        return notice;
    }

    public void setNotice(Notice notice) {
        this.notice = notice;
    }

    /**
     * Null after logout and before the first login.
     */
    public String getDdm() {
        return ddm;
    }

    public void setDdm(String ddm) {
        this.ddm = ddm;
    }

    /**
     * Returns the listener from the latest accepted init call.
     */
    public OnInitSdkListener getOnInitSdkListener() {
        return onInitSdkListener;
    }

    public void setFloatInitXY(int x, int y) {
        floatInitX = x;
        floatInitY = y;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }


    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }


    public Activity getActivity() {
        return mActivity;
    }


    public void showBanner(Activity activity) {
        runMainThread(new Runnable() {
            @Override
            public void run() {

            }
        });

    }

    public void getoaid(String oaid) {

    }

    public void setTapClientID(String tapClientID) {
        this.tapClientID = tapClientID;
    }

    public String getTapClientID() {
        return tapClientID;
    }

    /**
     * Shares from mActivity through the TapTap share builder.
     */
    public void shareToTap(String content_type, String title, String summary, String groupLabelID) {
        TapTapShareBuilder builder = new TapTapShareBuilder();

        builder.addTitle(title)
                .addContents(summary)
                .addGroupLabelId(groupLabelID)
                .build().share(mActivity);
    }

}
