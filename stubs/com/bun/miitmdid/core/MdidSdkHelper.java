// Stand-in for the device-id SDK (com.bun.miitmdid.core.MdidSdkHelper): the OAID is derived
// from the device's Settings.Secure ANDROID_ID and answered through the listener on the main
// thread. Returns 0 when the answer will follow, 1008612 when the device gives no id.
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) return 1008612;
        // A name-based UUID of ANDROID_ID here; the MSA SDK reads the OAID from the phone maker's
        // service.
        String oaid = isGetOAID ? UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes(StandardCharsets.UTF_8)).toString() : "";
        new Handler(Looper.getMainLooper()).post(() -> listener.OnSupport(true, () -> oaid));
        return 0;
    }
}
