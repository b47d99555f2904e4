/*
 * Keeps at most one blocking, non-cancelable ProgressDialog for the whole app. Showing a new one
 * first dismisses the previous one, and dismissing is always allowed, even when nothing is shown.
 */
package com.zenrotor.sdkjar.util;

import android.app.Activity;
import android.app.ProgressDialog;

/** The one waiting dialog the SDK shows while a request runs. */
public class YLDialogManager {
    private static final YLDialogManager INSTANCE = new YLDialogManager();
    private ProgressDialog dialog;

    public static YLDialogManager getInstance() {
        return INSTANCE;
    }

    public void showDialog(Activity activity, String msg) {
        // Dismissing first means a second show never leaves the earlier dialog on screen without a
        // reference to close it.
        dismissDialog();
        if (activity == null || activity.isFinishing()) return;
        dialog = new ProgressDialog(activity);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismissDialog() {
        // The field is cleared before dismiss, so even if dismiss throws (for example when the
        // window is already gone) no stale dialog is kept.
        final ProgressDialog d = dialog;
        dialog = null;
        if (d == null) return;
        try {
            d.dismiss();
        } catch (RuntimeException ignored) {
        }
    }
}
