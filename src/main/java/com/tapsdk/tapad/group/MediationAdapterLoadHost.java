/*
 * Turns a load command from the control layer into a LoadPlan of AdapterRoutes, resolves a
 * provider loader class for each route by reflection, and hands one AdapterAttempt per route to
 * the native scheduler. RequestHost drives one request: prepare checks the Activity and the
 * request, prepareLoad returns a command, open builds the plan, binds its route keys and begins
 * and starts a scheduler run. Each AdapterAttempt runs its provider load on a shared thread pool
 * and moves results onto the runtime queue. A state CAS lets only the first of result, failure,
 * timeout or cancel take effect. RequestHost's terminal flag lets only the first success or
 * failure reach the caller on the main thread, which also closes the run and releases the plan.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.tapsdk.tapad.exceptions.ClientException;
import com.tapsdk.tapad.group.adapter.AdapterAdSession;
import com.tapsdk.tapad.group.adapter.AdapterBannerLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.ads.MediationAdFactory;
import com.tapsdk.tapad.group.config.AdNetworkCapabilityDetector;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.utils.ActivityUtil;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内部宿主：把 Rust 加载指令中的路由物化为 Java 对象，再经执行器调用 provider 加载。
 */
final class MediationAdapterLoadHost {

    /**
     * 单个 adapter 路由的加载参数，由 Rust 加载指令投影而来。
     */
    public static final class AdapterRoute {
        /**
         * Positive key for this route inside its plan; it goes into track ids, telemetry fields,
         * pricing projection and every scheduler fact.
         */
        final int routeKey;
        /**
         * Plan-level ad count copied into every route of the same plan; fromCoreProjection rejects
         * values of zero or below.
         */
        final int adsCount;
        final boolean preload;
        final boolean doubleWindow;
        final String networkSpaceId;
        /**
         * Picks the adapter package and class name in createLoaders and the network code in
         * diagnostics; never AD_UNKOWN for routes built by fromCoreProjection.
         */
        final AdNetworkType adNetworkType;
        /**
         * Selects the legacy scheduler telemetry phase; only values 4, 2 and 3 map to phase
         * events, others are ignored by startLegacySchedulerPhase.
         */
        final int biddingType;
        /**
         * Passed only into interstitial and splash requests; the scheduler deadline given to
         * AdapterAttempt.load is a separate value.
         */
        final long timeout;
        final int insertStyle;
        /**
         * Forwarded to MediationAdFactory.bindLoadedCandidate for each accepted candidate.
         */
        final int nativeSplashClosePosition;
        /**
         * Read from the code's is_cached key and used only by splashRequest.
         */
        final boolean allowCached;
        /**
         * Ad type from the route's own code; the loader class is chosen by RequestHost's adType,
         * while this value sets the native flag in interstitial, reward and splash requests and
         * fills route telemetry.
         */
        final AdType adType;
        /**
         * Plan-level screen type, used only by reward and splash requests.
         */
        final int screenType;

        /**
         * Private, so routes are only built through fromCoreProjection and its validation.
         */
        private AdapterRoute(
                final int routeKey,
                final String networkSpaceId,
                final AdNetworkType adNetworkType,
                final boolean allowCached,
                final int biddingType,
                final int insertStyle,
                final long timeout,
                final int adsCount,
                final boolean preload,
                final boolean doubleWindow,
                final int nativeSplashClosePosition,
                final AdType adType,
                final int screenType) {
            this.routeKey = routeKey;
            this.networkSpaceId = networkSpaceId;
            this.adNetworkType = adNetworkType;
            this.allowCached = allowCached;
            this.biddingType = biddingType;
            this.insertStyle = insertStyle;
            this.timeout = timeout;
            this.adsCount = adsCount;
            this.preload = preload;
            this.doubleWindow = doubleWindow;
            this.nativeSplashClosePosition = nativeSplashClosePosition;
            this.adType = adType;
            this.screenType = screenType;
        }

        /**
         * Copies the plan-level arguments unchanged and reads the rest from the route's code
         * object. A missing or mistyped key throws JSONException, and bad arguments or unknown
         * enums throw IllegalArgumentException; materializeLoadPlan catches both and drops the
         * whole plan. For example, a network_type that maps to AD_UNKOWN rejects the route even
         * when every key is present.
         */
        public static AdapterRoute fromCoreProjection(
                final int routeKey,
                final JSONObject code,
                final int adsCount,
                final boolean preload,
                final boolean doubleWindow,
                final int screenType) throws JSONException {
            // Checked before any JSON access, so a null code never reaches getInt.
            if (routeKey <= 0 || code == null || adsCount <= 0) {
                throw new IllegalArgumentException("missing adapter route projection");
            }
            final AdNetworkType adNetworkType = AdNetworkType.getAdNetworkForValue(
                    code.getInt("network_type"));
            final AdType adType = AdType.getAdTypeForValue(code.getInt("ad_type"));
            // Unknown enum values are rejected here rather than later, so loader lookup always has
            // a concrete network and type to build the class name from.
            if (adNetworkType == AdNetworkType.AD_UNKOWN || adType == AdType.UNKOWN) {
                throw new IllegalArgumentException("unsupported adapter route enum");
            }
            return new AdapterRoute(routeKey,
                    code.getString("network_space_id"),
                    adNetworkType,
                    code.getBoolean("is_cached"),
                    code.getInt("bidding_type"),
                    code.getInt("insert_style"),
                    code.getLong("timeout"),
                    adsCount,
                    preload,
                    doubleWindow,
                    code.getInt("native_splash_close_position"),
                    adType,
                    screenType);
        }
    }

    /**
     * 路由与其已解析的加载端口。
     */
    public static final class AdapterBinding {
        final AdapterRoute route;
        /**
         * Ports come from cachedLoaderPort, so the same port and provider instance serve every
         * request that resolves the same class name.
         */
        final LoaderPort loader;

        public AdapterBinding(final AdapterRoute route, final LoaderPort loader) {
            this.route = route;
            this.loader = loader;
        }
    }

    /**
     * Per-attempt result sink; an empty success list means the provider answered with no fill.
     */
    public interface AttemptCallback {
        void onSuccess(final List<DirichletAd> ads);

        void onFailure(final int code, final String message);
    }

    /**
     * Uniform entry point that AdapterAttempt calls; the ports built by compose convert provider
     * sessions into DirichletAd candidates before calling back.
     */
    public interface LoaderPort {
        void load(
                final Context context,
                final AdapterRoute route,
                final DirichletAdRequest request,
                final AttemptCallback callback);
    }

    /**
     * Returning null rejects a session; compose then destroys that session and skips it.
     */
    public interface CandidateFactory<S extends AdapterAdSession> {
        DirichletAd create(final S session);
    }

