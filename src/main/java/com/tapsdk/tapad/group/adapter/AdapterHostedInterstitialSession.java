/*
 * An interstitial session that adds a show call taking the activity to present on.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

/** An interstitial the network presents itself; its events go to the event sink. */
public interface AdapterHostedInterstitialSession extends AdapterInterstitialSession {
    void show(Activity activity);
}
