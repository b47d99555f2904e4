/*
 * Callbacks a host implements to follow an app download from a native feed ad, from start through
 * progress to install.
 */
package com.tapsdk.tapad.group.ads;

/**
 * App download progress of a native feed ad, on the main thread.
 */
public interface DirichletAppDownloadListener {
    void onDownloadStart();

    void onUpdateDownloadProgress(int progress);

    void onDownloadPause();

    void onDownloadComplete();

    void onDownloadError();

    void onInstalled();
}
