/*
 * Wraps Resources.getIdentifier with the app's own package name; RUtils routes every typed lookup
 * by name through it.
 */
package com.zenrotor.sdkmaster.utils;

import android.content.Context;

/** A resource id by type and name, from the app's own package (0 when there is none). */
public class MResource {
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
