/*
 * Starts the TapAd core for the mediation and offers a helper that asks an Activity for the
 * runtime permissions the app declares. initialize parses the media id first and reports failure
 * without touching the SDK when it is not a number. Otherwise it calls TapAdSdk.init with the
 * settings' name, key and debug flag and reports success. requestPermissionIfNecessary does not
 * depend on initialize and can run before or after it.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.UnpinnedAdapterHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The TapADN adapter: starts the TapAd core with its own media id and key from the settings.
 * TapADN ships with the core, so it pins no partner version.
 */
public class TapTapADNManagerHolder extends UnpinnedAdapterHolder {
    /**
     * Only those of these that the app's manifest also requests are ever asked for; the rest are
     * skipped.
     */
    private static final String[] RUNTIME_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {
        long mediaId;
        try {
            // The settings carry the id as text, so "12345" becomes 12345L; text such as "abc", an
            // empty value or null lands in the catch.
            mediaId = Long.parseLong(config.getMediaId());
        } catch (NumberFormatException e) {
            callback.onFailure(-1, "TapADN media id 不合法: " + config.getMediaId());
            return;
        }
        // onSuccess follows init directly, with no wait on any later readiness signal from the
        // core; the empty anonymous controller keeps every TapAdCustomController default.
        TapAdSdk.init(context, new TapAdConfig.Builder()
                .withMediaId(mediaId)
                .withMediaName(config.getMediaName())
                .withMediaKey(config.getMediaKey())
                .enableDebug(config.isDebug())
                .withCustomController(new TapAdCustomController() {
                })
                .build());
        callback.onSuccess();
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String key, String value) {
        // The TapAd core takes no global settings after init.
    }

    /**
     * 动态申请 Manifest 里声明、尚未授予的广告所需运行时权限；context 须是 Activity
     */
    public static void requestPermissionIfNecessary(Context context) {
        // A non-Activity context cannot show the system prompt, and before API 23 (M) such
        // permissions are granted at install, so both cases return quietly.
        if (!(context instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> declared;
        try {
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            // requestedPermissions is null when the manifest declares none; the empty list that
            // replaces it means no permission qualifies.
            declared = requested == null ? new ArrayList<>() : Arrays.asList(requested);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : RUNTIME_PERMISSIONS) {
            // A permission must be both declared and not granted. For example, with fine location
            // declared and granted and phone state declared but denied, only phone state is
            // requested.
            if (declared.contains(permission)
                    && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // No prompt appears when nothing is missing; the answer arrives in the Activity's own
        // onRequestPermissionsResult with request code 0, and nothing here handles it.
        if (!missing.isEmpty()) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), 0);
        }
    }
}
