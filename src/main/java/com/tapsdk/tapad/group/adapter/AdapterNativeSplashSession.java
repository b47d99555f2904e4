/*
 * Splash session whose view the mediation builds from the network's creative data. It is bound to
 * the laid-out splash views through a splash binding, can take replacement view lists later, and
 * reports whether its video can be muted.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.List;

/** A splash the mediation renders itself from the network's creative data. */
public interface AdapterNativeSplashSession extends AdapterSplashSession {
    void bind(Activity activity, AdapterNativeSplashBinding binding);

    boolean updateSplashInteractionViews(List<View> clickViews, List<View> creativeViews,
                                         List<View> directDownloadViews);

    /** The video view for video creatives, else null. */
    View getMediaView(Context context);

    List<String> getDecisionTags();

    List<AdapterNativeImage> getImages();

    int getImageMode();

    int getInteractionType();

    boolean supportsVideoMuteControl();

    void setVideoMuted(boolean muted);
}