    /**
     * Adapts one typed provider loader to the route and request pair, building the
     * provider-specific request object.
     */
    public interface ProviderLoad<S extends AdapterAdSession> {
        void load(
                final Context context,
                final AdapterRoute route,
                final DirichletAdRequest request,
                final AdapterLoadCallback<S> callback);
    }

    /**
     * Rust 加载指令物化后的请求计划。
     */
    public static final class LoadPlan {
        private final String requestId;
        private final List<AdapterRoute> adapterRoutes;

        /**
         * Stores the list as given; materializeLoadPlan always passes an unmodifiable list.
         */
        public LoadPlan(final String requestId, final List<AdapterRoute> adapterRoutes) {
            this.requestId = requestId;
            this.adapterRoutes = adapterRoutes;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<AdapterRoute> getRoutes() {
            return adapterRoutes;
        }

        /**
         * 路由不属于本计划时返回空串。
         */
        public String makeTrackId(final AdapterRoute route, final int index) {
            // Membership uses the equality AdapterRoute inherits from Object, so only the exact
            // route objects built into this plan match. The id is made from the request id, route
            // key, candidate index and current wall-clock milliseconds.
            if (!adapterRoutes.contains(route)) {
                return "";
            }
            return MediationRuntimeCoreBridge.makeTrackId(
                    requestId,
                    route.routeKey,
                    index,
                    System.currentTimeMillis());
        }

        /**
         * RequestHost reaches this only from claimTerminal, which instead calls
         * submitFillSummaryAndRelease when a fill summary is wanted.
         */
        public void release() {
            MediationRuntimeCoreBridge.releaseLoadPlan(requestId);
        }
    }

