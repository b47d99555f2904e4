/*
 * Extends the base session with the provider's view and the call that renders it.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.View;

/**
 * A loaded template feed ad: the provider renders its own view.
 */
public interface AdapterExpressFeedSession extends AdapterAdSession {
    View getExpressAdView();

    void render();
}
