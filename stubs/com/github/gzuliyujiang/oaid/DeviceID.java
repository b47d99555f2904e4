// Stand-in for the open-source OAID reader (com.github.gzuliyujiang.oaid.DeviceID): the device's
// OAID is derived from its Settings.Secure ANDROID_ID; the answer is posted to the main thread.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceID {

    public static void getOAID(Context context, IGetter getter) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(androidId)) {
                getter.onOAIDGetError(new IllegalStateException("OAID not supported on this device"));
            } else {
                // The real library asks the phone maker's OAID service, whereas here a UUID is
                // hashed from ANDROID_ID.
                getter.onOAIDGetComplete(UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes(StandardCharsets.UTF_8)).toString());
            }
        });
    }
}
