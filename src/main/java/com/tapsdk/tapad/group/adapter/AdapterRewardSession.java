/*
 * A loaded reward video that the mediation shows over an Activity.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

public interface AdapterRewardSession extends AdapterAdSession {
    /** Plays the video over the Activity; show, reward, click and close go to the event sink. */
    void show(Activity activity);
}
