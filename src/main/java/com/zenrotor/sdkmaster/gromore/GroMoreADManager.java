/*
 * Keeps GroMore rewarded-video ads ready and shows them, with a separate AdCache for each (ad
 * unit, orientation) pair. Each cache holds up to two loaded ads, current and preload, plus a
 * showing marker, and one ReentrantLock guards all of that state. loadAdWithCallback picks the
 * cache and decides under the lock whether to request a current or a preload ad. requestAd then
 * starts an SDK load on the main thread, and LoadListener either puts the result into the cache or
 * schedules a retry with exponential backoff. showRewardAd runs doShow on the main thread, which
 * marks the ad as showing and attaches a ShowListener; its rotate step clears the marker, promotes
 * preload, releases the old ad and requests a refill. initAdLoader or loadAdWithCallback must run
 * before showRewardAd, and only loadAdWithCallback stores the Activity that loading and showing
 * need.
 */
package com.zenrotor.sdkmaster.gromore;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.blankj.utilcode.util.LogUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;
import com.zenrotor.gamesdk.listener.OnGMAdLoadRewardListener;
import com.zenrotor.gamesdk.listener.OnGMAdRewardListener;
import com.zenrotor.gamesdk.listener.OnGMAdShowErrorListener;
import com.zenrotor.sdkmaster.event.EventManager;
import com.zenrotor.sdkmaster.https.BaseServerCallback;
import com.zenrotor.sdkmaster.inner.InnerSdkManager;
import com.zenrotor.sdkmaster.utils.TToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 穿山甲GroMore 激励视频广告管理类。
 *
 * <ol>
 *   <li>Activity 使用 WeakReference 持有；</li>
 *   <li>广告按 (adUnitId, orientation) 隔离存放于独立的 {@code AdCache}；</li>
 *   <li>每个广告位内部严格单播放：{@code showing} 标记正在播放的广告，
 *       同一广告位重复调用 {@code showRewardAd()} 不会弹出第二条；</li>
 *   <li>广告关闭后自动补位并回收旧实例；</li>
 *   <li>加载失败带指数退避重试，重试次数有上限。</li>
 * </ol>
 */
public class GroMoreADManager {
    private static final String TAG = "GroMoreADManager";

    /** 错误码：无广告填充。 */
    public static final int ERROR_NO_AD_FILL = 20001;
    /** 错误码：同样视为无广告填充，展示失败时不提示用户。 */
    public static final int ERROR_NOT_AD_FILL = 20005;

    /** 默认广告位 ID（未指定时使用）。 */
    private static final String DEFAULT_AD_UNIT_ID = "102059393";
    /** 最大重试次数。 */
    private static final int MAX_RETRY_COUNT = 3;
    /** 重试退避基准（ms）：实际等待 = BASE * 2^(retryCount-1)，即 1s/2s/4s。 */
    private static final long RETRY_BASE_DELAY = 1000L;
    /** 缓存广告的最大存活窗口（ms）。 */
    private static final long MAX_CACHE_ALIVE_MS = 3000L * 1000L; // 50 分钟
    /** 过期判定中的安全余量（ms），提前该时长视为过期。 */
    private static final long EXPIRE_BUFFER_MS = 30_000L;
    /** 播放标记自愈阈值：超过该时长 showing 仍未被清空则强制重置（ms），
     *  防止回调异常导致广告位永久卡死。 */
    private static final long MAX_SHOW_DURATION_MS = 10L * 60L * 1000L; // 10 分钟
    /** 延迟释放刚展示完毕的广告（ms）。 */
    private static final long RECYCLE_DELAY_MS = 2000L;
    /** 未收到 onRewardVideoCached 的兜底延迟（ms）：超时后直接把 onRewardVideoAdLoad 拿到的广告入池。 */
    private static final long CACHE_FALLBACK_MS = 8000L;
    /** 时间戳阈值：大于该值判定为绝对时间戳（ms）。 */
    private static final long ABSOLUTE_TS_THRESHOLD = 1_000_000_000_000L; // ~2001 年

    /** 全局锁：保护所有缓存池 / 广告槽的状态流转。 */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Carries retries, the delayed fallback accept and work posted by runOnMain; destroy removes
     * all of its pending tasks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 延迟释放广告专用，destroy 清理 mainHandler 的任务时不受影响。 */
    private final Handler recycleHandler = new Handler(Looper.getMainLooper());

    /** 广告缓存池：key = adUnitId + "#" + orientation。 */
    private final Map<String, AdCache> cachePool = new ConcurrentHashMap<>();
    /** 最近一次指定的活动缓存，供 showRewardAd() 取用。 */
    private volatile AdCache activeCache;

    /**
     * Set only by loadAdWithCallback; every cache's requests and shows use the latest Activity
     * stored here.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Replaced on each loadAdWithCallback call, so only the most recent listener hears load
     * results, whichever cache produced them.
     */
    private volatile OnGMAdLoadRewardListener onGMAdLoadRewardListener;
    private volatile OnGMAdShowErrorListener onGMAdShowErrorListener;

    /**
     * When true, a preload request is made once current exists (in loadAdWithCallback) and when an
     * ad starts showing (ShowListener.onAdShow).
     */
    public boolean isAutoLoadAd = false;
    /**
     * showRewardAd sets this to true, and any load callback (error, load, cached) sets it back to
     * false.
     */
    public boolean isShowError = false;

