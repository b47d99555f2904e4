/*
 * Loads and shows TapAdSdk reward-video ads through one shared instance, with a separate cache for
 * vertical and horizontal ads. initAdConfig must run first: it stores the Activity, the request
 * fields and the outer listener, then starts loading a current ad. showRewardAD plays the current
 * ad of the active orientation. Ad callbacks refill that cache: a reward triggers a preload, and a
 * close promotes the preloaded ad. One ReentrantLock guards all cache state, and load and error
 * notifications are posted to the main thread.
 */
package com.zenrotor.sdkmaster.tapadn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.blankj.utilcode.util.LogUtils;
import com.zenrotor.gamesdk.listener.OnTapADRewardListener;
import com.zenrotor.sdkmaster.event.EventManager;
import com.zenrotor.sdkmaster.https.BaseServerCallback;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapRewardVideoAd;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

public class YLTapRewardAD {
    private static final String TAG = "YLTapRewardAD";
    /**
     * Held weakly, and getValidActivity also rejects an Activity that is finishing or destroyed.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Request fields set by initAdConfig and reused by every loadAd call, retries included.
     */
    private int mSpaceId;
    private String mRewardName;
    private int mRewardAmount;
    private String mExtraInfo;
    private String mUserId;
    private AdOrientation mCurrentOrientation;
    private OnTapADRewardListener mOuterListener;

    /**
     * Reentrant because loadAd locks again while initAdConfig, preloadNextAd, showRewardAD and the
     * ad callbacks already hold it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A failed preload is retried up to 3 more times, 1000 ms apart, so one preloadNextAd call
     * sends at most 4 requests.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final int PRELOAD_RETRY_DELAY = 1000;

    private final AdCache verticalCache = new AdCache();
    private final AdCache horizontalCache = new AdCache();

    public enum AdOrientation {
        VERTICAL,   // 竖屏广告
        HORIZONTAL  // 横屏广告
    }

    // 单个广告方向的缓存对象
    private static class AdCache {
        TapRewardVideoAd currentAd;  // 当前可展示的广告
        TapRewardVideoAd preloadAd;  // 预加载的广告
        boolean isPreloading;        // 是否正在加载（防止重复请求）
        int preloadRetryCount;       // 预加载重试次数
    }

    /**
     * The JVM creates INSTANCE on the first getInstance call, and class initialization runs only
     * once even under concurrent calls.
     */
    private static class SingletonHolder {
        private static final YLTapRewardAD INSTANCE = new YLTapRewardAD();
    }

    public static YLTapRewardAD getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private YLTapRewardAD() {}

    private AdCache getTargetCache(AdOrientation orientation) {
        return orientation == AdOrientation.VERTICAL ? verticalCache : horizontalCache;
    }

    private boolean isAdValid(TapRewardVideoAd ad) {
        return ad != null;
    }

    /**
     * Returns null when no Activity was set, it was collected, or it is finishing or destroyed.
     */
    private Activity getValidActivity() {
        if (activityRef == null) return null;
        Activity activity = activityRef.get();
        return (activity != null && !activity.isFinishing() && !activity.isDestroyed()) ? activity : null;
    }

