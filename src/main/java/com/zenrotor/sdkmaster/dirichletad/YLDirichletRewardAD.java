/*
 * A singleton that loads and shows Dirichlet rewarded-video ads, keeping one ad ready to show
 * (currentAd) and one backup (preloadAd). initAdConfig stores the Activity and request settings
 * and starts the first load. showRewardAD shows currentAd or promotes the backup; the show
 * callback preloads the next ad, and the close callback moves the backup into currentAd. One
 * ReentrantLock guards the cache and settings, listener notifications are posted to the main
 * thread, and destroy clears everything and drops pending posts.
 */
package com.zenrotor.sdkmaster.dirichletad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenrotor.gamesdk.listener.OnDirichletADRewardListener;
import com.zenrotor.sdkmaster.event.EventManager;
import com.zenrotor.sdkmaster.https.BaseServerCallback;
import com.zenrotor.sdkmaster.utils.LogX;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class YLDirichletRewardAD {
    private static final String TAG = YLDirichletRewardAD.class.getSimpleName();
    private static final int PRELOAD_RETRY_DELAY = 1000; // 预加载重试延迟(ms)
    /**
     * A failed backup load retries while preloadRetryCount is below 3: counts 0, 1 and 2 each
     * schedule a retry, giving one initial attempt plus three retries. Current-slot loads never
     * retry.
     */
    private static final int MAX_RETRY_COUNT = 3;       // 最大重试次数
    
    /**
     * The lock is reentrant because loadAd takes it while initAdConfig, showRewardAD,
     * preloadNextAd and onAdClose already hold it; a non-reentrant lock would deadlock on those
     * paths.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * The Activity is held weakly so the singleton does not keep it alive, and it is always read
     * through getValidActivity.
     */
    private WeakReference<Activity> activityRef;
    
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    private final AdCache adCache = new AdCache();
    /**
     * Holds one ad-native per Activity, created on that Activity's first load. Weak keys let an
     * entry vanish once its Activity is collected.
     */
    private final WeakHashMap<Activity, DirichletAdNative> adNativeMap = new WeakHashMap<>();
    
    private int mSpaceId;
    private String mRewardName;
    private int mRewardAmount;
    private String mExtraInfo;
    private String mUserId;
    private OnDirichletADRewardListener onDirichletADRewardListener;

    private YLDirichletRewardAD() {
    }

    public static YLDirichletRewardAD getInstance(){
        return SingletonHolder.instance;
    }
    private static class SingletonHolder{
        private static final YLDirichletRewardAD instance = new YLDirichletRewardAD();
    }

    /**
     * isPreloading marks any load in flight, current or backup, and blocks a second one.
     * preloadRetryCount counts retries of backup loads only.
     */
    private static class AdCache {
        DirichletRewardVideoAd currentAd;
        DirichletRewardVideoAd preloadAd;
        boolean isPreloading;
        int preloadRetryCount;
    }

    /**
     * Copies the field to a local so the null check and get() use the same reference even if
     * destroy nulls the field meanwhile. Returns null for a cleared, finishing or destroyed
     * Activity.
     */
    private Activity getValidActivity() {
        WeakReference<Activity> activityRef = this.activityRef;
        if (activityRef == null) {
            return null;
        }
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    public void initAdConfig(Activity activity, int spaceId, String rewardName, int rewardAmount, 
                             String extraInfo, String userId, 
                             OnDirichletADRewardListener listener) {
        lock.lock();
        try {
            // The listener is stored first because notifyError reads the field later on the main
            // thread to report this failure.
            if (activity == null) {
                this.onDirichletADRewardListener = listener;
                notifyError("初始化失败：Activity不能为空");
                return;
            }
            if (listener == null) {
                LogX.w(TAG, "初始化警告：回调监听器为null，无法接收广告状态");
            }
           
            this.activityRef = new WeakReference<>(activity);
            this.mSpaceId = spaceId;
            this.mRewardName = rewardName;
            this.mRewardAmount = rewardAmount;
            this.mExtraInfo = extraInfo;
            this.mUserId = userId;
            this.onDirichletADRewardListener = listener;
        
            // Only the first init, or one after the cache was emptied, starts a load. Otherwise
            // the call just replaces the Activity, listener and request settings used by later
            // loads.
            if (adCache.currentAd == null && !adCache.isPreloading) {
                loadAd(true);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * isLoadCurrent chooses the slot the loaded ad fills (true for currentAd, false for preloadAd)
     * and decides whether a failure is retried.
     */
    private void loadAd(boolean isLoadCurrent) {
        // This check runs before the lock is taken. With no valid Activity the load is abandoned
        // and reported through notifyError.
        Activity validActivity = getValidActivity();
        if (validActivity == null) {
            notifyError("Activity无效，广告加载失败");
            return;
        }
        
        lock.lock();
        try {
            // isPreloading is the single in-flight flag shared by both slots; only the two SDK
            // callbacks and destroy clear it.
            if (adCache.isPreloading) {
                LogX.d(TAG, "广告正在加载中，跳过重复请求");
                return;
            }
            adCache.isPreloading = true;
            
            // 获取或创建AdNative（按Activity隔离）
            DirichletAdNative adNative = adNativeMap.get(validActivity);
            if (adNative == null) {
                adNative = DirichletAdManager.get().createAdNative(validActivity);
                adNativeMap.put(validActivity, adNative);
            }

            // 构建广告请求
            DirichletAdRequest request = new DirichletAdRequest.Builder()
                    .withSpaceId(mSpaceId)
                    .withUserId(mUserId)
                    .withExtra1(mExtraInfo)
                    .withRewardName(mRewardName)
                    .withRewardAmount(mRewardAmount)
                    .build();

            adNative.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
                // Both slots report the failure through onLoadAdError, but only backup loads
                // schedule a retry.
                @Override
                public void onError(int code, String message) {
                    lock.lock();
                    try {
                        adCache.isPreloading = false;
                        String errorMsg = "广告加载失败：code=" + code + ", msg=" + message;
                        LogX.e(TAG, errorMsg);
                        notifyLoadError(code, message);
                        
                        // 预加载失败处理重试逻辑
                        if (!isLoadCurrent && adCache.preloadRetryCount < MAX_RETRY_COUNT) {
                            adCache.preloadRetryCount++;
                            LogX.d(TAG, "预加载广告失败，重试第" + adCache.preloadRetryCount + "次");
                            // After the delay the runnable calls loadAd again on the main thread;
                            // destroy removes it if it is still pending.
                            mainHandler.postDelayed(new PreloadRetryRunnable(YLDirichletRewardAD.this, isLoadCurrent), PRELOAD_RETRY_DELAY);
                        }
                    } finally {
                        lock.unlock();
                    }
                }

                // The new ad overwrites whatever the chosen slot held, and the listener is told on
                // the main thread.
                @Override
                public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                    LogX.d(TAG, "激励视频广告加载成功");
                    lock.lock();
                    try {
                        adCache.isPreloading = false;
                        if (isLoadCurrent) {
                            adCache.currentAd = ad;
                            LogX.d(TAG, "当前广告加载完成（可立即展示）");
                        } else {
                            adCache.preloadAd = ad;
                            LogX.d(TAG, "备用广告加载完成（预加载成功）");
                        }
                        notifyLoadSuccess(ad);
                    } finally {
                        lock.unlock();
                    }
                }
            });
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Holds the singleton weakly and does nothing if the reference was cleared when the delay
     * ends.
     */
    private static class PreloadRetryRunnable implements Runnable {
        private final WeakReference<YLDirichletRewardAD> sdkRef;
        private final boolean isLoadCurrent;
        
        public PreloadRetryRunnable(YLDirichletRewardAD sdk, boolean isLoadCurrent) {
            this.sdkRef = new WeakReference<>(sdk);
            this.isLoadCurrent = isLoadCurrent;
        }
        
        @Override
        public void run() {
            YLDirichletRewardAD sdk = sdkRef.get();
            if (sdk != null) {
                sdk.loadAd(isLoadCurrent);
            }
        }
    }

    /**
     * Shows currentAd if it is set; otherwise it moves the backup into currentAd. With neither
     * available, it reports an error and requests a current-slot load, which loadAd skips if a
     * load is already in flight.
     */
    public void showRewardAD() {
        lock.lock();
        try {
            Activity validActivity = getValidActivity();
            if (validActivity == null) {
                notifyError("Activity已销毁，无法展示广告");
                return;
            }
            
            DirichletRewardVideoAd ad = adCache.currentAd;
            
            if (ad == null|| !isAdValid(ad)) {
                ad = adCache.preloadAd;
                if (ad == null || !isAdValid(ad)) {
                    notifyError("无可用广告，请稍后再试");
                    loadAd(true);
                    return;
                }
                adCache.currentAd = adCache.preloadAd;
                adCache.preloadAd = null;
            }
            
            // The slot is re-read because the promotion above may have replaced currentAd.
            ad = adCache.currentAd;
            
            // 开始激励广告计时
            EventManager.getInstance().startEvent(EventManager.EVENT_AD_REWARDED, null);
            
            ad.showRewardVideoAd(validActivity);
            ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    LogX.d(TAG, "激励视频广告曝光展示");
                    // Starting a backup load at show time lets a second ad be ready by the time
                    // this one closes.
                    preloadNextAd();
                    if (onDirichletADRewardListener != null) {
                        onDirichletADRewardListener.onAdShow();
                    }
                }

                @Override
                public void onRewardVerify(boolean reward, int amount, String rewardName, int code, String message) {
                    // Logs the outcome, then ends the rewarded-ad event whether or not the reward
                    // was granted, before forwarding the result.
                    if (reward) {
                        LogX.d(TAG, "获得奖励: " + amount + ", " + rewardName);
                    } else {
                        LogX.d(TAG, "奖励验证失败: " + code + ", " + message);
                    }
                    // 激励广告完成，上报事件
                    reportAdEvent(reward, amount, rewardName);
                    if (onDirichletADRewardListener != null) {
                        onDirichletADRewardListener.onRewardVerify(reward, amount, rewardName,code, message);
                    }
                }

                @Override
                public void onAdClose() {
                    LogX.d(TAG, "激励视频广告关闭");
                    lock.lock();
                    try {
                        // Discards the shown ad by moving the backup into currentAd. If there was
                        // no backup and nothing is loading, a current-slot load starts at once.
                        adCache.currentAd = adCache.preloadAd;
                        adCache.preloadAd = null;
                        if (adCache.currentAd == null && !adCache.isPreloading) {
                            loadAd(true);
                        }
                    } finally {
                        lock.unlock();
                    }
                    
                    if (onDirichletADRewardListener != null) {
                        onDirichletADRewardListener.onAdClose();
                    }
                }

                @Override
                public void onAdClick() {
                    LogX.d(TAG, "激励视频广告点击");
                }
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * This is only a null check, so any non-null ad counts as showable.
     */
    private boolean isAdValid(DirichletRewardVideoAd ad) {
        return ad != null ;
    }

    private void preloadNextAd() {
        lock.lock();
        try {
            // Skips when a load is in flight or a backup already exists. Resetting the count gives
            // each show a fresh budget of three retries.
            if (!adCache.isPreloading && adCache.preloadAd == null) {
                adCache.preloadRetryCount = 0; // 重置重试次数
                loadAd(false);
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * 上报广告事件到服务器
     * @param reward 是否获得奖励
     * @param amount 奖励数量
     * @param rewardName 奖励名称
     */
    private void reportAdEvent(boolean reward, int amount, String rewardName) {

        // 关键事件上报
        String jsonParams = "reward:" + reward + " amount:" + amount + " rewardName:" + rewardName;
        // Ends the event started in showRewardAD, with parameters as plain text such as
        // "reward:true amount:10 rewardName:coin". The server result is only logged.
        EventManager.getInstance().endEvent(EventManager.EVENT_AD_REWARDED, true, jsonParams, new BaseServerCallback() {
            @Override
            public void onSuccess(Object data, String message) {
                LogX.d(TAG, "广告事件上报成功：" + message);
            }
            @Override
            public void onError(int code, String message) {
                LogX.e(TAG, "广告事件上报失败：code=" + code + ", msg=" + message);
            }
        });
    }

    private void notifyLoadError(int code, String message) {
        // The listener field is read when the post runs, so a listener cleared by destroy in
        // between is not called.
        mainHandler.post(() -> {
            OnDirichletADRewardListener listener = onDirichletADRewardListener;
            if (listener != null) {
                listener.onLoadAdError(code, message);
            }
        });
    }

    private void notifyLoadSuccess(DirichletRewardVideoAd ad) {
        mainHandler.post(() -> {
            OnDirichletADRewardListener listener = onDirichletADRewardListener;
            if (listener != null) {
                listener.onRewardVideoAdLoad(ad);
            }
        });
    }

    /**
     * Shows a short toast if the Activity is still valid and then calls onVideoError. Both run on
     * the main thread through mainHandler, where Toast must be shown.
     */
    private void notifyError(String message) {
        mainHandler.post(() -> {
            Activity validActivity = getValidActivity();
            if (validActivity != null) {
                Toast.makeText(validActivity, message, Toast.LENGTH_SHORT).show();
            }
            
            OnDirichletADRewardListener listener = onDirichletADRewardListener;
            if (listener != null) {
                listener.onVideoError(message);
            }
        });
    }
   
    /**
     * Resets the cache so the next initAdConfig starts a fresh load, and removes pending retries
     * and notifications from mainHandler. initAdConfig must run again before showRewardAD can find
     * a valid Activity.
     */
    public void destroy() {
        lock.lock();
        try {
            adCache.currentAd = null;
            adCache.preloadAd = null;
            adCache.isPreloading = false;
            adCache.preloadRetryCount = 0;

            for (DirichletAdNative adNative : adNativeMap.values()) {
                //TODO 若SDK提供释放方法，调用释放资源
            }
            adNativeMap.clear();

            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }

            onDirichletADRewardListener = null;
            mainHandler.removeCallbacksAndMessages(null);

            LogX.d(TAG, "广告资源已销毁");
        } finally {
            lock.unlock();
        }
    }
}