    private GroMoreADManager() {
    }

    /**
     * The holder class is initialized on the first getInstance call, so the one instance is
     * created lazily, and the JVM's class-initialization rules ensure that happens only once.
     */
    private static class SingletonHolder {
        private static final GroMoreADManager instance = new GroMoreADManager();
    }

    public static GroMoreADManager getInstance() {
        return SingletonHolder.instance;
    }

    // ---------------- 对外 API ----------------

    public void initAdLoader(String adUnitId, String userId, int orientation) {
        // A null or empty unit id falls back to DEFAULT_AD_UNIT_ID, the same rule that
        // loadAdWithCallback applies.
        AdCache cache = obtainCache(adUnitId == null || adUnitId.isEmpty() ? DEFAULT_AD_UNIT_ID : adUnitId,
                orientation);
        // Only picks the cache and the user id; no Activity or listener is stored and no load is
        // started.
        cache.extra = userId == null ? "" : userId;
        activeCache = cache;
    }

    public void loadAdWithCallback(Activity activity, String adUnitId, String userId, OnGMAdLoadRewardListener onLoadListener) {
        int orientation;
        // The SDK-wide orientation comes first; if that call throws, the Activity's current
        // configuration is used instead.
        try {
            orientation = InnerSdkManager.getInstance().getScreenOrientation();
        } catch (Throwable t) {
            orientation = getAppOrientation(activity);
        }
        loadAdWithCallback(activity, adUnitId, userId, orientation, onLoadListener);
    }

    /**
     * 加载激励视频广告并注册加载回调。
     *
     * <p>缓存已就绪时直接回调 onRewardVideoCached；加载结果统一走 {@link OnGMAdLoadRewardListener}，
     * 加载失败会按指数退避重试。
     */
    public void loadAdWithCallback(Activity activity, String adUnitId, String userId,
                                   int orientation, OnGMAdLoadRewardListener onLoadListener) {
        // Returns with no listener callback at all, because there is no Activity to load against.
        if (activity == null) {
            LogUtils.e(TAG, "loadAdWithCallback: activity 为空，忽略");
            return;
        }
        // A fresh weak reference on each call, so later retries for any cache also use this
        // Activity.
        this.activityRef = new WeakReference<>(activity);
        this.onGMAdLoadRewardListener = onLoadListener;

        final String unitId = adUnitId == null || adUnitId.isEmpty() ? DEFAULT_AD_UNIT_ID : adUnitId;
        final AdCache cache = obtainCache(unitId, orientation);
        // A null userId is stored as an empty string; buildAdSlot later passes this value into
        // every extra field of the request.
        cache.extra = userId == null ? "" : userId;
        activeCache = cache;

        boolean needCurrent;
        boolean needPreload;
        boolean cached;
        lock.lock();
        try {
            // Purging first means an expired or not-ready current ad does not count as cached, and
            // a valid preload is moved up to current.
            purgeInvalidLocked(cache);
            cached = cache.current != null;
            // needCurrent is false while a current load is already in flight, which keeps two
            // requests from racing for the same slot.
            needCurrent = cache.current == null && !cache.loadingCurrent;
            // Example: current is valid, preload is null and not loading, and isAutoLoadAd is
            // true, so one preload request goes out; with auto-load off, the caller just hears
            // onRewardVideoCached.
            needPreload = !needCurrent && cache.current != null && cache.preload == null && !cache.loadingPreload
                    && isAutoLoadAd;
            if (needCurrent) {
                // Resets the retry counter so each explicit load call gets the full
                // MAX_RETRY_COUNT retries again.
                cache.retryCurrent = 0;
            }
            if (needPreload) {
                cache.retryPreload = 0;
            }
        } finally {
            lock.unlock();
        }
        // The decisions were made under the lock, but requestAd is called after unlocking, because
        // it may run inline on the main thread and takes the lock itself.
        if (needCurrent) {
            requestAd(cache, true);
        } else if (needPreload) {
            requestAd(cache, false);
        } else if (cached) {
            // 缓存已就绪：直接回调，避免无谓的请求
            LogUtils.d(TAG, "loadAdWithCallback: 缓存已就绪，跳过请求 key=" + cache.key());
            // Also reached when current exists but auto-load is off or preload is already filled
            // or loading. While a current load is still in flight, its own result answers.
            notifyCached();
        }
    }

    public void setOnGMAdShowErrorListener(OnGMAdShowErrorListener listener) {
        this.onGMAdShowErrorListener = listener;
    }

    /**
     * Reports the active cache only: 0 when nothing has failed, or after a successful load has
     * been put into the cache.
     */
    public int getLastLoadErrorCode() {
        AdCache cache = activeCache;
        if (cache == null) return 0;
        lock.lock();
        try {
            return cache.lastErrorCode;
        } finally {
            lock.unlock();
        }
    }

    public String getLastLoadErrorMsg() {
        AdCache cache = activeCache;
        if (cache == null) return "";
        lock.lock();
        try {
            return cache.lastError == null ? "" : cache.lastError;
        } finally {
            lock.unlock();
        }
    }

    public boolean isAdReady() {
        AdCache cache = activeCache;
        if (cache == null) return false;
        lock.lock();
        try {
            // Checks validity of both slots but not the showing marker, so this can be true while
            // an ad of the same cache is still playing.
            return isValidLocked(cache.current) || isValidLocked(cache.preload);
        } finally {
            lock.unlock();
        }
    }

