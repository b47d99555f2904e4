/*
 * Reads the media settings asset, builds one adapter binding per entry of NETWORKS, and hands the
 * bindings to a single shared AdapterRegistryCoordinator. Each init call gets a higher epoch. When
 * the coordinator reports a run, only the latest epoch's result settles the queued guards, all of
 * them at once. Publisher settings live in their own JSON object under its own lock; each reader
 * takes a copy, and every change is pushed to the coordinator once one exists. prepareLoad depends
 * on an earlier init having stored both the coordinator and the settings; until then it answers
 * NOT_INITIALIZED.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.InitCallbackGuard;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Wires the mediation SDK together: reads the media settings (the networks' app ids and each ad
 * space's waterfall) shipped as the asset {@value #SETTINGS_ASSET}, detects and initialises the
 * adapters through the registry, and turns a load request into its load command.
 */
public final class MediationCompositionRoot {
    public static final String SETTINGS_ASSET = "dirichlet_media.json";
    /**
     * Error code that prepareLoad passes to its callback while init has not yet stored a
     * coordinator and the parsed settings.
     */
    static final int NOT_INITIALIZED = -9601;
    /**
     * Bindings are built in this order, one for every entry, whether or not the settings mention
     * that network.
     */
    private static final AdNetworkType[] NETWORKS = {
            AdNetworkType.AD_TAP, AdNetworkType.AD_TT, AdNetworkType.AD_GDT, AdNetworkType.AD_IQY, AdNetworkType.AD_BD};
    private static final MediationCompositionRoot INSTANCE = new MediationCompositionRoot();

    /**
     * Filled by putMediaGlobalSettings and guarded by its own monitor rather than by this; readers
     * get a deep copy from publisherSettingsCopy, never the live object.
     */
    private final JSONObject publisherSettings = new JSONObject();
    /**
     * Created by the first init and reused by every later one; coordinator, epoch, guards and
     * media are all read and written only while holding this.
     */
    private AdapterRegistryCoordinator coordinator;
    private long epoch;
    private final List<InitCallbackGuard> guards = new ArrayList<>();
    /**
     * The settings parsed by the latest init; prepareLoad searches its spaces.
     */
    private JSONObject media;

    private MediationCompositionRoot() {
    }

    public static MediationCompositionRoot getInstance() {
        return INSTANCE;
    }

    /** Runs on the IO thread; the registry's completion reports through the guard. */
    public void init(Context appContext, DirichletAdConfig config, InitCallbackGuard guard)
            throws IOException, JSONException {
        // The asset is read and parsed before any shared state changes, so a missing asset or bad
        // JSON throws out of init without queuing the guard.
        JSONObject media = readSettings(appContext);
        JSONArray networks = media.getJSONArray("networks");
        // A snapshot, so a putMediaGlobalSettings call made while bindings are being built does
        // not change the configs of this run.
        JSONObject settings = publisherSettingsCopy();
        List<AdapterRegistryCoordinator.Binding> bindings = new ArrayList<>();
        for (AdNetworkType type : NETWORKS) {
            JSONObject network = null;
            // The scan does not stop at a match, so when two entries share a network_type the
            // later one is used; an entry without network_type makes getInt throw a JSONException
            // out of init.
            for (int i = 0; i < networks.length(); i++) {
                if (networks.getJSONObject(i).getInt("network_type") == type.getValue()) {
                    network = networks.getJSONObject(i);
                }
            }
            AdapterInitConfig adapterConfig = AdapterInitConfigFactory.create(
                    network == null ? new JSONObject() : network, config.mMediaName, config.mIsDebug,
                    config.mCustomController, settings);
            // A network the settings do not name is only reported as packaged, never initialised.
            AdapterRegistryNativeBridge.Fact fact = AdNetworkCapabilityDetector.detect(type)
                    .toRegistryFact(network == null, adapterConfig.getMediaId());
            bindings.add(new AdapterRegistryCoordinator.Binding(type, adapterConfig,
                    AdNetworkCapabilityDetector.getManagerHolderClassName(type), fact, config.mIsDebug));
        }
        AdapterRegistryCoordinator registry;
        long requestEpoch;
        synchronized (this) {
            if (coordinator == null) {
                coordinator = new AdapterRegistryCoordinator(appContext, this::onRegistryComplete);
            }
            registry = coordinator;
            // Example: two inits in a row get epochs 1 and 2; a completion for run 1 that arrives
            // later is dropped, and both guards wait for run 2.
            requestEpoch = ++epoch;
            // Added under the same lock that onRegistryComplete takes, so a completing run cannot
            // clear the list between this add and the replace below.
            guards.add(guard);
            this.media = media;
            // Handed on while the epoch is held, so the registry keeps the run of the latest epoch.
            registry.replace(requestEpoch, bindings);
        }
    }