    /**
     * No core threads, no thread cap and a SynchronousQueue: a task that finds no idle thread gets
     * a new thread, and idle threads end after 60 seconds. AbortPolicy makes rejection throw
     * RejectedExecutionException, which AdapterAttempt.load turns into a failed attempt.
     */
    private static final ThreadPoolExecutor ADAPTER_EXECUTOR = new ThreadPoolExecutor(
            0,
            Integer.MAX_VALUE,
            60L,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            runnable -> new Thread(runnable, "dirichlet_adapter"),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Class name to port cache, guarded by synchronizing on the map; entries are only added. The
     * key is the class name alone, which already contains the ad type name by the createLoaders
     * naming rule.
     */
    private static final Map<String, LoaderPort> ADAPTER_LOADERS = new HashMap<>();
    private static final String ROUTE_KEY_FIELD = "__d_route_key";
    /**
     * Public load error codes; control and scheduler failures are mapped onto these two values.
     */
    private static final int PUBLIC_ERROR_NO_FILL = 200_002;
    private static final int PUBLIC_ERROR_LOAD_FAILED = 200_001;
    private static final int CONTROL_ERROR_SPACE_UNAVAILABLE = MediationControlBridge.SPACE_UNAVAILABLE;

    private MediationAdapterLoadHost() {
    }

    /**
     * A null message is stored as an empty string, and the hash field is added only for non-empty
     * text. String.hashCode makes equal messages share a hash value.
     */
    private static void addErrorFields(
            final Map<String, Object> fields,
            final int code,
            final String message) {
        fields.put("error_code", code);
        final String safeMessage = message == null ? "" : message;
        fields.put("error_msg", safeMessage);
        if (!safeMessage.isEmpty()) {
            fields.put("error_msg_hash", safeMessage.hashCode());
        }
    }

    /**
     * Shared first part of every provider request: space id, size and count from the route, plus
     * size, mina id and query from the caller's request.
     */
    private static AdapterLoadRequest baseRequest(
            final AdapterRoute route,
            final DirichletAdRequest request) {
        return new AdapterLoadRequest(
                route.networkSpaceId,
                request.expressViewAcceptedWidth,
                request.expressViewAcceptedHeight,
                route.adsCount,
                route.preload,
                request.minaId,
                request.query);
    }

    /**
     * Holds the cache lock through reflection and construction, so concurrent first requests for
     * the same class build one instance. Any failure, including the IllegalStateException from
     * loaderPort for a wrong SPI, caches nothing, so a later request tries again.
     */
    private static LoaderPort cachedLoaderPort(
            final AdType adType,
            final String className)
            throws ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException {
        synchronized (ADAPTER_LOADERS) {
            final LoaderPort loader = ADAPTER_LOADERS.get(className);
            if (loader != null) {
                return loader;
            }
            // Needs an accessible no-argument constructor; otherwise reflection throws one of the
            // declared checked exceptions.
            final Object instance = Class.forName(className)
                    .getDeclaredConstructor()
                    .newInstance();
            final LoaderPort port = loaderPort(adType, instance);
            ADAPTER_LOADERS.put(className, port);
            return port;
        }
    }

    /**
     * Wraps a typed provider load so its sessions reach the attempt as DirichletAd candidates
     * through the plain AttemptCallback.
     */
    private static <S extends AdapterAdSession> LoaderPort compose(
            final ProviderLoad<S> load,
            final CandidateFactory<S> candidateFactory) {
        return (context, route, request, callback) ->
                load.load(context, route, request, new AdapterLoadCallback<S>() {
                    @Override
                    public void onSuccess(final List<S> sessions) {
                        // Null and empty session lists both become an empty success, which
                        // handleSuccess treats as no fill.
                        if (sessions == null || sessions.isEmpty()) {
                            callback.onSuccess(Collections.emptyList());
                            return;
                        }
                        final List<DirichletAd> candidates = new ArrayList<>(sessions.size());
                        try {
                            for (final S session : sessions) {
                                if (session == null) {
                                    continue;
                                }
                                final DirichletAd candidate = candidateFactory.create(session);
                                // A session the factory rejects is destroyed at once because
                                // nothing else will own it.
                                if (candidate == null) {
                                    session.destroy();
                                    continue;
                                }
                                candidates.add(candidate);
                            }
                            callback.onSuccess(candidates);
                        } catch (final Throwable throwable) {
                            // If the factory throws, every session in the batch is destroyed,
                            // including ones already turned into candidates in this pass, and the
                            // attempt sees failure 3006 with the exception class name.
                            destroySessions(sessions);
                            callback.onFailure(
                                    3006,
                                    "adapter session normalization failed: "
                                            + throwable.getClass().getSimpleName());
                        }
                    }

                    @Override
                    public void onFailure(final int code, final String message) {
                        // Provider failure codes and messages are forwarded unchanged.
                        callback.onFailure(code, message);
                    }
                });
    }

    /**
     * Best effort: null entries are skipped and each destroy's throwable is swallowed so one bad
     * candidate does not stop the rest.
     */
    private static void destroyCandidates(final List<DirichletAd> candidates) {
        if (candidates == null) {
            return;
        }
        for (final DirichletAd candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            try {
                candidate.destroy();
            } catch (final Throwable ignored) {
            }
        }
    }

    /**
     * Same best-effort cleanup as destroyCandidates, for raw provider sessions.
     */
    private static void destroySessions(
            final List<? extends AdapterAdSession> sessions) {
        if (sessions == null) {
            return;
        }
        for (final AdapterAdSession session : sessions) {
            if (session == null) {
                continue;
            }
            try {
                session.destroy();
            } catch (final Throwable ignored) {
            }
        }
    }

    /**
     * The native flag is true only when the route's own ad type is NativeFeedAd; timeout and
     * insert style come from the route.
     */
    private static AdapterInterstitialLoadRequest interstitialRequest(
            final AdapterRoute route,
            final DirichletAdRequest request) {
        return new AdapterInterstitialLoadRequest(
                baseRequest(route, request),
                route.insertStyle,
                route.adType == AdType.NativeFeedAd,
                route.timeout);
    }

    /**
     * Public entry point; the request outcome is delivered at most once through callback, on the
     * main thread.
     */
    public static void load(final Context context,
                            final AdType adType,
                            final DirichletAdRequest request,
                            final Callback<List<DirichletAd>> callback) {
        new RequestHost(context, adType, request, callback).prepare();
    }

    /**
     * 按广告类型把反射得到的 provider 加载器包装为统一的加载端口。
     */
    private static LoaderPort loaderPort(
            final AdType adType,
            final Object loader) {
        if (adType == AdType.Banner
                && loader instanceof AdapterBannerLoader) {
            final AdapterBannerLoader typed = (AdapterBannerLoader) loader;
            return compose(
                    (context, route, request, callback) ->
                            typed.load(context, baseRequest(route, request), callback),
                    MediationAdFactory::bannerCandidate);
        }
        if (adType == AdType.ExpressFeedAd
                && loader instanceof AdapterExpressFeedLoader) {
            final AdapterExpressFeedLoader typed = (AdapterExpressFeedLoader) loader;
            return compose(
                    (context, route, request, callback) ->
                            typed.load(context, baseRequest(route, request), callback),
                    MediationAdFactory::expressFeedCandidate);
        }
        if (adType == AdType.NativeFeedAd
                && loader instanceof AdapterNativeFeedLoader) {
            final AdapterNativeFeedLoader typed = (AdapterNativeFeedLoader) loader;
            return compose(
                    (context, route, request, callback) ->
                            typed.load(context, baseRequest(route, request), callback),
                    MediationAdFactory::nativeFeedCandidate);
        }
        // Interstitial, splash and reward use their extended request builders, while banner and
        // both feed types get only baseRequest.
        if (adType == AdType.InterstitialAd
                && loader instanceof AdapterInterstitialLoader) {
            final AdapterInterstitialLoader typed = (AdapterInterstitialLoader) loader;
            return compose(
                    (context, route, request, callback) ->
                            typed.load(context, interstitialRequest(route, request), callback),
                    MediationAdFactory::interstitialCandidate);
        }
        if (adType == AdType.SplashAd
                && loader instanceof AdapterSplashLoader) {
            final AdapterSplashLoader typed = (AdapterSplashLoader) loader;
            return compose(
                    (context, route, request, callback) ->
                            typed.load(context, splashRequest(route, request), callback),
                    MediationAdFactory::splashCandidate);
        }
        if (adType == AdType.RewardedAd
                && loader instanceof AdapterRewardLoader) {
            final AdapterRewardLoader typed = (AdapterRewardLoader) loader;
            return compose(
                    (context, route, request, callback) ->
                            typed.load(context, rewardRequest(route, request), callback),
                    MediationAdFactory::rewardCandidate);
        }
        throw new IllegalStateException("loader does not implement the "
                + adType + " adapter SPI");
    }

    /**
     * Returns null on any problem, so callers only need to check for null. The space id is read as
     * a string and parsed; a non-numeric value throws and is caught. A command for another space,
     * such as space_id 123 against a request for space 456, is refused.
     */
    private static LoadPlan materializeLoadPlan(
            final JSONObject command,
            final long expectedSpace) {
        if (command == null) {
            return null;
        }
        try {
            final String requestId = command.getString("request_id");
            final JSONObject load = command.getJSONObject("load");
            final long spaceId = Long.parseLong(load.getString("space_id"));
            if (spaceId != expectedSpace) {
                return null;
            }
            final int count = load.getInt("count");
            final boolean preload = load.getBoolean("is_preload");
            final boolean doubleWindow = load.getBoolean("double_window");
            final int screenType = load.getInt("screen_type");
            // Plan-level count, preload, window and screen values are read once and given to every
            // route.
            final JSONArray codes = command.getJSONArray("routes");
            final List<AdapterRoute> routes = new ArrayList<>(codes.length());
            for (int index = 0; index < codes.length(); index++) {
                final JSONObject coded = codes.getJSONObject(index);
                // A single bad route throws and makes the whole plan null, not just that route.
                routes.add(AdapterRoute.fromCoreProjection(coded.getInt("route_key"),
                        coded.getJSONObject("code_bit"),
                        count,
                        preload,
                        doubleWindow,
                        screenType));
            }
            // Checked after parsing, so a command with no routes or an empty request id yields
            // null even when well formed.
            if (requestId.isEmpty() || routes.isEmpty()) {
                return null;
            }
            return new LoadPlan(requestId, Collections.unmodifiableList(routes));
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns a fresh mutable map that callers extend. Each value is written under two key names,
     * and any group whose source is null or empty is left out.
     */
    private static Map<String, Object> requestTelemetryFields(
            final String requestId,
            final DirichletAdRequest request,
            final AdType adType) {
        final Map<String, Object> fields = new HashMap<>();
        if (requestId != null && !requestId.isEmpty()) {
            fields.put("request_id", requestId);
            fields.put("ad_request_id", requestId);
        }
        if (request != null) {
            fields.put("ad_space_id", request.spaceId);
            fields.put("space_id", request.spaceId);
            fields.put("width", request.expressViewAcceptedWidth);
            fields.put("height", request.expressViewAcceptedHeight);
        }
        if (adType != null) {
            final String type = adType.getName();
            fields.put("ad_space_type", type);
            fields.put("ad_type", type);
        }
        return fields;
    }

    /**
     * Image size, reward and user fields come from the caller's request; screen type and the
     * native flag come from the route.
     */
    private static AdapterRewardLoadRequest rewardRequest(
            final AdapterRoute route,
            final DirichletAdRequest request) {
        return new AdapterRewardLoadRequest(
                baseRequest(route, request),
                request.expressImageAcceptedWidth,
                request.expressImageAcceptedHeight,
                route.screenType,
                route.adType == AdType.NativeFeedAd,
                request.rewardAmount,
                request.rewardName,
                request.userId,
                request.extra1);
    }

    private static Map<String, Object> routeTelemetryFields(
            final String requestId,
            final DirichletAdRequest request,
            final AdapterRoute route) {
        // Uses the route's ad type, not the host's, and adds the route key under the internal
        // field name.
        final Map<String, Object> fields = requestTelemetryFields(
                requestId, request, route == null ? null : route.adType);
        if (route != null) {
            fields.put(ROUTE_KEY_FIELD, route.routeKey);
        }
        return fields;
    }

    /**
     * Carries the route's cache permission, double-window flag and timeout besides the image size
     * and screen type.
     */
    private static AdapterSplashLoadRequest splashRequest(
            final AdapterRoute route,
            final DirichletAdRequest request) {
        return new AdapterSplashLoadRequest(
                baseRequest(route, request),
                request.expressImageAcceptedWidth,
                request.expressImageAcceptedHeight,
                route.screenType,
                route.adType == AdType.NativeFeedAd,
                route.allowCached,
                route.doubleWindow,
                route.timeout);
    }

    /**
     * Only SPACE_UNAVAILABLE maps to the no-fill code 200002; every other control code maps to
     * 200001.
     */
    public static int publicLoadErrorCodeForControlError(final int controlCode) {
        return controlCode == CONTROL_ERROR_SPACE_UNAVAILABLE
                ? PUBLIC_ERROR_NO_FILL : PUBLIC_ERROR_LOAD_FAILED;
    }

    /**
     * Every scheduler bind, begin, start or execution failure uses the generic load-failed code.
     */
    public static int publicLoadErrorCodeForSchedulerFailure() {
        return PUBLIC_ERROR_LOAD_FAILED;
    }

    /**
     * 单路由执行端口。
     *
     * <p>状态经 CAS 收束，每次尝试只向调度器提交一次结果；迟到的成功结果会销毁候选。</p>
     */
    public static final class AdapterAttempt implements SchedulerMechanicalAdapterExecutor.Route, Runnable {
        /**
         * IDLE moves to ACTIVE in load; ACTIVE then moves once to REPORTED (result or failure) or
         * CANCELLED (cancel or timeout), and both of those are final.
         */
        private static final int IDLE = 0;
        private static final int ACTIVE = 1;
        private static final int REPORTED = 2;
        private static final int CANCELLED = 3;

        /**
         * Zero until load sets it once by CAS; cancel and every submitted fact use this value.
         */
        private final AtomicLong attemptId = new AtomicLong();
        private final AtomicInteger state = new AtomicInteger(IDLE);
        private final long schedulerRequestId;
        /**
         * Weak so a queued or running attempt does not keep the Activity alive; a cleared
         * reference turns into a failure.
         */
        private final WeakReference<Context> context;
        private final AdapterRoute route;
        private final LoaderPort loader;
        private final DirichletAdRequest request;
        private final LoadPlan loadPlan;
        private final RequestHost requestHost;
        /**
         * Built with the host's terminal flag, bound to the attempt id in load, cancelled in
         * cancel and passed with every fact submitted to the scheduler.
         */
        private final SchedulerResultGate resultGate;
        /**
         * Wall-clock time when run starts the provider work; zero means it never started, which
         * makes reported delays zero.
         */
        private volatile long startedAtMs;
        /**
         * Uptime at admission; deadlineMs is on the same uptime clock, as every comparison with
         * SystemClock.uptimeMillis shows.
         */
        private volatile long admittedAtMs;
        private volatile long deadlineMs;
        /**
         * Handle from scheduleWakeAt for the deadline wake; volatile because run arms it while
         * other threads may cancel it.
         */
        private volatile Runnable timeoutTask;

        public AdapterAttempt(
                final long schedulerRequestId,
                final Context context,
                final AdapterBinding binding,
                final DirichletAdRequest request,
                final LoadPlan loadPlan,
                final RequestHost requestHost) {
            this.schedulerRequestId = schedulerRequestId;
            this.context = new WeakReference<>(context);
            this.route = binding.route;
            this.loader = binding.loader;
            this.request = request;
            this.loadPlan = loadPlan;
            this.requestHost = requestHost;
            this.resultGate = new SchedulerResultGate(
                    schedulerRequestId, route.routeKey, requestHost.terminal);
        }

        /**
         * Example: startedAtMs 10000 and now 10450 give ad_request_time 10000 and delay 450;
         * before run starts, delay is 0 and no request time is added.
         */
        private Map<String, Object> attemptTelemetryFields() {
            final Map<String, Object> fields = routeTelemetryFields(
                    loadPlan.getRequestId(), request, route);
            fields.put("attempt_id", attemptId.get());
            if (startedAtMs > 0) {
                fields.put("ad_request_time", startedAtMs);
                fields.put("delay", Math.max(0L, System.currentTimeMillis() - startedAtMs));
            } else {
                fields.put("delay", 0L);
            }
            return fields;
        }

        private void cancelTimeout() {
            // The handle is cleared afterwards, so later calls pass null instead of cancelling the
            // same wake again.
            SchedulerNativeBridge.cancelWake(timeoutTask);
            timeoutTask = null;
        }

        /**
         * Reports time since admission and the admitted budget. With admission at 1000 and
         * deadline 4000, the budget is 3000, and an event at 2500 reports 1500 elapsed.
         */
        private void diagnostic(
                final SdkDiagnostics.Event event,
                final int code) {
            SdkDiagnostics.emit(
                    event,
                    schedulerRequestId,
                    route.adNetworkType.getValue(),
                    SystemClock.uptimeMillis() - admittedAtMs,
                    Math.max(0L, deadlineMs - admittedAtMs),
                    code);
        }

        /**
         * Only the id given to load is accepted; any other id throws. The gate is cancelled first,
         * and only an ACTIVE attempt gets a diagnostic, labelled as timeout when the deadline has
         * passed and as cancel otherwise. The wake is cancelled in every case.
         */
        @Override
        public void cancel(final long attemptId) {
            if (attemptId <= 0 || this.attemptId.get() != attemptId) {
                throw new IllegalStateException("unknown scheduler attempt");
            }
            resultGate.cancel(attemptId);
            if (state.compareAndSet(ACTIVE, CANCELLED)) {
                diagnostic(SystemClock.uptimeMillis() >= deadlineMs
                                ? SdkDiagnostics.Event.LOAD_TIMEOUT
                                : SdkDiagnostics.Event.LOAD_CANCELLED,
                        0);
            }
            cancelTimeout();
        }

        /**
         * The scheduler may call this once: both the id CAS and the IDLE to ACTIVE CAS must
         * succeed, so a second call throws.
         */
        @Override
        public void load(final long attemptId, final long deadlineMs) {
            if (attemptId <= 0
                    || deadlineMs <= 0
                    || !this.attemptId.compareAndSet(0, attemptId)
                    || !state.compareAndSet(IDLE, ACTIVE)) {
                throw new IllegalStateException("invalid scheduler load identity");
            }
            // Binds the gate before any path below can submit a fact for this attempt.
            resultGate.bind(attemptId);
            this.deadlineMs = deadlineMs;
            admittedAtMs = SystemClock.uptimeMillis();
            diagnostic(SdkDiagnostics.Event.LOAD_QUEUED, 0);
            // Opens the legacy telemetry phase for this bidding type; later attempts with the same
            // type leave the first start time in place.
            requestHost.startLegacySchedulerPhase(route.biddingType);
            // A deadline already reached times out at once without using a thread.
            if (deadlineMs <= SystemClock.uptimeMillis()) {
                timeout();
                return;
            }
            // A collected context fails before anything is queued.
            if (context.get() == null) {
                failBeforeStart("adapter context unavailable");
                return;
            }
            try {
                ADAPTER_EXECUTOR.execute(this);
            } catch (final RejectedExecutionException exception) {
                final Map<String, Object> fields = attemptTelemetryFields();
                addErrorFields(fields, -1, exception.getMessage());
                fields.put("extra", "adapter_load");
                MediationTelemetryHost.report(64, fields);
                failBeforeStart("adapter executor rejected request");
            }
        }

        @Override
        public int routeKey() {
            return route.routeKey;
        }

        /**
         * Runs on an executor thread; the state is checked again because cancel or timeout may
         * have happened between execute and run.
         */
        @Override
        public void run() {
            if (state.get() != ACTIVE) {
                return;
            }
            final Context runtimeContext = this.context.get();
            if (runtimeContext == null) {
                failBeforeStart("adapter execution unavailable");
                return;
            }
            // Set before the deadline check so a timeout reported from here already carries the
            // start time.
            startedAtMs = System.currentTimeMillis();
            diagnostic(SdkDiagnostics.Event.LOAD_START, 0);
            if (deadlineMs <= SystemClock.uptimeMillis()) {
                timeout();
                return;
            }
            // Arms the deadline wake before calling the provider; a null handle fails the attempt,
            // because no timeout could end it.
            timeoutTask = SchedulerNativeBridge.scheduleWakeAt(deadlineMs, new Runnable() {
                @Override
                public void run() {
                    timeout();
                }
            });
            if (timeoutTask == null) {
                failBeforeStart("adapter timeout queue unavailable");
                return;
            }
            // Checked again after arming, since a cancel may have raced with it; the freshly armed
            // wake is cancelled and the provider is never called.
            if (state.get() != ACTIVE) {
                cancelTimeout();
                return;
            }
            MediationTelemetryHost.report(11, attemptTelemetryFields());
            try {
                // Provider callbacks may arrive on any thread; each is handed to the runtime
                // queue, where the state CAS decides whether it still counts.
                loader.load(runtimeContext, route, request, new AttemptCallback() {
                    @Override
                    public void onSuccess(final List<DirichletAd> ads) {
                        dispatchResult(() -> handleSuccess(ads),
                                ads, "adapter success callback");
                    }

                    @Override
                    public void onFailure(final int code, final String message) {
                        dispatchResult(() -> handleFailure(code, message),
                                Collections.emptyList(), "adapter failure callback");
                    }
                });
            } catch (final Throwable throwable) {
                // A provider that throws synchronously is treated as failure 3006 with the
                // exception class name.
                dispatchResult(() -> handleFailure(
                                3006,
                                "adapter load threw: " + throwable.getClass().getSimpleName()),
                        Collections.emptyList(), "adapter throw");
            }
        }

        /**
         * 运行时队列拒绝任务时，结果不再处理，候选直接销毁。
         */
        private void dispatchResult(
                final Runnable task,
                final List<DirichletAd> candidates,
                final String operation) {
            // When the queue accepts the task, the task's own CAS decides the outcome later. When
            // it refuses, an ACTIVE attempt moves to REPORTED and its wake is cleared, and the
            // candidates are destroyed either way.
            if (DirichletRuntime.getInstance().runOnRuntimeQueue(task)) {
                return;
            }
            if (state.compareAndSet(ACTIVE, REPORTED)) {
                cancelTimeout();
                destroyCandidates(candidates);
            } else {
                destroyCandidates(candidates);
            }
        }

        /**
         * Only an ACTIVE attempt can fail here. No no-fill record is made because the provider
         * never answered, and the submitted outcome is 3, the code every failure path uses.
         */
        private void failBeforeStart(final String message) {
            if (!state.compareAndSet(ACTIVE, REPORTED)) {
                return;
            }
            diagnostic(SdkDiagnostics.Event.LOAD_FAILURE,
                    3006);
            cancelTimeout();
            recordFailure(3006, message, false);
            submit(3, Collections.emptyList(), new byte[0]);
        }

        /**
         * A failure after timeout, cancel or an earlier result only emits a late-result
         * diagnostic. A failure in time also records a no-fill with the bridge before submitting
         * outcome 3.
         */
        private void handleFailure(final int errorCode, final String message) {
            if (!state.compareAndSet(ACTIVE, REPORTED)) {
                diagnostic(SdkDiagnostics.Event.LOAD_LATE_RESULT,
                        errorCode);
                return;
            }
            diagnostic(SdkDiagnostics.Event.LOAD_FAILURE, errorCode);
            cancelTimeout();
            recordFailure(errorCode, message, true);
            submit(3, Collections.emptyList(), new byte[0]);
        }

        /**
         * Late successes are destroyed so their candidates do not leak. A success in time is kept
         * only while the Activity is alive, then each candidate is bound to a track id, and fill,
         * no-fill or failure is submitted once.
         */
        private void handleSuccess(final List<DirichletAd> candidates) {
            if (!state.compareAndSet(ACTIVE, REPORTED)) {
                diagnostic(SdkDiagnostics.Event.LOAD_LATE_RESULT, 0);
                destroyCandidates(candidates);
                return;
            }
            diagnostic(SdkDiagnostics.Event.LOAD_SUCCESS, 0);
            cancelTimeout();
            final Context materializationContext = context.get();
            // Candidates are bound only while the Activity is alive; otherwise all are destroyed
            // and the attempt reports failure 3006.
            if (!(materializationContext instanceof Activity)
                    || ActivityUtil.isActivityNotAlive((Activity) materializationContext)) {
                destroyCandidates(candidates);
                recordFailure(3006,
                        "adapter activity unavailable after load", false);
                submit(3, Collections.emptyList(), new byte[0]);
                return;
            }
            // Provider load time on the wall clock; the same delay goes to every bound candidate
            // and to the fill telemetry.
            final long delay = Math.max(0L, System.currentTimeMillis() - startedAtMs);
            final long localAttemptId = attemptId.get();
            final List<DirichletAd> verified = new ArrayList<>();
            try {
                if (candidates != null) {
                    for (final DirichletAd candidate : candidates) {
                        if (candidate != null) {
                            // The index is the count accepted so far, so accepted candidates get
                            // contiguous indices. With three candidates where the second is
                            // rejected, the first gets 0 and both the rejected second and the
                            // accepted third get 1.
                            final int index = verified.size();
                            final String trackId = loadPlan.makeTrackId(route, index);
                            // An empty track id short-circuits, so bindLoadedCandidate is not
                            // called for it and the candidate counts as rejected.
                            if (!trackId.isEmpty() && MediationAdFactory.bindLoadedCandidate(
                                    candidate,
                                    loadPlan.getRequestId(),
                                    route.adNetworkType,
                                    route.doubleWindow,
                                    route.nativeSplashClosePosition,
                                    request,
                                    trackId,
                                    route.routeKey,
                                    localAttemptId,
                                    index,
                                    delay)) {
                                verified.add(candidate);
                                continue;
                            }
                            final Map<String, Object> invalidFields =
                                    attemptTelemetryFields();
                            invalidFields.put("index", index);
                            addErrorFields(invalidFields,
                                    3006,
                                    "candidate pricing item rejected");
                            MediationTelemetryHost.report(
                                    75,
                                    invalidFields);
                            // A rejected candidate is destroyed here and never reaches the
                            // submitted list.
                            candidate.destroy();
                        }
                    }
                }
                // Pricing is projected before any telemetry, so a projection failure lands in the
                // catch and submits failure rather than fill.
                final byte[] pricingIngress = verified.isEmpty()
                        ? new byte[0] : projectPricingIngress(verified);
                // If every candidate was rejected, this is reported as no fill with count 0, not
                // as a failure.
                if (verified.isEmpty()) {
                    MediationRuntimeCoreBridge.recordNoFill(
                            loadPlan.getRequestId(), route.routeKey,
                            localAttemptId, 0, delay);
                    final Map<String, Object> emptyFields =
                            attemptTelemetryFields();
                    addErrorFields(emptyFields, PUBLIC_ERROR_NO_FILL,
                            "无填充广告");
                    emptyFields.put("count", 0);
                    emptyFields.put("delay", delay);
                    MediationTelemetryHost.report(
                            10,
                            emptyFields);
                } else {
                    final Map<String, Object> successFields =
                            attemptTelemetryFields();
                    successFields.put("count", verified.size());
                    successFields.put("delay", delay);
                    MediationTelemetryHost.report(
                            12,
                            successFields);
                }
                // 结果码：1 有填充，2 无填充。
                submit(verified.isEmpty()
                        ? 2
                        : 1, verified,
                        pricingIngress);
            } catch (final Throwable throwable) {
                // Only accepted candidates are destroyed here, since rejected ones were destroyed
                // in the loop; the attempt then submits outcome 3.
                destroyCandidates(verified);
                recordFailure(3006,
                        "adapter result normalization failed: "
                                + throwable.getClass().getSimpleName(), false);
                submit(3, Collections.emptyList(), new byte[0]);
            }
        }

        /**
         * Track ids are put in the order of the accepted list, which matches the index each
         * candidate was bound with.
         */
        private byte[] projectPricingIngress(final List<DirichletAd> candidates) {
            final JSONArray trackIds = new JSONArray();
            for (final DirichletAd candidate : candidates) {
                trackIds.put(candidate.getTrackId());
            }
            return MediationRuntimeCoreBridge.projectPricingIngress(
                    loadPlan.getRequestId(), route.routeKey, trackIds);
        }

        /**
         * Reports event 10 with the error. When asked, it also records a no-fill with the bridge,
         * with delay 0 if the provider work never started.
         */
        private void recordFailure(
                final int errorCode,
                final String message,
                final boolean recordNoFill) {
            final Map<String, Object> fields = attemptTelemetryFields();
            addErrorFields(fields, errorCode, message);
            MediationTelemetryHost.report(10, fields);
            if (recordNoFill) {
                MediationRuntimeCoreBridge.recordNoFill(
                        loadPlan.getRequestId(), route.routeKey,
                        attemptId.get(), 0,
                        startedAtMs == 0 ? 0 : Math.max(0L,
                                System.currentTimeMillis() - startedAtMs));
            }
        }

        /**
         * Every outcome except timeout goes through here, carrying the attempt id, route key, ads,
         * pricing bytes and the bound gate.
         */
        private void submit(
                final int outcome,
                final List<DirichletAd> ads,
                final byte[] externalTerminal) {
            SchedulerNativeBridge.acceptOwnedLoadFact(
                    schedulerRequestId, attemptId.get(), route.routeKey, outcome,
                    ads, externalTerminal, resultGate);
        }

        /**
         * Reached from the wake, or directly from load or run once the deadline has passed. Only
         * an ACTIVE attempt times out, and it submits outcome 4 itself without going through
         * submit.
         */
        private void timeout() {
            if (!state.compareAndSet(ACTIVE, CANCELLED)) {
                return;
            }
            diagnostic(SdkDiagnostics.Event.LOAD_TIMEOUT, 0);
            cancelTimeout();
            MediationTelemetryHost.report(
                    8,
                    attemptTelemetryFields());
            // 结果码 4：超时。
            SchedulerNativeBridge.acceptOwnedLoadFact(
                    schedulerRequestId, attemptId.get(), route.routeKey,
                    4,
                    Collections.emptyList(), new byte[0], resultGate);
        }
    }

    /**
     * 单次 getAds 请求的宿主：准备加载、启动调度，并只投递一次终态回调。
     */
    public static final class RequestHost {
        private final WeakReference<Context> context;
        private final AdType adType;
        private final DirichletAdRequest request;
        private final Callback<List<DirichletAd>> callback;
        /**
         * Shared with every attempt's result gate; the first claimTerminal to flip it wins and all
         * later terminal calls do nothing.
         */
        private final AtomicBoolean terminal = new AtomicBoolean(false);
        /**
         * Wall-clock start of the whole request, used for request-level delays and as the
         * ad_request_time of legacy events.
         */
        private final long startedAtMs = System.currentTimeMillis();
        /**
         * Bidding type to phase start time; read and written only inside synchronized methods.
         */
        private final Map<Integer, Long> legacySchedulerPhases = new HashMap<>();
        private volatile LoadPlan loadPlan;
        private volatile String requestId = "";
        /**
         * Zero until begin succeeds; claimTerminal swaps it to zero so the run is closed only
         * once.
         */
        private volatile long schedulerRequestId;
        /**
         * Set only by the scheduler's complete action; it picks the completed or not-completed
         * summary event.
         */
        private volatile boolean schedulerCompleted;

        public RequestHost(
                final Context context,
                final AdType adType,
                final DirichletAdRequest request,
                final Callback<List<DirichletAd>> callback) {
            this.context = new WeakReference<>(context);
            this.adType = adType;
            this.request = request;
            this.callback = callback;
        }

        /**
         * Validation failures report with error -1 for a bad context or 200001 for a bad request,
         * without a plan to release.
         */
        public void prepare() {
            final Context requestContext = context.get();
            if (!(requestContext instanceof Activity)) {
                fail(-1, "context 必须是 Activity", false);
                return;
            }
            if (ActivityUtil.isActivityNotAlive((Activity) requestContext)) {
                fail(-1, "activity已被销毁", false);
                return;
            }
            if (adType == null || request == null || request.spaceId <= 0) {
                fail(PUBLIC_ERROR_LOAD_FAILED,
                        "invalid ad request", false);
                return;
            }
            // The identity manager is told about the load only after validation passes.
            IoniaIdentityManager.getInstance()
                    .onAdLoadRequested();
            MediationCompositionRoot.getInstance().prepareLoad(
                    requestContext, request, adType, new MediationControlBridge.Callback() {
                        @Override
                        public void onReady(final JSONObject command) {
                            open(command);
                        }

                        @Override
                        public void onError(
                                final int code,
                                final String detail,
                                final Throwable throwable) {
                            handleControlError(null, code, detail);
                        }

                        @Override
                        public void onError(
                                final JSONObject command,
                                final int code,
                                final String detail,
                                final Throwable throwable) {
                            handleControlError(command, code, detail);
                        }

                        private void handleControlError(
                                final JSONObject command,
                                final int code,
                                final String detail) {
                            // The command's request id is used if present, so the message and
                            // telemetry carry it; otherwise the current value stays.
                            if (command != null) {
                                requestId = command.optString("request_id", requestId);
                            }
                            final int publicCode =
                                    publicLoadErrorCodeForControlError(code);
                            // A no-fill code gets a no-fill message that shows the control code
                            // and detail; any other code gets request id, code and detail joined
                            // by commas.
                            final String displayDetail = publicCode == PUBLIC_ERROR_NO_FILL
                                    ? "无填充广告 (" + code + "," + detail + ")"
                                    : requestId + "," + code + "," + detail;
                            fail(publicCode, displayDetail, false);
                        }
                    });
        }

        /**
         * The command is released by its raw request id when the request already ended or the plan
         * is invalid, so the bridge does not keep an unused plan.
         */
        private void open(final JSONObject command) {
            if (terminal.get()) {
                MediationRuntimeCoreBridge.releaseLoadPlan(
                        command == null ? "" : command.optString("request_id"));
                return;
            }
            final LoadPlan plan = materializeLoadPlan(command, request.spaceId);
            if (plan == null) {
                MediationRuntimeCoreBridge.releaseLoadPlan(
                        command == null ? "" : command.optString("request_id"));
                fail(PUBLIC_ERROR_LOAD_FAILED, "invalid Rust load command", false);
                return;
            }
            // Stored before the later checks so any failure below still releases the plan through
            // claimTerminal.
            loadPlan = plan;
            requestId = plan.getRequestId();
            final List<AdapterRoute> routes = plan.getRoutes();
            final Context requestContext = context.get();
            if (requestContext == null) {
                // A collected context is reported as telemetry event 64 and then fails the
                // request.
                final Map<String, Object> fields = requestTelemetryFields(
                        requestId, request, adType);
                addErrorFields(fields, -1,
                        "context 已被回收，无法继续加载广告");
                MediationTelemetryHost.report(
                        64, fields);
                fail(PUBLIC_ERROR_LOAD_FAILED, "adapter context unavailable", false);
                return;
            }

            // Routes whose loader cannot be resolved are skipped; if none remain, the request ends
            // as no fill.
            final List<AdapterBinding> loaders = createLoaders(routes);
            if (loaders.isEmpty()) {
                fail(PUBLIC_ERROR_NO_FILL, requestId + ", 无可执行代码位",
                        false);
                return;
            }

            final List<Integer> routeKeys = new ArrayList<>(loaders.size());
            for (final AdapterBinding binding : loaders) {
                final int routeKey = binding.route.routeKey;
                // Route keys are checked again because binding and scheduling are keyed by them.
                if (routeKey <= 0) {
                    fail(publicLoadErrorCodeForSchedulerFailure(),
                            requestId + ", invalid adapter route", false);
                    return;
                }
                routeKeys.add(routeKey);
            }
            // Route keys are bound in plan order; an empty byte array means the bind failed.
            final byte[] binding = MediationRuntimeCoreBridge.bindLoadPlan(
                    requestId, routeKeys);
            if (binding.length == 0) {
                fail(publicLoadErrorCodeForSchedulerFailure(),
                        requestId + ", Rust 调度计划绑定失败", false);
                return;
            }
            // Begin returns 0 when the run cannot be created.
            final long rustRunId = SchedulerNativeBridge.begin(binding);
            if (rustRunId == 0L) {
                fail(publicLoadErrorCodeForSchedulerFailure(), requestId + ", Rust 调度初始化失败", false);
                return;
            }
            // Stored before start so claimTerminal can close the run even if start fails or the
            // request ends early.
            schedulerRequestId = rustRunId;
            final List<AdapterAttempt> attempts = new ArrayList<>(loaders.size());
            for (final AdapterBinding routeLoader : loaders) {
                attempts.add(new AdapterAttempt(rustRunId, requestContext,
                        routeLoader, request, plan, this));
            }
            if (!SchedulerNativeBridge.start(
                    rustRunId, attempts, new SchedulerMechanicalAdapterExecutor.TerminalActions() {
                        @Override
                        public void complete(
                                final boolean seenTerminal,
                                final List<DirichletAd> terminalAds) {
                            // A terminal list that is seen and non-empty succeeds with a copy;
                            // every other completion ends as no fill with a fill summary.
                            schedulerCompleted = true;
                            if (seenTerminal
                                    && terminalAds != null
                                    && !terminalAds.isEmpty()) {
                                succeed(new ArrayList<>(terminalAds));
                                return;
                            }
                            RequestHost.this.fail(PUBLIC_ERROR_NO_FILL,
                                    requestId + ", 无填充广告", true);
                        }

                        @Override
                        public void fail(final String detail) {
                            RequestHost.this.fail(publicLoadErrorCodeForSchedulerFailure(),
                                    requestId + ", Rust 调度执行失败 (" + detail + ")",
                                    true);
                        }
                    })) {
                // A refused start fails without a fill summary, and claimTerminal closes the run
                // opened by begin.
                fail(publicLoadErrorCodeForSchedulerFailure(), requestId + ", Rust 调度启动失败", false);
            }
        }

        /**
         * Uses the host's ad type for the class name, not the route's. A route whose class fails
         * to load, construct or match its SPI is logged as event 5 with error 3006 and dropped.
         * LinkageError is caught on its own because it is an Error, not an Exception.
         */
        private List<AdapterBinding> createLoaders(
                final List<AdapterRoute> routes) {
            if (routes == null || routes.isEmpty()) {
                return Collections.emptyList();
            }
            final List<AdapterBinding> result = new ArrayList<>(routes.size());
            // 加载器类名按约定拼出：<adapter 包名>.Tap<网络名><广告类型>Loader。
            for (final AdapterRoute route : routes) {
                final AdNetworkType type = route.adNetworkType;
                final String className = AdNetworkCapabilityDetector.getAdapterPackageName(type) + ".Tap"
                        + type.getName() + adType.getName() + "Loader";
                try {
                    result.add(new AdapterBinding(route,
                            cachedLoaderPort(adType, className)));
                } catch (final Exception reason) {
                    final Map<String, Object> fields = routeTelemetryFields(
                            requestId, request, route);
                    addErrorFields(fields, 3006,
                            reason.getMessage());
                    MediationTelemetryHost.report(
                            5, fields);
                } catch (final LinkageError error) {
                    final Map<String, Object> fields = routeTelemetryFields(
                            requestId, request, route);
                    addErrorFields(fields, 3006,
                            error.getMessage());
                    MediationTelemetryHost.report(
                            5, fields);
                }
            }
            return result;
        }

        /**
         * Telemetry is built before the claim, so request delay includes time up to the terminal
         * point. A won claim submits a fill summary, enriches identity data and then delivers the
         * ads on the main thread.
         */
        private void succeed(final List<DirichletAd> ads) {
            final Map<String, Object> fields = requestTelemetryFields(
                    requestId, request, adType);
            fields.put("count", ads == null ? 0 : ads.size());
            fields.put("delay", Math.max(0L, System.currentTimeMillis() - startedAtMs));
            if (!claimTerminal(true, 3, fields)) {
                return;
            }
            IoniaIdentityManager.getInstance()
                    .enrichAfterGetAds(requestId);
            AsyncExecutor.runOnMain(() -> {
                if (callback != null) {
                    callback.onSuccess(ads);
                }
            });
        }

        /**
         * The summary flag is true only for scheduler-driven endings; earlier failures just
         * release the plan. A lost claim drops this failure without calling back.
         */
        private void fail(
                final int code,
                final String reason,
                final boolean submitFillSummary) {
            final Map<String, Object> fields = requestTelemetryFields(
                    requestId, request, adType);
            addErrorFields(fields, code, reason);
            fields.put("delay", Math.max(0L, System.currentTimeMillis() - startedAtMs));
            if (!claimTerminal(submitFillSummary, 2, fields)) {
                return;
            }
            AsyncExecutor.runOnMain(() -> {
                if (callback != null) {
                    callback.onFail(new ClientException(code, reason));
                }
            });
        }

        /**
         * 只允许首个终态生效：关闭调度、上报终态遥测并释放加载计划。
         */
        private boolean claimTerminal(
                final boolean submitFillSummary,
                final int eventId,
                final Map<String, Object> fields) {
            // A lost CAS returns at once, so close, telemetry and release run only once per
            // request.
            if (!terminal.compareAndSet(false, true)) {
                return false;
            }
            final long rustRunId = schedulerRequestId;
            schedulerRequestId = 0L;
            // The run is closed before the plan is released and before telemetry is reported.
            if (rustRunId != 0) {
                SchedulerNativeBridge.close(rustRunId);
            }
            final LoadPlan plan = loadPlan;
            loadPlan = null;
            try {
                finishLegacySchedulerTelemetry(schedulerCompleted);
                if (!requestId.isEmpty()) {
                    MediationTelemetryHost.report(eventId, fields);
                }
            } finally {
                // In finally, so the plan is released even if telemetry throws.
                if (plan != null) {
                    if (submitFillSummary) {
                        MediationControlBridge.submitFillSummaryAndRelease(
                                plan.getRequestId());
                    } else {
                        plan.release();
                    }
                }
            }
            return true;
        }

        /**
         * Only bidding types 4, 2 and 3 start a phase, and only the first attempt of each type
         * records its start time and reports the start event.
         */
        private synchronized void startLegacySchedulerPhase(final int biddingType) {
            if (phaseStartFact(biddingType) <= 0 || legacySchedulerPhases.containsKey(biddingType)) {
                return;
            }
            legacySchedulerPhases.put(biddingType, System.currentTimeMillis());
            reportLegacySchedulerFact(phaseStartFact(biddingType), -1L);
        }

        /**
         * Each open phase reports its completion event with its duration; for example, type 2
         * started at 1000 and finished at 1500 reports event 70 with delay 500. The summary trio
         * is skipped only when the run did not complete and no phase ever started.
         */
        private synchronized void finishLegacySchedulerTelemetry(final boolean completed) {
            final long now = System.currentTimeMillis();
            final boolean neverStarted = legacySchedulerPhases.isEmpty();
            for (final Map.Entry<Integer, Long> phase : legacySchedulerPhases.entrySet()) {
                reportLegacySchedulerFact(phaseCompleteFact(phase.getKey()),
                        Math.max(0L, now - phase.getValue()));
            }
            legacySchedulerPhases.clear();
            // 调度未完成且从未开启任何阶段时，不上报汇总事件。
            if (completed || !neverStarted) {
                reportLegacySchedulerFact(65, -1L);
                reportLegacySchedulerFact(completed
                        ? 73
                        : 74, -1L);
                reportLegacySchedulerFact(66, 0L);
            }
        }

        /**
         * Event 0 means no phase and is dropped; reports also wait until a request id is known. A
         * negative delay leaves the delay field out.
         */
        private void reportLegacySchedulerFact(final int event, final long delay) {
            if (event <= 0 || requestId.isEmpty()) {
                return;
            }
            final Map<String, Object> fields = requestTelemetryFields(
                    requestId, request, adType);
            fields.put("ad_request_time", startedAtMs);
            if (delay >= 0) {
                fields.put("delay", delay);
            }
            MediationTelemetryHost.report(event, fields);
        }

        /**
         * Maps bidding type to its phase start event: 4 to 67, 2 to 69, 3 to 71, anything else to
         * 0, meaning no phase.
         */
        private static int phaseStartFact(final int phase) {
            if (phase == 4) {
                return 67;
            }
            if (phase == 2) {
                return 69;
            }
            if (phase == 3) {
                return 71;
            }
            return 0;
        }

        /**
         * Completion counterpart of phaseStartFact: each start event is paired with the next event
         * number, and 0 means no phase.
         */
        private static int phaseCompleteFact(final int phase) {
            if (phase == 4) {
                return 68;
            }
            if (phase == 2) {
                return 70;
            }
            if (phase == 3) {
                return 72;
            }
            return 0;
        }
    }

}
