/*
 * Holds at most one exit dialog and one update dialog in static fields so that later calls can
 * reach them. showExitDialog first closes any exit dialog still open, and each button clears the
 * field before calling the listener. onDestroy is the same close step, for the host to call when
 * its Activity ends.
 */
package com.zenrotor.sdkjar.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.zenrotor.gamesdk.listener.OnDialogListener;

/** The exit dialog the game opens through InnerSdkManager.showExitDialog, and the update prompt of startUp. */
public class DialogUtils {
    private static AlertDialog exitDialog;
    private static ProgressDialog updateDialog;

    /** The update prompt with the server's content; its confirm stays open to show the download's progress. */
    public static void showUpdateDialog(Activity activity, String content, final Runnable confirm) {
        updateDialog = new ProgressDialog(activity);
        updateDialog.setTitle("发现新版本");
        updateDialog.setMessage(content);
        updateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateDialog.setCancelable(false);
        // Passing a null listener and setting the click handler after show keeps the dialog open
        // on confirm, because the default handler would dismiss it. getButton only returns the
        // button once show has run.
        updateDialog.setButton(DialogInterface.BUTTON_POSITIVE, "立即更新", (DialogInterface.OnClickListener) null);
        updateDialog.show();
        updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> confirm.run());
    }

    public static void setUpdateProgress(int progress) {
        // Ignored before the first update dialog; values use the dialog's default 0 to 100 scale.
        if (updateDialog != null) updateDialog.setProgress(progress);
    }

    public static void showExitDialog(Activity activity, String title, final OnDialogListener listener) {
        // Replacing an open exit dialog dismisses it first, so two exit dialogs never stack.
        onDestroy();
        exitDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("确定要退出游戏吗？")
                .setCancelable(false)
                .setPositiveButton("退出游戏", (d, w) -> {
                    // Cleared before the listener runs, so a listener that opens a new exit dialog
                    // keeps its reference.
                    exitDialog = null;
                    listener.onConfirm();
                })
                .setNegativeButton("取消", (d, w) -> {
                    exitDialog = null;
                    listener.onCancel();
                })
                .show();
    }

    public static void onDestroy() {
        // Dismisses only a dialog still on screen, then forgets it either way.
        if (exitDialog != null && exitDialog.isShowing()) exitDialog.dismiss();
        exitDialog = null;
    }
}
