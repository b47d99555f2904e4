package com.zenrotor.sdkjar.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.zenrotor.gamesdk.listener.OnDialogListener;

/** The exit dialog the game opens through InnerSdkManager.showExitDialog. */
public class DialogUtils {
    private static AlertDialog exitDialog;

    public static void showExitDialog(Activity activity, String title, final OnDialogListener listener) {
        onDestroy();
        exitDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("确定要退出游戏吗？")
                .setCancelable(false)
                .setPositiveButton("退出游戏", (d, w) -> {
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
        if (exitDialog != null && exitDialog.isShowing()) exitDialog.dismiss();
        exitDialog = null;
    }
}
