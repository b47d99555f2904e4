/*
 * Interstitial session whose fullscreen surface the mediation builds. The session supplies the
 * activity root, is bound to the laid-out views through a fullscreen binding, and may later accept
 * replacement view lists and mute commands; each update method reports its outcome as a boolean.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/** An interstitial whose surface the core lays out; the network binds its tracking to the views. */
public interface AdapterNativeInterstitialSession extends AdapterInterstitialSession {
    FrameLayout createActivityRoot(Activity activity);

    void bind(Activity activity, AdapterNativeFullscreenBinding binding);

    boolean updateFullscreenCreativeViews(List<View> creativeViews);

    boolean updateFullscreenInteractionViews(List<View> clickViews, List<View> creativeViews,
                                             List<View> directDownloadViews);

    boolean supportsVideoMuteControl();

    void setVideoMuted(boolean muted);
}