    /**
     * isLoadCurrent picks the slot the cached ad fills: true for currentAd, false for preloadAd.
     * At most one request runs per cache; a call made while one is in flight is dropped, not
     * queued.
     */
    private void loadAd(AdCache targetCache, boolean isLoadCurrent) {
        final Activity activity = getValidActivity();
        if (activity == null) {
            notifyError("Activity无效，广告加载失败");
            return;
        }

        lock.lock();
        try {
            if (targetCache.isPreloading) {
                LogUtils.d(TAG, "广告正在加载中，跳过重复请求");
                return;
            }
            targetCache.isPreloading = true;
        } finally {
            lock.unlock();
        }

        AdRequest request = new AdRequest.Builder()
                .withSpaceId(mSpaceId)
                .withRewardName(mRewardName)
                .withRewardAmount(mRewardAmount)
                .withExtra1(mExtraInfo)
                .withUserId(mUserId)
                .build();

        TapAdManager.get().createAdNative(activity).loadRewardVideoAd(request, new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Clearing the flag lets later loads start; the listener hears about every
                // failure, including ones that will be retried.
                lock.lock();
                try {
                    targetCache.isPreloading = false;
                    String error = "广告加载失败：code=" + code + ", msg=" + message;
                    LogUtils.e(TAG, error);
                    notifyLoadError(code, message);

                    // Only preloads retry. Example: a preload fails at count 0, the count becomes
                    // 1 and loadAd runs 1000 ms later; after a failure at count 3 nothing more is
                    // scheduled. The retry goes through loadAd, so it rechecks the Activity and
                    // the in-flight flag.
                    if (!isLoadCurrent && targetCache.preloadRetryCount < MAX_RETRY_COUNT) {
                        targetCache.preloadRetryCount++;
                        LogUtils.d(TAG, "预加载广告失败，重试第" + targetCache.preloadRetryCount + "次");
                        mainHandler.postDelayed(() -> loadAd(targetCache, false), PRELOAD_RETRY_DELAY);
                    }
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd tapRewardVideoAd) {
                LogUtils.d(TAG, "广告素材开始加载" );
            }

            @Override
            public void onRewardVideoCached(TapRewardVideoAd tapRewardVideoAd) {
                lock.lock();
                try {
                    targetCache.isPreloading = false;
                    if (isLoadCurrent) {
                        targetCache.currentAd = tapRewardVideoAd;
                        LogUtils.d(TAG, "Current广告加载完成（可立即展示）");
                    } else {
                        targetCache.preloadAd = tapRewardVideoAd;
                        LogUtils.d(TAG, "Preload广告加载完成（备用）");
                    }
                    // The listener gets onRewardVideoAdLoad and onRewardVideoCached together, for
                    // preloads as well as current loads.
                    notifyLoadSuccess(tapRewardVideoAd);
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    private void notifyError(String message) {
        // Posted so the toast and listener run on the main thread; the toast is skipped for an
        // invalid Activity, but the listener still gets onVideoError.
        mainHandler.post(() -> {
            Activity activity = getValidActivity();
            if (activity != null) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
            if (mOuterListener != null) {
                mOuterListener.onVideoError();
            }
        });
    }

    private void notifyLoadError(int code, String message) {
        mainHandler.post(() -> {
            if (mOuterListener != null) {
                mOuterListener.onLoadAdError(code,message);
            }
        });
    }

    private void notifyLoadSuccess(TapRewardVideoAd ad) {
        mainHandler.post(() -> {
            if (mOuterListener != null) {
                mOuterListener.onRewardVideoAdLoad(ad);
                mOuterListener.onRewardVideoCached(ad);
            }
        });
    }

    /**
     * 预加载下一个广告
     * @param cache 需要预加载的广告缓存
     */
    private void preloadNextAd(AdCache cache) {
        // Skips when a request is in flight or a backup exists; otherwise resets the count so each
        // new preload gets all 3 retries.
        lock.lock();
        try {
            if (cache.isPreloading || cache.preloadAd != null) {
                return;
            }
            cache.preloadRetryCount = 0;
            loadAd(cache, false);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ends the event that showRewardAD starts; rewarded true, amount 10, name coin gives
     * "reward:true amount:10 rewardName:coin". The outcome is only logged.
     */
    private void reportAdEvent(boolean rewarded, int amount, String rewardName) {
        String extra = "reward:" + rewarded + " amount:" + amount + " rewardName:" + rewardName;
        EventManager.getInstance().endEvent(EventManager.EVENT_AD_REWARDED, true, extra, new BaseServerCallback() {
            @Override
            public void onError(int errorCode, String message) {
                LogUtils.e("ad_rewarded fail code=" + errorCode + " msg=" + message);
            }

            @Override
            public void onSuccess(Object data, String message) {
                LogUtils.d(TAG, "ad_rewarded message:" +message);
            }
        });
    }

    /**
     * Also removes queued retries and notifications; afterwards loads fail via notifyError until
     * initAdConfig supplies a new Activity.
     */
    public void destroy() {
        lock.lock();
        try {
            verticalCache.currentAd = null;
            verticalCache.preloadAd = null;
            verticalCache.isPreloading = false;

            horizontalCache.currentAd = null;
            horizontalCache.preloadAd = null;
            horizontalCache.isPreloading = false;

            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            mOuterListener = null;
            mainHandler.removeCallbacksAndMessages(null);
        } finally {
            lock.unlock();
        }
        LogUtils.d(TAG, "广告资源已销毁");
    }

    /**
     * A second call replaces the configuration and listener but keeps cached ads; a load starts
     * only when the chosen cache has no current ad and none in flight.
     */
    public void initAdConfig(Activity activity, int spaceId, String rewardName, int rewardAmount, String extraStr, String userId, AdOrientation initialOrientation, OnTapADRewardListener outerListener) {
        lock.lock();
        try {
            this.activityRef = new WeakReference<>(activity);
            this.mSpaceId = spaceId;
            this.mRewardName = rewardName;
            this.mRewardAmount = rewardAmount;
            this.mExtraInfo = extraStr;
            this.mUserId = userId;
            this.mCurrentOrientation = initialOrientation;
            this.mOuterListener = outerListener;

            AdCache initialCache = getTargetCache(initialOrientation);
            if (initialCache.currentAd == null && !initialCache.isPreloading) {
                loadAd(initialCache, true);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 展示当前方向的广告，并上报event统计
     */
    public void showRewardAD() {
        lock.lock();
        try {
            final Activity activity = getValidActivity();
            if (activity == null) {
                notifyError("Activity已销毁，无法展示广告");
                return;
            }

            // With no current ad the backup is promoted; with neither, an error is sent and a
            // current load is requested for a later call.
            AdCache targetCache = getTargetCache(mCurrentOrientation);
            TapRewardVideoAd currentAd = targetCache.currentAd;

            if (currentAd == null || !isAdValid(currentAd)) {
                if (targetCache.preloadAd != null && isAdValid(targetCache.preloadAd)) {
                    targetCache.currentAd = targetCache.preloadAd;
                    targetCache.preloadAd = null;
                } else {
                    notifyError("无可用广告，请稍后再试");
                    loadAd(targetCache, true);
                    return;
                }
            }

            currentAd = targetCache.currentAd;


            EventManager.getInstance().startEvent(EventManager.EVENT_AD_REWARDED,null);
            currentAd.showRewardVideoAd(activity);
            // The listener captures targetCache, so its callbacks refill the cache that was active
            // at show time even if switchAdOrientation runs meanwhile.
            currentAd.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {

                @Override
                public void onAdClick(TapRewardVideoAd ad) {
                    LogUtils.d(TAG, "广告被点击");
                }

                @Override
                public void onAdClose(TapRewardVideoAd ad) {
                    LogUtils.d(TAG, "广告关闭");
                    lock.lock();
                    try {
                        // The shown ad is dropped and the backup, possibly null, replaces it.
                        // Example: if the preload from onRewardVerify is still in flight,
                        // currentAd becomes null and isPreloading is true, so nothing loads here;
                        // the finished ad goes to preloadAd and the next showRewardAD promotes it.
                        targetCache.currentAd = targetCache.preloadAd;
                        targetCache.preloadAd = null;

                        if (targetCache.currentAd == null && !targetCache.isPreloading) {
                            loadAd(targetCache, true);
                        }
                    } finally {
                        lock.unlock();
                    }
                    if (mOuterListener != null) {
                        mOuterListener.onAdClose();
                    }
                }

                @Override
                public void onAdShow(TapRewardVideoAd ad) {
                    LogUtils.d(TAG, "广告展示成功");
                    if (mOuterListener != null) {
                        mOuterListener.onAdShow();
                    }
                }

                @Override
                public void onAdValidShow(TapRewardVideoAd ad) {
                    LogUtils.d(TAG, "广告有效展示");
                }

                @Override
                public void onRewardVerify(TapRewardVideoAd ad, boolean rewarded, int amount, String rewardName, int code, String msg) {
                    LogUtils.d(TAG, "广告奖励验证：" + rewarded + "，奖励：" + amount + rewardName);

                    reportAdEvent(rewarded, amount, rewardName);

                    // preloadNextAd sits inside this check, so the next ad is preloaded only when
                    // a listener is set.
                    if (mOuterListener != null) {
                        mOuterListener.onRewardVerify(rewarded, amount, rewardName,code,msg);
                        /* 预加载下一个广告*/
                        preloadNextAd(targetCache);
                    }

                }

                @Override
                public void onSkippedVideo(TapRewardVideoAd ad) {
                    LogUtils.d(TAG, "广告视频被跳过");
                    if (mOuterListener != null) {
                        mOuterListener.onSkippedVideo();
                    }
                }

                @Override
                public void onVideoComplete(TapRewardVideoAd ad) {
                    LogUtils.d(TAG, "广告视频播放完成");
                    if (mOuterListener != null) {
                        mOuterListener.onVideoComplete();
                    }
                }

                @Override
                public void onVideoError(TapRewardVideoAd ad) {
                    LogUtils.e(TAG, "广告视频播放失败");
                    lock.lock();
                    try {
                        // loadAd skips the new request if one is already in flight for this cache.
                        targetCache.currentAd = null;
                        loadAd(targetCache, true);
                    } finally {
                        lock.unlock();
                    }

                    if (mOuterListener != null) {
                        mOuterListener.onVideoError();
                    }

                }
            });
        } finally {
            lock.unlock();
        }
    }

    public void switchAdOrientation(AdOrientation newOrientation) {
        lock.lock();
        try {
            // Later showRewardAD calls use this cache; it is loaded only when it has no current ad
            // and none loading.
            this.mCurrentOrientation = newOrientation;
            AdCache newCache = getTargetCache(newOrientation);

            if (newCache.currentAd == null && !newCache.isPreloading) {
                loadAd(newCache, true);
            }
        } finally {
            lock.unlock();
        }
    }

}
