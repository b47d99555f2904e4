/*
 * A plain Dialog subclass with no behavior of its own; its constructor only passes the Context on
 * to Dialog.
 */
package com.zenrotor.sdkmaster.utils;

import android.app.Dialog;
import android.content.Context;

/** The dialog that shows a one-key login result; it is closed when the auth page answers. */
public class ResultDialog extends Dialog {
    public ResultDialog(Context context) {
        super(context);
    }
}