    /**
     * A stale epoch returns without touching the guards, which stay queued for the current run.
     */
    private void onRegistryComplete(long requestEpoch, boolean success, int code, String message) {
        // Every init still pending gets the outcome of the run that completes.
        List<InitCallbackGuard> pending;
        synchronized (this) {
            if (requestEpoch != epoch) {
                return;
            }
            // The guards are copied and cleared under the lock, then called after it is released,
            // so app callbacks never run while this monitor is held.
            pending = new ArrayList<>(guards);
            guards.clear();
        }
        for (InitCallbackGuard current : pending) {
            if (success) {
                current.onInitSuccess();
            } else {
                current.onInitFail(code, message);
            }
        }
    }

    /**
     * Before the first init there is no coordinator; the value is only stored, and it reaches the
     * adapters through the copy the next init takes. A JSONException from put or from the copy
     * drops the update without any report.
     */
    public void putMediaGlobalSettings(String key, String value) {
        JSONObject settings;
        try {
            synchronized (publisherSettings) {
                publisherSettings.put(key, value);
            }
            settings = publisherSettingsCopy();
        } catch (JSONException e) {
            return;
        }
        AdapterRegistryCoordinator registry;
        synchronized (this) {
            registry = coordinator;
        }
        if (registry != null) {
            registry.updatePublisherSettings(settings, key, value);
        }
    }

    /** Sends the load command for the request's ad space, or the reason there is none. */
    public void prepareLoad(Context context, DirichletAdRequest request, AdType adType,
                            MediationControlBridge.Callback callback) {
        AdapterRegistryCoordinator registry;
        JSONObject settings;
        synchronized (this) {
            registry = coordinator;
            // Both fields are read in one locked step, so they come from the same init.
            settings = media;
        }
        if (registry == null || settings == null) {
            callback.onError(NOT_INITIALIZED, "SDK 未初始化", null);
            return;
        }
        JSONObject space = null;
        JSONArray spaces = settings.optJSONArray("spaces");
        // The last matching entry wins. The id is compared as a string, so a space_id stored as
        // the number 1001 or as the string "1001" both match request.spaceId 1001, provided the
        // ad_type also maps to adType.
        for (int i = 0; spaces != null && i < spaces.length(); i++) {
            JSONObject candidate = spaces.optJSONObject(i);
            if (candidate != null && String.valueOf(request.spaceId).equals(candidate.optString("space_id"))
                    && AdType.getAdTypeForValue(candidate.optInt("ad_type")) == adType) {
                space = candidate;
            }
        }
        if (space == null) {
            callback.onError(MediationControlBridge.SPACE_UNAVAILABLE,
                    "广告位 " + request.spaceId + " 没有 " + adType.getName() + " 配置", null);
            return;
        }
        // The set of ready network ids is read from the registry at call time, so the load command
        // reflects which adapters have finished initialising so far.
        MediationControlBridge.requestLoad(space, registry.readyAdapters().networkIds, callback);
    }

    /**
     * The copy is made by serialising and reparsing under the lock, so a concurrent put cannot
     * change the object partway through, and the caller gets an object no later put can change.
     */
    private JSONObject publisherSettingsCopy() throws JSONException {
        synchronized (publisherSettings) {
            return new JSONObject(publisherSettings.toString());
        }
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8; AssetManager.open throws an
     * IOException when the asset is missing.
     */
    private static JSONObject readSettings(Context context) throws IOException, JSONException {
        try (InputStream in = context.getAssets().open(SETTINGS_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
