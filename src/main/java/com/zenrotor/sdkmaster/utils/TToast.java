/*
 * Toasts use the application context, and a call made off the main thread is posted to the main
 * looper, since a Toast cannot be shown from a thread without a looper.
 */
package com.zenrotor.sdkmaster.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short toast from any thread. */
public class TToast {
    public static void show(final Context context, final String msg) {
        final Context app = context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
        else new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, msg, Toast.LENGTH_SHORT).show());
    }
}
