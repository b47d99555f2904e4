/*
 * Builds an AdapterInitConfig from a network's settings entry, the publisher's privacy controller
 * and the global settings JSON. refreshPublisherSettings can later rewrite the settings string on
 * an existing config.
 */
package com.tapsdk.tapad.group.adapter;

import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdLocation;

import org.json.JSONObject;

public final class AdapterInitConfigFactory {
    private AdapterInitConfigFactory() {
    }

    /**
     * @param network  the network's entry of the media settings (app_id, app_key, app_name, ...)
     * @param settings the publisher's global settings so far
     */
    public static AdapterInitConfig create(JSONObject network, String defaultMediaName, boolean debug,
                                           DirichletAdCustomController controller, JSONObject settings) {
        AdapterInitConfig config = new AdapterInitConfig();
        // The opt methods fall back to defaults instead of throwing, so an entry with no app_id
        // gives an empty id.
        config.mediaId = network.optString("app_id", "");
        config.mediaKey = network.optString("app_key", "");
        // A missing app_name uses defaultMediaName, and a null default becomes an empty string.
        config.mediaName = network.optString("app_name", defaultMediaName == null ? "" : defaultMediaName);
        config.theme = network.optInt("title_bar_theme", 0);
        config.directDownloadNetworkType = network.optInt("direct_download_network_type", 0);
        config.allowShowNotify = network.optBoolean("allow_show_notify", true);
        config.supportMultiProcess = network.optBoolean("support_multi_process", false);
        config.personalizedAdEnabled = network.optBoolean("personalized_ad", true);
        config.canUseRecordAudio = network.optBoolean("record_audio", false);
        config.debug = debug;
        // Without a controller, every privacy switch keeps its default from AdapterInitConfig.
        if (controller != null) {
            // Both switches are needed: location allowed but wifi state forbidden gives false.
            config.canUseCoarseWifiLocation = controller.isCanUseLocation() && controller.isCanUseWifiState();
            DirichletAdLocation location = controller.getDirichletAdLocation();
            config.location = location == null ? null : new AdapterLocation(location.latitude, location.longitude);
            config.canGetInstallList = controller.alist();
            config.canUsePhoneState = controller.isCanUsePhoneState();
            config.imei = controller.getDevImei();
            config.canUseWriteExternal = controller.isCanUseWriteExternal();
            // The OAID is read only when its use is allowed; otherwise null is stored.
            config.oaid = controller.isCanUseOaid() ? controller.getDevOaid() : null;
            config.canUseAndroidId = controller.isCanUseAndroidId();
            config.canUseSensor = controller.isCanUseSensor();
        }
        refreshPublisherSettings(config, settings);
        return config;
    }

    /** The adapters read the publisher's global settings as one JSON string (getData). */
    public static void refreshPublisherSettings(AdapterInitConfig config, JSONObject settings) {
        // A null settings object leaves the previous data string in place.
        if (config != null && settings != null) {
            config.data = settings.toString();
        }
    }
}
