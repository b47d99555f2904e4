/*
 * Thin typed front over MResource: each method fixes the type string, so layout(ctx, "main") looks
 * up "main" as type "layout" and callers pass only the name.
 */
package com.zenrotor.sdkmaster.utils;

import android.content.Context;

/** Looks up the app's resources by name (0 when there is none). */
public class RUtils {
    public static int layout(Context context, String name) {
        return MResource.getIdByName(context, "layout", name);
    }

    public static int id(Context context, String name) {
        return MResource.getIdByName(context, "id", name);
    }

    public static int drawable(Context context, String name) {
        return MResource.getIdByName(context, "drawable", name);
    }
}
