/*
 * Callbacks a provider session fires into the core as its ad is shown, clicked, rendered, played
 * and downloaded. A session receives its sink through AdapterAdSession.setEventSink.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.View;

/**
 * Where a provider session reports what happens to its ad. Every event defaults to nothing, so a
 * sink overrides only what it listens to.
 */
public interface AdapterAdEventSink {
    /**
     * A sink that ignores every event, usable where a session needs a sink but nothing listens.
     */
    AdapterAdEventSink NONE = new AdapterAdEventSink() {
    };

    default void onViewAcquired(View view) {
    }

    default void onShow(View view) {
    }

    default void onClick(View view) {
    }

    default void onCreativeClick(View view) {
    }

    default void onClose() {
    }

    default void onRenderSuccess(View view, float width, float height) {
    }

    default void onRenderFailure(View view, int code, String message) {
    }

    default void onTimeOver() {
    }

    default void onSkip() {
    }

    default void onVideoStart() {
    }

    default void onVideoPause() {
    }

    default void onVideoResume() {
    }

    /**
     * Carries the played video's duration in milliseconds.
     */
    default void onVideoComplete(long durationMs) {
    }

    default void onVideoPrepared() {
    }

    default void onVideoFailure(int code, String message) {
    }

    /**
     * Every download event carries an id that ties start, progress, pause, completion, install and
     * failure to one download. total and current are sizes as the provider reports them.
     */
    default void onDownloadStart(long id, String fileName, String appName) {
    }

    default void onDownloadProgress(long id, long total, long current, String fileName, String appName) {
    }

    default void onDownloadPause(long id, long total, long current, String fileName, String appName) {
    }

    default void onDownloadComplete(long id, long total, String fileName, String appName) {
    }

    default void onInstalled(long id, String fileName, String appName) {
    }

    default void onDownloadFailure(long id, long total, long current, String fileName, String appName, int code,
                                   String message) {
    }

    default void onDownloadWindowConfirm() {
    }

    /** A reward ad's verdict from the network, with the reward it grants. */
    default void onRewardVerify(boolean reward, int amount, String rewardName, int code, String message) {
    }
}