    /** 获取当前活动广告位的 TTRewardVideoAd（优先 current，没有则 preload）。 */
    public TTRewardVideoAd getTTRewardVideoAd() {
        AdCache cache = activeCache;
        if (cache == null) return null;
        lock.lock();
        try {
            // Unlike isAdReady, this returns the stored ad without checking its expiry or
            // readiness.
            if (cache.current != null) return cache.current.ad;
            if (cache.preload != null) return cache.preload.ad;
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 展示激励视频广告。
     *
     * <p>同一广告位只展示一条，通过 {@code AdCache.showing} 标记播放中的广告——
     * 未关闭前再次调用会被忽略。
     */
    public void showRewardAd(OnGMAdRewardListener onAdRewardListener, String userId) {
        isShowError = true;
        // activeCache is null before any load or init call and again after destroy.
        AdCache cache = activeCache;
        if (cache == null) {
            LogUtils.e(TAG, "showRewardAd: 尚未调用 loadAdWithCallback");
            notifyVideoError(onAdRewardListener, "广告未初始化");
            return;
        }
        // A null or empty userId keeps the extra value that was set at load time.
        if (userId != null && !userId.isEmpty()) {
            cache.extra = userId;
        }
        // doShow needs the main thread for showRewardVideoAd and for Activity access, so it runs
        // inline when already there and is posted otherwise.
        runOnMain(() -> doShow(cache, onAdRewardListener));
    }

    // ---------------- 内部实现 ----------------

    /** 在缓存池内定位 / 创建 (adUnitId, orientation) 对应的广告槽。 */
    private AdCache obtainCache(String adUnitId, int orientation) {
        // Concurrent callers for the same key both end up with the instance that won putIfAbsent,
        // so no cache is created twice in the pool.
        String key = cacheKey(adUnitId, orientation);
        AdCache cache = cachePool.get(key);
        if (cache == null) {
            cache = new AdCache(adUnitId, orientation);
            AdCache prev = cachePool.putIfAbsent(key, cache);
            if (prev != null) {
                cache = prev;
            }
        }
        return cache;
    }

    private static String cacheKey(String adUnitId, int orientation) {
        return adUnitId + "#" + orientation;
    }

    private Activity getValidActivity() {
        WeakReference<Activity> ref = activityRef;
        if (ref == null) return null;
        Activity activity = ref.get();
        // A finishing or destroyed Activity counts as absent, so requestAd gives up and doShow
        // reports a video error.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    private void runOnMain(Runnable task) {
        // Running inline on the main thread means callbacks can fire before the calling method
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /** 竖屏返回 1，其它返回 2。 */
    private int getAppOrientation(Activity activity) {
        if (activity == null) {
            return 1;
        }
        // The value 1 or 2 returned here becomes the cache key's orientation and the AdSlot
        // orientation.
        int orientation = activity.getResources().getConfiguration().orientation;
        // Every other value, including undefined 0, maps to 2.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            return 2;
        } else {
            return 1;
        }
    }

    private AdSlot buildAdSlot(AdCache cache) {
        // The volatile extra is read once, so every field of this request carries the same user id
        // even if extra changes meanwhile.
        String userId = cache.extra == null ? "" : cache.extra;
        MediationAdSlot mediationAdSlot = new MediationAdSlot.Builder()
                .setExtraObject("key_baidu_appsid", userId)
                .setExtraObject("key_baidu_show_dialog_on_skip", true)
                .setExtraObject("key_baidu_use_reward_countdown", false)
                // 各平台透传参数
                .setExtraObject("mintegral", userId)
                .setExtraObject("sigmob", userId)
                .setExtraObject("gdt", userId)
                .setExtraObject("ks", userId)
                .setExtraObject("pangle", userId)
                .setExtraObject("gromoreExtra", userId)
                //为true,表示静音
                .setMuted(true)
                //范围是[0,1]
                .setVolume(0.7f)
                .setUseSurfaceView(false)
                .setBidNotify(true)
                .setScenarioId("scenarioid")
                .setRewardName("rewardname")
                .setRewardAmount(500)
                .build();

        // The code id and orientation come from the cache itself, so every request matches the key
        // that the result will be stored under.
        return new AdSlot.Builder()
                .setCodeId(cache.adUnitId)
                .setAdCount(1) //请求广告数量为1条
                .setUserID(userId) //用户id
                .setOrientation(cache.orientation) //设置横竖屏
                .setMediaExtra(userId) //设置mediaExtra参数
                .setMediationAdSlot(mediationAdSlot)
                .build();

    }

    /** 绑定广告实例与其加载时刻。 */
    private static final class AdEntry {
        /**
         * The SDK ad instance; recycle later destroys its mediation manager.
         */
        final TTRewardVideoAd ad;
        /** 广告加载时的 elapsedRealtime（ms），用于存活窗口判定。 */
        final long loadElapsed;

        AdEntry(TTRewardVideoAd ad) {
            this.ad = ad;
            // elapsedRealtime is monotonic, so changing the wall clock cannot extend or shorten
            // the MAX_CACHE_ALIVE_MS window.
            this.loadElapsed = SystemClock.elapsedRealtime();
        }
    }

    /**
     * 同一 (adUnitId, orientation) 广告位的独立槽位，保证该广告位内严格单播放。
     * 除 extra 外，状态字段在 {@link #lock} 内访问。
     */
    private static final class AdCache {
        final String adUnitId;
        final int orientation;
        /** 透传字段：允许运行期切换，声明 volatile 保证异步线程读到最新值。 */
        volatile String extra = "";

        /** 当前对外生效的广告（展示优先来源）。 */
        AdEntry current;
        /** 预加载的下一条广告（补位来源）。 */
        AdEntry preload;
        /** 正在展示的广告——非 null 时禁止再次 show 该广告位。 */
        AdEntry showing;
        /** showing 置位时刻（elapsedRealtime），用于自愈悬挂的 showing。 */
        long showStartElapsed;

        /**
         * Set by requestAd just before the SDK call and cleared by LoadListener on success or
         * error; while it is true, more requests for that slot are dropped.
         */
        boolean loadingCurrent;
        boolean loadingPreload;
        /** current 槽位的重试计数。 */
        int retryCurrent;
        /** 预加载槽位的重试计数。 */
        int retryPreload;

        /**
         * Overwritten on each load failure and reset to empty (with code 0) only when a loaded ad
         * is accepted into the cache.
         */
        String lastError = "";
        int lastErrorCode = 0;

        AdCache(String adUnitId, int orientation) {
            this.adUnitId = adUnitId;
            this.orientation = orientation;
        }

        String key() {
            return cacheKey(adUnitId, orientation);
        }
    }

    /**
     * 广告展示侧的状态监听：转发外部回调、上报事件，并管理 showing 标记的清除、关闭后补位与回收实例。
     */
    private final class ShowListener implements TTRewardVideoAd.RewardAdInteractionListener {
        /**
         * Each show gets its own listener bound to one cache and one entry, so a later show cannot
         * clear or rotate another entry's state.
         */
        private final AdCache cache;
        private final AdEntry entry;
        private final OnGMAdRewardListener outer;
        /**
         * Read and written only under lock; onAdClose and onVideoError can both call rotate, and
         * only the first call does the work.
         */
        private boolean rotated;

        ShowListener(AdCache cache, AdEntry entry, OnGMAdRewardListener outer) {
            this.cache = cache;
            this.entry = entry;
            this.outer = outer;
        }

        /**
         * 展示生命周期走到关闭/失败后，清除 showing 标记、把 preload 升级为 current、
         * 并回收已播完的广告实例。
         */
        private void rotate() {
            boolean needRequest = false;
            boolean needRecycle = false;
            lock.lock();
            try {
                if (rotated) {
                    return; // onAdClose / onVideoError 只处理一次
                }
                rotated = true;
                // Clears showing only if it still points to this entry, so a newer show started
                // after a forced reset keeps its marker.
                if (cache.showing == entry) {
                    cache.showing = null;
                }
                // Only the entry still in current is retired; example: current=A (showing),
                // preload=B, and closing A leaves current=B, preload=null, with A released after
                // RECYCLE_DELAY_MS.
                if (cache.current == entry) {
                    cache.current = cache.preload;
                    cache.preload = null;
                    needRecycle = true; // 旧广告已播完，稍后释放资源
                }
                // Purging here can also move a still-valid preload up, or drop an expired promoted
                // ad before deciding to refill.
                purgeInvalidLocked(cache);
                // A refill is requested only when no ad remains and none is loading; the retry
                // counter starts again at zero.
                if (cache.current == null && !cache.loadingCurrent) {
                    cache.retryCurrent = 0;
                    needRequest = true;
                }
            } finally {
                lock.unlock();
            }
            // Posted on recycleHandler, so destroy clearing mainHandler does not cancel this
            // release.
            if (needRecycle) {
                // 延迟释放刚展示完毕的广告
                recycleHandler.postDelayed(() -> recycle(entry), RECYCLE_DELAY_MS);
            }
            // Called outside the lock, because requestAd may run inline on the main thread and
            // take the lock.
            if (needRequest) {
                requestAd(cache, true);
            }
        }

        @Override
        public void onAdClose() {
            // Rotation runs before the outer onAdClose, so a show call made from the caller's
            // close handler sees the showing marker already cleared.
            rotate();
            if (outer != null) outer.onAdClose();
            reportAdEvent(false, 1, "onAdClose", EventManager.EVENT_AD_CLOSE);
        }

        @Override
        public void onAdShow() {
            if (outer != null) outer.onAdShow();
            reportAdEvent(false, 1, "onAdShow", EventManager.EVENT_AD_SHOW);
            // Starts loading the next ad while this one plays, so the next show call can find one
            // ready.
            if (isAutoLoadAd) {
                preloadNext(cache);
            }
        }

        @Override
        public void onAdVideoBarClick() {
            if (outer != null) outer.onAdVideoBarClick();
            reportAdEvent(false, 1, "onAdVideoBarClick", EventManager.EVENT_AD_CLICK);
        }

        @Override
        public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extras) {
            if (outer != null) outer.onRewardArrived(isRewardValid, rewardType, extras);
            reportAdEvent(isRewardValid, rewardType, "", EventManager.EVENT_AD_REWARDED);
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
            // Verify results are reported under the same reward event as onRewardArrived, carrying
            // the amount and name from the SDK.
            if (outer != null) outer.onRewardVerify(rewardVerify, rewardAmount, rewardName, errorCode, errorMsg);
            reportAdEvent(rewardVerify, rewardAmount, rewardName, EventManager.EVENT_AD_REWARDED);
        }

        @Override
        public void onSkippedVideo() {
            if (outer != null) outer.onSkippedVideo();
        }

        @Override
        public void onVideoComplete() {
            if (outer != null) outer.onVideoComplete();
            reportAdEvent(true, 1, "onVideoComplete", EventManager.EVENT_AD_COMPLETE);
        }

        @Override
        public void onVideoError() {
            // A video error is handled like a close: the cache is freed for another show and a
            // refill may start.
            rotate();
            if (outer != null) outer.onVideoError();
        }
    }

    /** 执行展示。必须在主线程调用。 */
    private void doShow(AdCache cache, OnGMAdRewardListener listener) {
        // Checks the Activity before any state changes, so a dead Activity leaves the cache
        // untouched.
        Activity activity = getValidActivity();
        if (activity == null) {
            LogUtils.e(TAG, "showRewardAd: Activity 已销毁");
            notifyVideoError(listener, null);
            return;
        }

        AdEntry entry;
        String errorMsg = "";
        int errorCode = 0;
        boolean needLoad;
        lock.lock();
        try {
            if (cache.showing != null) {
                // 同一广告位已有广告在播放，拒绝再次弹出；
                // 超过阈值仍未结束则视为回调丢失，强制重置播放标记。
                if (SystemClock.elapsedRealtime() - cache.showStartElapsed < MAX_SHOW_DURATION_MS) {
                    // Within MAX_SHOW_DURATION_MS (10 minutes) a repeated call returns with no
                    // listener callback; example: showing since t=0, a call at t=5 min is ignored,
                    // a call at t=11 min clears the marker and goes on.
                    LogUtils.d(TAG, "showRewardAd: 已有广告在播放中，忽略重复调用");
                    return;
                }
                LogUtils.e(TAG, "showRewardAd: 上一条广告回调超时，强制重置播放状态");
                cache.showing = null;
            }

            // Purging skips the showing entry, but showing was null or cleared above, so both
            // slots get a full validity check here.
            purgeInvalidLocked(cache);
            if (cache.current == null && cache.preload != null) {
                cache.current = cache.preload;
                cache.preload = null;
            }
            entry = cache.current;
            // The last error is copied under the lock so the failure path below can report it
            // without locking again.
            errorCode = cache.lastErrorCode;
            errorMsg = cache.lastError;
            // 缓存空时按需补拉
            needLoad = entry == null && !cache.loadingCurrent;
            // Only a cache with no ad and no in-flight current load gets a new request; the retry
            // counter resets for it.
            if (needLoad) {
                cache.retryCurrent = 0;
            }
        } finally {
            lock.unlock();
        }

        // 缓存空，触发一次按需加载，加载结果仍由加载回调返回
        if (entry == null) {
            // The on-demand load and the failure report both happen; this show call fails now, and
            // its result arrives later through the load listener.
            if (needLoad) {
                requestAd(cache, true);
            }
            LogUtils.e(TAG, "showRewardAd: 无可用广告 code=" + errorCode + " msg=" + errorMsg);
            boolean consumed = false;
            // A show-error listener that returns true takes over the failure: no toast is shown
            // and no onVideoError is sent to the show listener.
            OnGMAdShowErrorListener showErrorListener = onGMAdShowErrorListener;
            if (showErrorListener != null) {
                try {
                    consumed = showErrorListener.onShowError(errorCode, errorMsg);
                } catch (Throwable t) {
                    LogUtils.e(TAG, "onShowError 回调异常：" + t.getMessage());
                }
            }
            if (consumed) {
                return;
            }
            // 20001/20005 属于无广告填充，不提示；其它加载失败提示用户。
            if (errorCode != ERROR_NO_AD_FILL && errorCode != ERROR_NOT_AD_FILL) {
                // The toast appears only for codes other than 20001 and 20005, including 0 when
                // the cache simply has nothing loaded.
                TToast.show(activity, "广告未加载成功！\n errorMsg: " + errorMsg);
            }
            // A null toast text means notifyVideoError shows no second toast and only calls the
            // listener's onVideoError.
            notifyVideoError(listener, null);
            return;
        }

        // 进入展示状态：置位 showing
        lock.lock();
        // The marker is set in a second lock section; doShow runs on the main thread, and any
        // other show is also posted there, so no other show can slip in between.
        try {
            cache.showing = entry;
            cache.showStartElapsed = SystemClock.elapsedRealtime();
        } finally {
            lock.unlock();
        }

        // 启动事件监听
        EventManager.getInstance().startEvent(EventManager.EVENT_AD_SHOW, null);
        // All five events are started before the ad appears; ShowListener ends each one through
        // reportAdEvent as its callback arrives.
        EventManager.getInstance().startEvent(EventManager.EVENT_AD_CLICK, null);
        EventManager.getInstance().startEvent(EventManager.EVENT_AD_CLOSE, null);
        EventManager.getInstance().startEvent(EventManager.EVENT_AD_REWARDED, null);
        EventManager.getInstance().startEvent(EventManager.EVENT_AD_COMPLETE, null);

        // 用一个 wrapper 把 rotate 与外部回调串联起来
        entry.ad.setRewardAdInteractionListener(new ShowListener(cache, entry, listener));

        // The entry remains in current while it plays; rotate removes it on close or error, and
        // purgeInvalidLocked skips it because it is the showing entry.
        entry.ad.showRewardVideoAd(activity);
    }

    /** 构造穿山甲广告槽并发起加载。 */
    private void requestAd(final AdCache cache, final boolean forCurrent) {
        // All of the body runs on the main thread, so the loading flags are set in the same order
        // in which requests are made.
        runOnMain(() -> {
            // When there is no valid Activity, the request, including a scheduled retry, is
            // dropped without setting a loading flag or reporting an error.
            Activity activity = getValidActivity();
            if (activity == null) {
                LogUtils.e(TAG, "requestAd: Activity 无效，放弃加载");
                return;
            }
            // This is the authoritative duplicate check: callers decide outside it, and a second
            // request for a slot already loading returns here.
            lock.lock();
            try {
                if (forCurrent) {
                    if (cache.loadingCurrent) return;
                    cache.loadingCurrent = true;
                } else {
                    if (cache.loadingPreload) return;
                    cache.loadingPreload = true;
                }
            } finally {
                lock.unlock();
            }
            LogUtils.d(TAG, "requestAd: key=" + cache.key() + " slot=" + (forCurrent ? "current" : "preload"));
            // The slot is built after the flag is set, so it carries the extra value current at
            // request time.
            AdSlot slot = buildAdSlot(cache);
            // The SDK reports back through a new LoadListener tied to this cache and slot, so
            // results land where they were requested.
            TTAdSdk.getAdManager().createAdNative(activity)
                    .loadRewardVideoAd(slot, new LoadListener(cache, forCurrent));
        });
    }

    /** preload 槽为空且未在加载时，预加载下一条广告。 */
    private void preloadNext(final AdCache cache) {
        final boolean needPreload;
        lock.lock();
        try {
            // Purging first means an expired preload is dropped and will be replaced.
            purgeInvalidLocked(cache);
            // A preload request is made even when current is empty; put stores the result in
            // whichever slot is free.
            needPreload = cache.preload == null && !cache.loadingPreload;
            if (needPreload) {
                cache.retryPreload = 0;
            }
        } finally {
            lock.unlock();
        }
        if (needPreload) {
            requestAd(cache, false);
        }
    }

    /** 移除并回收缓存中无效（过期）的广告实例；保护正在播放的广告。 */
    private void purgeInvalidLocked(AdCache cache) {
        // Only entries other than the one showing are checked; the playing ad is kept however long
        // it runs.
        AdEntry e = cache.current;
        if (e != null && e != cache.showing && !isValidLocked(e)) {
            cache.current = null;
            // Release goes through the handler because this method runs under the lock and recycle
            // calls into the SDK.
            postRecycle(e);
        }
        e = cache.preload;
        if (e != null && e != cache.showing && !isValidLocked(e)) {
            cache.preload = null;
            postRecycle(e);
        }
        // Keeps the rule that preload is filled only while current is filled, so show and
        // readiness checks can look at current first.
        if (cache.current == null && cache.preload != null) {
            cache.current = cache.preload;
            cache.preload = null;
        }
    }

    /**
     * 入池广告：current 空则置位，否则放入 preload 槽，都不空则释放。
     *
     * @return true 表示广告已在缓存池中；false 表示池满未入池（已被释放）。
     */
    private boolean put(AdCache cache, boolean forCurrent, TTRewardVideoAd ad) {
        // A null ad returns false, and the caller still clears its loading flag.
        if (ad == null) {
            return false;
        }
        AdEntry discard = null;
        boolean accepted;
        lock.lock();
        try {
            // 防重复：同一广告实例不得重复入池
            if ((cache.current != null && cache.current.ad == ad)
                    || (cache.preload != null && cache.preload.ad == ad)) {
                // A duplicate of an ad already in either slot counts as accepted, without a new
                // entry or a new load time.
                return true;
            }
            AdEntry entry = new AdEntry(ad);
            // Purging before placement lets a fresh ad take a slot that held an expired one.
            purgeInvalidLocked(cache);
            if (cache.current == null) {
                cache.current = entry;
                accepted = true;
            } else if (cache.preload == null) {
                cache.preload = entry;
                accepted = true;
            } else {
                // Example: current and preload both valid, so this third ad is released right away
                // and false is returned.
                discard = entry; // 池已满，回收多余广告
                accepted = false;
            }
        } finally {
            lock.unlock();
        }
        if (discard != null) {
            LogUtils.d(TAG, "缓存池已满，丢弃多余广告 key=" + cache.key());
            recycle(discard);
        }
        return accepted;
    }

    /**
     * Uses recycleHandler so that destroy clearing mainHandler does not cancel pending releases.
     */
    private void postRecycle(final AdEntry entry) {
        // 可能在锁内调用，转到主线程释放
        recycleHandler.post(() -> recycle(entry));
    }

    /** 释放广告的聚合管理资源。 */
    private void recycle(AdEntry entry) {
        // Entries without an ad are skipped; any exception from the SDK release is logged and
        // swallowed.
        if (entry == null || entry.ad == null) {
            return;
        }
        try {
            // Destroying the mediation manager is the only cleanup done for an entry.
            MediationRewardManager manager = entry.ad.getMediationManager();
            if (manager != null) {
                manager.destroy();
            }
        } catch (Throwable t) {
            LogUtils.e(TAG, "释放广告异常：" + t.getMessage());
        }
    }

    /** 判定广告是否仍可用（未超过最大存活窗口、未过期、SDK 认为就绪）。 */
    private boolean isValidLocked(AdEntry entry) {
        // Checks run from cheapest to costliest: age, then SDK expiry, then SDK readiness.
        if (entry == null || entry.ad == null) return false;
        // 绝对存活窗口兜底：超过该时长一律视为过期。
        if (SystemClock.elapsedRealtime() - entry.loadElapsed > MAX_CACHE_ALIVE_MS) {
            return false;
        }
        // Example: if ts is 20 s ahead of now, ts minus 30000 is 10 s in the past, so the ad
        // already counts as expired.
        try {
            // 仅当 SDK 返回的是绝对时间戳时才按时间戳校验
            long ts = entry.ad.getExpirationTimestamp();
            // A ts at or below ABSOLUTE_TS_THRESHOLD, such as 0, skips this test entirely.
            if (ts > ABSOLUTE_TS_THRESHOLD && System.currentTimeMillis() > ts - EXPIRE_BUFFER_MS) {
                return false;
            }
        } catch (Throwable ignored) {
            // 接口不可用则仅依赖就绪标志
        }
        // Even an ad that passes both time checks is invalid without a mediation manager reporting
        // ready, or when asking it throws.
        try {
            MediationRewardManager manager = entry.ad.getMediationManager();
            return manager != null && manager.isReady();
        } catch (Throwable t) {
            LogUtils.e(TAG, "isReady 判断异常：" + t.getMessage());
            return false;
        }
    }

    /** 单条广告的加载监听，携带失败重试与结果收口。 */
    private final class LoadListener implements TTAdNative.RewardVideoAdListener {
        private final AdCache cache;
        /**
         * true fills the current slot and false the preload slot; this selects the loading flag,
         * the retry counter and the retry target.
         */
        private final boolean forCurrent;
        /** 已收口：onRewardVideoCached 与 onRewardVideoAdLoad 的兜底只消费一次。 */
        private boolean consumed;

        /**
         * One listener is created per request, so its consumed flag covers exactly one load
         * result.
         */
        LoadListener(AdCache cache, boolean forCurrent) {
            this.cache = cache;
            this.forCurrent = forCurrent;
        }

        /** 将广告收口入池，仅执行一次。 */
        private void accept(TTRewardVideoAd ad) {
            // Whichever of onRewardVideoCached or the delayed fallback arrives first wins; the
            // later one returns here.
            if (consumed) {
                return;
            }
            consumed = true;
            // 先入池再清理 loading 标志，仅在入池成功时重置错误与重试计数
            boolean produced = put(cache, forCurrent, ad);
            // The loading flag is cleared after put, so a refill check never sees the slot as idle
            // while this ad is not yet stored.
            lock.lock();
            try {
                // Cleared whatever put returned, so a rejected or null ad still frees the slot for
                // new requests.
                clearLoadingLocked(cache, forCurrent);
                // Error state and retry count reset only when the ad is in the cache, so a
                // discarded ad leaves the last failure visible.
                if (produced) {
                    cache.lastError = "";
                    cache.lastErrorCode = 0;
                    // 加载成功：重置该槽位的重试计数
                    if (forCurrent) {
                        cache.retryCurrent = 0;
                    } else {
                        cache.retryPreload = 0;
                    }
                }
            } finally {
                lock.unlock();
            }
            LogUtils.d(TAG, "广告入池 key=" + cache.key() + " slot=" + (forCurrent ? "current" : "preload"));
            notifyCached();
        }

        /**
         * Each failure clears the slot's loading flag, records the error, and may schedule one
         * retry.
         */
        @Override
        public void onError(int code, String message) {
            isShowError = false;
            long delay = 0;
            // Also stops a pending fallback accept from a prior onRewardVideoAdLoad on this
            // listener.
            consumed = true; // 失败无广告可入池，禁止兜底入池
            lock.lock();
            try {
                clearLoadingLocked(cache, forCurrent);
                cache.lastError = message == null ? "" : message;
                cache.lastErrorCode = code;
                // 按该槽位自身的失败计数判定
                int attempts = forCurrent ? cache.retryCurrent : cache.retryPreload;
                // Example of the backoff: attempts 0, 1 and 2 give delays of 1000, 2000 and 4000
                // ms; at attempts 3, no retry is scheduled.
                if (attempts < MAX_RETRY_COUNT) {
                    int next = attempts + 1;
                    if (forCurrent) {
                        cache.retryCurrent = next;
                    } else {
                        cache.retryPreload = next;
                    }
                    // next is between 1 and MAX_RETRY_COUNT here, so the shift stays between 0 and
                    // 2.
                    delay = RETRY_BASE_DELAY * (1L << (next - 1)); // 指数退避 1s/2s/4s
                }
            } finally {
                lock.unlock();
            }
            LogUtils.e(TAG, "加载失败 code=" + code + " msg=" + message + " slot="
                    + (forCurrent ? "current" : "preload") + (delay > 0 ? " 将在 " + delay + "ms 后重试" : " 不再重试"));
            // The caller hears every failure, including those that will be retried.
            notifyLoadError(code, message);
            if (delay > 0) {
                // The retry runs through requestAd again, so it is dropped when the Activity is
                // gone or a load for the slot has meanwhile started; destroy cancels it.
                mainHandler.postDelayed(() -> requestAd(cache, forCurrent), delay);
            }
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            isShowError = false;
            // The listener is told an ad loaded before that ad is cached or stored.
            notifyAdLoad();
            // 兜底：若延迟后仍未收到 onRewardVideoCached，则直接入池
            mainHandler.postDelayed(() -> {
                // consumed is set by accept and onError, so the fallback stores the ad only when
                // neither has happened within CACHE_FALLBACK_MS (8 s).
                if (!consumed) {
                    LogUtils.e(TAG, "未收到 onRewardVideoCached，兜底入池 key=" + cache.key());
                    accept(ad);
                }
            }, CACHE_FALLBACK_MS);
        }

        @Override
        public void onRewardVideoCached(TTRewardVideoAd ad) {
            isShowError = false;
            // The normal path: the cached ad goes straight into the cache, and the fallback for it
            // becomes a no-op.
            accept(ad);
        }

        @Override
        public void onRewardVideoCached() {
            // 该变体不携带广告实例，缓存的广告由 onRewardVideoCached(ad) 提供
        }
    }

    /**
     * Must be called with lock held, as its callers in accept and onError do.
     */
    private static void clearLoadingLocked(AdCache cache, boolean forCurrent) {
        if (forCurrent) {
            cache.loadingCurrent = false;
        } else {
            cache.loadingPreload = false;
        }
    }

    // ---------------- 回调分发（保证主线程，外部监听器无需自己切线程） ----------------

    private void notifyAdLoad() {
        // The listener is read once into a local, so a concurrent destroy setting it to null
        // cannot cause a null call.
        OnGMAdLoadRewardListener l = onGMAdLoadRewardListener;
        if (l == null) return;
        runOnMain(l::onRewardVideoAdLoad);
    }

    /**
     * accept calls this whether or not put stored the ad, so the caller hears it once per listener
     * that accepted.
     */
    private void notifyCached() {
        OnGMAdLoadRewardListener l = onGMAdLoadRewardListener;
        if (l == null) return;
        runOnMain(l::onRewardVideoCached);
    }

    private void notifyLoadError(int code, String message) {
        OnGMAdLoadRewardListener l = onGMAdLoadRewardListener;
        if (l == null) return;
        runOnMain(() -> l.onError(code, message));
    }

    private void notifyVideoError(OnGMAdRewardListener listener, String toast) {
        // The Activity is looked up on the main thread when the task runs, not when the error
        // happens.
        runOnMain(() -> {
            Activity activity = getValidActivity();
            // With no valid Activity the toast is skipped, but the listener is still told of the
            // error.
            if (toast != null && activity != null) {
                TToast.show(activity, toast);
            }
            // A null listener is allowed, in which case the only visible effect is the optional
            // toast.
            if (listener != null) {
                listener.onVideoError();
            }
        });
    }

    /** 结束广告事件并上报。 */
    private void reportAdEvent(boolean rewardValid, int amount, String rewardName, String eventName) {
        // Every event carries the same detail format; callers without a reward pass a placeholder
        // amount of 1 and their event name.
        String detail = "reward:" + rewardValid + " amount:" + amount + " rewardName:" + rewardName;
        // The success flag is always true; the result callbacks only log and do not change any
        // cache state.
        EventManager.getInstance().endEvent(eventName, true, detail, new BaseServerCallback() {
            @Override
            public void onError(int code, String msg) {
                LogUtils.e("ad_rewarded fail code=" + code + " msg=" + msg);
            }

            @Override
            public void onSuccess(Object data, String msg) {
                LogUtils.e("ad_rewarded message=" + msg);
            }
        });
    }

    public void destroy() {
        // 先在锁内清空所有缓存状态并收集待回收广告，释放锁后再统一回收
        List<AdEntry> recycled = new ArrayList<>();
        // All state is cleared inside one lock section so no cache is half-reset while a load or
        // show callback runs.
        lock.lock();
        try {
            // Each cache's retry counters and loading flags are reset as well, so an in-flight
            // load that ends later still finds the slot idle.
            for (AdCache cache : cachePool.values()) {
                if (cache.current != null) recycled.add(cache.current);
                if (cache.preload != null) recycled.add(cache.preload);
                cache.current = null;
                cache.preload = null;
                cache.showing = null;
                cache.loadingCurrent = false;
                cache.loadingPreload = false;
                cache.retryCurrent = 0;
                cache.retryPreload = 0;
            }
            // Clearing the pool means later calls create fresh caches; listeners still bound to
            // the old caches write only to those detached objects.
            cachePool.clear();
            // After this, showRewardAd reports "not initialized" until a new load or init call
            // runs.
            activeCache = null;
        } finally {
            lock.unlock();
        }
        // 逐条回收广告（recycle 内部已 try-catch）
        for (AdEntry entry : recycled) {
            // Releases happen outside the lock, since recycle calls into the SDK.
            recycle(entry);
        }
        // 清理重试等延迟任务并释放回调引用；已离开广告槽的广告仍由 recycleHandler 按时释放
        mainHandler.removeCallbacksAndMessages(null);
        // Load and show-error listeners are dropped, so callbacks still arriving from the SDK
        // reach no caller.
        onGMAdLoadRewardListener = null;
        onGMAdShowErrorListener = null;
        // Clearing the weak reference makes getValidActivity return null until the next
        // loadAdWithCallback.
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        LogUtils.d(TAG, "destroy: 广告缓存已清空");
    }
}
