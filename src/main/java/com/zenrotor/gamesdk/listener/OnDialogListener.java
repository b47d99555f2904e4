/*
 * DialogUtils calls one of these once per dialog, after clearing its reference.
 */
package com.zenrotor.gamesdk.listener;

/** The game's answer to the exit dialog: confirm exits, cancel stays in the game. */
public interface OnDialogListener {
    void onConfirm();

    void onCancel();
}
