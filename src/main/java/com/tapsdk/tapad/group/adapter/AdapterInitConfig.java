/*
 * A read-only view for adapters of the values AdapterInitConfigFactory writes into its
 * package-private fields. Adapters outside the package can only read those values through the
 * getters. The defaults below stand whenever the factory has no controller or the network entry
 * lacks a key.
 */
package com.tapsdk.tapad.group.adapter;

/**
 * One network's init settings: its own app id and name from the media settings, the privacy
 * switches from the publisher's DirichletAdCustomController, and the publisher's global settings
 * (data). Built by AdapterInitConfigFactory.
 */
public final class AdapterInitConfig {
    String mediaId = "";
    String mediaKey = "";
    String mediaName = "";
    /**
     * Empty until the factory copies the publisher's settings in.
     */
    String data = "";
    /**
     * theme and directDownloadNetworkType are plain ints taken from the network entry, and both
     * default to 0.
     */
    int theme;
    int directDownloadNetworkType;
    boolean allowShowNotify = true;
    boolean debug;
    boolean supportMultiProcess;
    /**
     * Privacy switches default to allowed, except canUseRecordAudio, which stays off unless the
     * network entry turns it on.
     */
    boolean personalizedAdEnabled = true;
    boolean canUseCoarseWifiLocation = true;
    boolean canGetInstallList = true;
    boolean canUsePhoneState = true;
    boolean canUseWriteExternal = true;
    boolean canUseAndroidId = true;
    boolean canUseRecordAudio;
    boolean canUseSensor = true;
    /**
     * location, imei and oaid stay null without a controller, and oaid also stays null when the
     * controller forbids its use.
     */
    AdapterLocation location;
    String imei;
    String oaid;

    AdapterInitConfig() {
    }

    /** The network's own app id. */
    public String getMediaId() {
        return mediaId;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public String getMediaName() {
        return mediaName;
    }

    /** The publisher's global settings as a JSON object string. */
    public String getData() {
        return data;
    }

    public int getTheme() {
        return theme;
    }

    public int getDirectDownloadNetworkType() {
        return directDownloadNetworkType;
    }

    public boolean isAllowShowNotify() {
        return allowShowNotify;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isSupportMultiProcess() {
        return supportMultiProcess;
    }

    public boolean isPersonalizedAdEnabled() {
        return personalizedAdEnabled;
    }

    public boolean isCanUseCoarseWifiLocation() {
        return canUseCoarseWifiLocation;
    }

    public AdapterLocation getLocation() {
        return location;
    }

    public boolean isCanGetInstallList() {
        return canGetInstallList;
    }

    public boolean isCanUsePhoneState() {
        return canUsePhoneState;
    }

    public String getImei() {
        return imei;
    }

    public boolean isCanUseWriteExternal() {
        return canUseWriteExternal;
    }

    public String getOaid() {
        return oaid;
    }

    public boolean isCanUseAndroidId() {
        return canUseAndroidId;
    }

    public boolean isCanUseRecordAudio() {
        return canUseRecordAudio;
    }

    public boolean isCanUseSensor() {
        return canUseSensor;
    }
}
