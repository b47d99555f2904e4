/*
 * A version check and a filtered runtime permission request, built on the AndroidX compat helpers.
 */
package com.zenrotor.gamesdk.kuaifu;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    public static boolean isOverMarshmallow() {
        // True on API 23 and later, where dangerous permissions are granted at run time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Asks for those of the permissions that are not granted yet. */
    public static void requestPermissions(Activity activity, int requestCode, List<String> permissions) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            // Granted permissions are dropped; a name repeated in the input is kept each time it
            // appears.
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        // With nothing missing, no prompt shows and no result arrives for requestCode.
        if (!missing.isEmpty()) ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }
}
