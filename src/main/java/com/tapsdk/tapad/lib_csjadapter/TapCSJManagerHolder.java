/*
 * Initializes and starts TTAdSdk from an AdapterInitConfig, and records in initSuccess whether
 * start succeeded; both feed loaders check that flag before loading. initialize first refuses to
 * run when the SDK already holds a different app id. It then maps the config's network bitmask to
 * an int array and builds a TTAdConfig whose custom controller answers privacy and device-data
 * questions from the config. Finally it calls TTAdSdk.init followed by TTAdSdk.start. The static
 * methods report the running and pinned SDK versions, a page-size platform check, and fixed rule
 * and capability values.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.LocationProvider;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.group.adapter.AdapterLocation;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TapCSJManagerHolder implements AdapterInitializer {

    private final static int MIN_SUPPORTED_SDK_INT = 24;

    /**
     * Returned as is by dirichletPinnedPartnerVersion, while dirichletActualPartnerVersion asks
     * the running SDK instead.
     */
    private final static String SUPPORTED_CSJ_VERSION = "7.8.1.5";

    // init状态
    static AtomicBoolean initSuccess = new AtomicBoolean(false);


    /**
     * The adapter callback fires from TTAdSdk.start's callback, not from this call returning, so
     * initSuccess stays false while start is pending and after a failure.
     */
    @Override
    public void initialize(Context ctx, AdapterInitConfig config, final AdapterInitCallback callback) {
        // Utils.getAppId looks for a TTAdConfig already held in a static field of TTAdSdk and
        // returns an empty string when none is found, which lets initialization proceed.
        String existingAppId = Utils.getAppId();
        // Only a non-empty existing id that differs from the configured media id aborts; a
        // matching id lets init run again. The failure uses code -1 and includes the old id in the
        // message.
        if (!TextUtils.isEmpty(existingAppId) && !config.getMediaId().equals(existingAppId)) {
            Log.e("DirichletAD", "有历史非Dirichlet聚合穿山甲appId，请迁移");
            callback.onFailure(-1, "有历史非Dirichlet聚合穿山甲appId，请迁移" + ", 历史old app_id:" + existingAppId);
            return;
        }
        // 将配置的网络类型位掩码映射为穿山甲的网络状态值
        List<Integer> directDownloadList = new ArrayList<>();
        // Each set bit adds one SDK network value, checked in order from 0x01 to 0x20; for
        // example, a mask of 0x05 yields [1, 2] and 0x3F yields [1, 4, 2, 3, 5, 6].
        if ((config.getDirectDownloadNetworkType() & 0x01) != 0) {
            directDownloadList.add(1);
        }
        if ((config.getDirectDownloadNetworkType() & 0x02) != 0) {
            directDownloadList.add(4);
        }
        if ((config.getDirectDownloadNetworkType() & 0x04) != 0) {
            directDownloadList.add(2);
        }
        if ((config.getDirectDownloadNetworkType() & 0x08) != 0) {
            directDownloadList.add(3);
        }
        if ((config.getDirectDownloadNetworkType() & 0x10) != 0) {
            directDownloadList.add(5);
        }
        if ((config.getDirectDownloadNetworkType() & 0x20) != 0) {
            directDownloadList.add(6);
        }
        // 转换成数组
        int[] directDownloadArray = new int[directDownloadList.isEmpty() ? 1 : directDownloadList.size()];
        for (int i = 0; i < directDownloadList.size(); i++) {
            directDownloadArray[i] = directDownloadList.get(i);
        }
        // With no bits set, the single slot is filled with 4, the same value that bit 0x02 adds.
        if (directDownloadList.isEmpty()){
            directDownloadArray[0] = 4;
        }
        // 构建初始化
        TTAdSdk.init(ctx,
                new TTAdConfig.Builder()
                        .appId(config.getMediaId())    //应用id
                        .appName(config.getMediaName()) //应用名称
                        .titleBarTheme(config.getTheme())//设置落地页主题
                        .allowShowNotify(config.isAllowShowNotify()) //是否允许sdk展示通知栏提示
                        .debug(config.isDebug())
                        .data(config.getData())
                        .directDownloadNetworkType(directDownloadArray) //允许直接下载的网络状态集合
                        .supportMultiProcess(config.isSupportMultiProcess())//是否支持多进程
                        .customController(new TTCustomController() {
                            // The one flag isCanUseCoarseWifiLocation gates location use, the
                            // location provider, Wi-Fi state and the MAC address together.
                            @Override
                            public boolean isCanUseLocation() {
                                // 是否能使用定位功能
                                return config.isCanUseCoarseWifiLocation();
                            }

                            @Override
                            public LocationProvider getTTLocation() {
                                // A provider is returned only when location is allowed and the
                                // config holds a location; otherwise the SDK receives null.
                                if (!config.isCanUseCoarseWifiLocation()) {
                                    return null;
                                }
                                AdapterLocation adapterLocation = config.getLocation();
                                if (adapterLocation == null) {
                                    return null;
                                }
                                // The provider calls the captured AdapterLocation's getters on
                                // each query, so it reports whatever that object returns at that
                                // time.
                                return new LocationProvider() {
                                    @Override
                                    public double getLatitude() {
                                        return adapterLocation.getLatitude();
                                    }

                                    @Override
                                    public double getLongitude() {
                                        return adapterLocation.getLongitude();
                                    }
                                };
                            }

                            @Override
                            public boolean alist() {
                                return config.isCanGetInstallList();
                            }

                            @Override
                            public boolean isCanUsePhoneState() {
                                return config.isCanUsePhoneState();
                            }

                            @Override
                            public String getDevImei() {
                                return config.getImei();
                            }

                            @Override
                            public boolean isCanUseWifiState() {
                                // 是否能使用Wifi
                                return config.isCanUseCoarseWifiLocation();
                            }

                            @Override
                            public String getMacAddress() {
                                // When allowed, the MAC address comes from TTCustomController's
                                // default implementation; otherwise an empty string is returned.
                                return config.isCanUseCoarseWifiLocation() ? super.getMacAddress() : "";
                            }

                            @Override
                            public boolean isCanUseWriteExternal() {
                                return config.isCanUseWriteExternal();
                            }

                            @Override
                            public String getDevOaid() {
                                return config.getOaid();
                            }

                            @Override
                            public String getAndroidId() {
                                return "";
                            }

                            @Override
                            public boolean isCanUseAndroidId() {
                                return config.isCanUseAndroidId();
                            }

                            @Override
                            public IMediationPrivacyConfig getMediationPrivacyConfig() {
                                // The personalization setting drives two answers in opposite
                                // directions: when it is enabled, personal ads are not limited and
                                // programmatic recommendation is on, and when it is disabled the
                                // reverse holds.
                                return new MediationPrivacyConfig() {

                                    @Override
                                    public List<String> getCustomDevImeis() {
                                        String imei = config.getImei();
                                        // A null or empty IMEI yields an empty list rather than a
                                        // list holding an empty entry.
                                        return TextUtils.isEmpty(imei) ? Collections.emptyList() : Collections.singletonList(imei);
                                    }

                                    @Override
                                    public List<String> getCustomAppList() {
                                        return Collections.emptyList();
                                    }

                                    @Override
                                    public boolean isLimitPersonalAds() {
                                        // 是否限制个性化广告
                                        return !config.isPersonalizedAdEnabled();
                                    }

                                    @Override
                                    public boolean isProgrammaticRecommend() {
                                        // 是否程序化广告推荐
                                        return config.isPersonalizedAdEnabled();
                                    }
                                };
                            }

                            @Override
                            public boolean isCanUsePermissionRecordAudio() {
                                return config.isCanUseRecordAudio();
                            }

                            @Override
                            public Map<String, Object> userPrivacyConfig() {
                                // A new map is built on each call; the mcod entry is fixed at "0",
                                // and motion_info is "1" or "0" from isCanUseSensor.
                                HashMap<String, Object> privacyConfig = new HashMap<>();
                                privacyConfig.put("mcod", "0");
                                privacyConfig.put("motion_info", config.isCanUseSensor() ? "1" : "0");
                                return privacyConfig;
                            }
                        })
                        .build());

        //  启动sdk
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                initSuccess.set(true);
                callback.onSuccess();
            }

            @Override
            public void fail(int code, String msg) {
                initSuccess.set(false);
                callback.onFailure(code, msg);
            }
        });
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String key, String value) {
        // Only the data field is sent to the running SDK, and key and value are not read, so each
        // call pushes the config's whole current data.
        TTAdSdk.updateAdConfig(
                new TTAdConfig.Builder()
                        .data(config.getData())
                        .build());
    }

    public static String dirichletActualPartnerVersion() {
        // Asks the running SDK's ad manager for its version, which can differ from the pinned
        // constant.
        return TTAdSdk.getAdManager().getSDKVersion();
    }

    /**
     * Queries the kernel page size through Os.sysconf; only a page size of exactly 16384 bytes is
     * reported as unsupported.
     */
    public static boolean dirichletPlatformSupported() {
        // 不支持16KB页大小的设备
        return Os.sysconf(OsConstants._SC_PAGE_SIZE) != 16384L;
    }

    public static String dirichletPinnedPartnerVersion() {
        return SUPPORTED_CSJ_VERSION;
    }

    public static int dirichletPartnerVersionRule() {
        return 1;
    }

    public static int dirichletAdapterVersionRule() {
        return 1;
    }

    public static int dirichletCapabilityMask() {
        // The six low bits combined, giving 63.
        return 1 | 2 | 4 | 8 | 16 | 32;
    }
}
