/*
 * A loaded banner ad that supplies its own view.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.View;

public interface AdapterBannerSession extends AdapterAdSession {
    /** The banner's view; it reports show once attached to a window. */
    View getBannerView();
}
