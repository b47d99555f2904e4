/*
 * Adapter-side view of a loaded self-rendered feed ad. The mediation reads its creative fields
 * (title, images, icon, score, apk size, compliance info) to fill the public ad, binds the host's
 * views through bind with a feed binding, and forwards the host's download controls to it.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * A loaded self-rendered feed ad: its data, binding to the host's views, and download control.
 */
public interface AdapterNativeFeedSession extends AdapterAdSession {
    String getIconUrl();

    float getScore();

    List<AdapterNativeImage> getImages();

    String getTitle();

    String getDescription();

    String getApkSize();

    long getApkSizeBytes();

    int getInteractionType();

    int getImageMode();

    AdapterAppComplianceInfo getComplianceInfo();

    void bind(Activity activity, AdapterNativeFeedBinding binding);

    View getMediaView();

    void pauseDownload();

    void resumeDownload();

    void confirmDownload();

    void cancelDownload();
}
