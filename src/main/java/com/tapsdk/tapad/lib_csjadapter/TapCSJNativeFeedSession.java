/*
 * Wraps a CSJ self-rendered feed ad. The getters turn its data into the core's types, with empty
 * or zero defaults once the ad is gone. bind registers the views and the download, confirm, video
 * and click listeners that feed the event sink. Download state lives in downloading and paused:
 * the listener sets them, and pauseDownload and resumeDownload read them, both calling the same
 * status controller. A confirm callback from the SDK is parked in pendingConfirm until the host
 * calls confirmDownload or cancelDownload, and destroy cancels any that is still parked.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTComplianceInfo;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Adapts a CSJ TTFeedAd to AdapterNativeFeedSession: data getters, view binding, and the show,
 * click, video and download events, sent to the event sink. Download events carry the apk size
 * as id and total, the app name and the file name, as the GDT session does.
 */
public final class TapCSJNativeFeedSession extends TapCSJBiddingSession<TTFeedAd> implements AdapterNativeFeedSession {

    /**
     * The SDK's confirm callback, waiting for the host's answer; volatile, so a value stored on
     * one thread is seen by a host call on another.
     */
    private volatile TTFeedAd.DownloadConfirmCallBack pendingConfirm;
    /**
     * True from the first active report until a pause, failure, finish or idle report; it gates
     * pauseDownload and limits onDownloadStart to once per run.
     */
    private volatile boolean downloading;
    /**
     * True only after a pause report, until the next active or idle report; it gates
     * resumeDownload.
     */
    private volatile boolean paused;

    public TapCSJNativeFeedSession(TTFeedAd ad) {
        super(ad);
    }

    @Override
    public Map<String, Object> getMetadata() {
        return ad == null ? Collections.emptyMap() : AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    public String getIconUrl() {
        TTImage icon = ad == null ? null : ad.getIcon();
        // A missing icon gives an empty string rather than null.
        return icon == null ? "" : icon.getImageUrl();
    }

    @Override
    public float getScore() {
        return ad == null ? 0f : ad.getAppScore();
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        List<TTImage> images = ad == null ? null : ad.getImageList();
        if (images == null) {
            return Collections.emptyList();
        }
        List<AdapterNativeImage> result = new ArrayList<>(images.size());
        for (TTImage image : images) {
            // Null entries are dropped, so the result can be shorter than the provider's list.
            if (image != null) {
                result.add(new AdapterNativeImage(image.getImageUrl(), image.getWidth(), image.getHeight()));
            }
        }
        return result;
    }

    @Override
    public String getTitle() {
        return ad == null ? "" : ad.getTitle();
    }

    @Override
    public String getDescription() {
        return ad == null ? "" : ad.getDescription();
    }

    @Override
    public String getApkSize() {
        // The byte count as a decimal string, for example 10485760 bytes gives "10485760"; after
        // destroy it is "0".
        return getApkSizeBytes() + "";
    }

    @Override
    public long getApkSizeBytes() {
        return ad == null ? 0 : ad.getAppSize();
    }

    @Override
    public int getInteractionType() {
        // Maps to the core's codes: 1 for a download ad, and 0 for every other type, including a
        // destroyed ad.
        return (ad != null && ad.getInteractionType() == TTFeedAd.INTERACTION_TYPE_DOWNLOAD) ? 1 : 0;
    }

    @Override
    public int getImageMode() {
        // 2 for a video ad, and 1 for every other image mode, also when the ad is gone.
        return (ad != null && ad.getImageMode() == TTFeedAd.IMAGE_MODE_VIDEO) ? 2 : 1;
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        TTComplianceInfo info = ad == null ? null : ad.getComplianceInfo();
        if (info == null) {
            return AdapterAppComplianceInfo.EMPTY;
        }
        // The seventh field is always empty here.
        return new AdapterAppComplianceInfo(info.getAppName(), info.getAppVersion(), info.getDeveloperName(),
                info.getPrivacyUrl(), info.getFunctionDescUrl(), info.getPermissionUrl(), "");
    }

    @Override
    public void bind(Activity activity, AdapterNativeFeedBinding binding) {
        // Reads the field once, so every step below uses the same instance even if destroy clears
        // the field meanwhile.
        TTFeedAd boundAd = ad;
        if (boundAd == null) {
            // Binding a destroyed session throws rather than silently registering nothing.
            throw new IllegalStateException("csj feed ad is null");
        }
        View container = binding.getContainer();
        if (boundAd.getInteractionType() == TTFeedAd.INTERACTION_TYPE_DOWNLOAD) {
            // Captured once at bind; every download event reports this size as its id, so one
            // download keeps the same id across pauses.
            long apkSize = boundAd.getAppSize();
            boundAd.setDownloadListener(new TTAppDownloadListener() {
                @Override
                public void onIdle() {
                    // Idle clears both flags, so neither pauseDownload nor resumeDownload calls
                    // the controller.
                    downloading = false;
                    paused = false;
                }

                @Override
                public void onDownloadActive(long total, long cur, String fileName, String appName) {
                    if (released.get()) {
                        return;
                    }
                    paused = false;
                    // Only the first active report after idle, pause or failure sends
                    // onDownloadStart. Example: active, active, pause, active gives start,
                    // progress, progress, pause, start, progress.
                    if (!downloading) {
                        downloading = true;
                        eventSink.onDownloadStart(apkSize, appName, fileName);
                    }
                    eventSink.onDownloadProgress(apkSize, total, cur, appName, fileName);
                }

                @Override
                public void onDownloadPaused(long total, long cur, String fileName, String appName) {
                    if (released.get()) {
                        return;
                    }
                    downloading = false;
                    paused = true;
                    eventSink.onDownloadPause(apkSize, total, cur, appName, fileName);
                }

                @Override
                public void onDownloadFailed(long total, long cur, String fileName, String appName) {
                    if (released.get()) {
                        return;
                    }
                    downloading = false;
                    // The callback carries no error, so -1 and an empty message are sent.
                    eventSink.onDownloadFailure(apkSize, total, cur, appName, fileName, -1, "");
                }

                @Override
                public void onDownloadFinished(long total, String fileName, String appName) {
                    if (released.get()) {
                        return;
                    }
                    downloading = false;
                    eventSink.onDownloadComplete(apkSize, total, appName, fileName);
                }

                @Override
                public void onInstalled(String fileName, String appName) {
                    if (!released.get()) {
                        eventSink.onInstalled(apkSize, appName, fileName);
                    }
                }
            });
            // Self double window: the host asks the user and answers through confirm/cancel.
            // No double window: confirmed at once. Otherwise the SDK shows its own prompt.
            if (binding.isSelfDoubleWindow()) {
                // If the session is already released, the SDK's request is cancelled at once
                // instead of going to the host.
                boundAd.setDownloadConfirmListener((act, callBack) -> {
                    if (released.get()) {
                        callBack.onCancel();
                        return;
                    }
                    // Parked until the host answers through confirmDownload or cancelDownload.
                    pendingConfirm = callBack;
                    eventSink.onDownloadWindowConfirm();
                });
            } else if (!binding.isDoubleWindow()) {
                boundAd.setDownloadConfirmListener((act, callBack) -> callBack.onConfirm());
            }
        }
        boundAd.setVideoAdListener(new TTFeedAd.VideoAdListener() {
            @Override
            public void onVideoLoad(TTFeedAd a) {
                if (!released.get()) {
                    eventSink.onVideoPrepared();
                }
            }

            @Override
            public void onVideoError(int errorCode, int extraCode) {
                if (!released.get()) {
                    // The extra code is sent as the message text; for example, extra code 3
                    // becomes "3".
                    eventSink.onVideoFailure(errorCode, String.valueOf(extraCode));
                }
            }

            @Override
            public void onVideoAdStartPlay(TTFeedAd a) {
                if (!released.get()) {
                    eventSink.onVideoStart();
                }
            }

            @Override
            public void onVideoAdPaused(TTFeedAd a) {
                if (!released.get()) {
                    eventSink.onVideoPause();
                }
            }

            @Override
            public void onVideoAdContinuePlay(TTFeedAd a) {
                if (!released.get()) {
                    eventSink.onVideoResume();
                }
            }

            @Override
            public void onVideoAdComplete(TTFeedAd a) {
                if (!released.get()) {
                    // No play position is reported, so 0 is passed.
                    eventSink.onVideoComplete(0L);
                }
            }
        });
        // Click views report onClick and creative views report onCreativeClick; show is reported
        // against the container captured above, not against a view from the SDK.
        boundAd.registerViewForInteraction(binding.getContainer(), binding.getClickViews(), binding.getCreativeViews(),
                new TTFeedAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, TTFeedAd a) {
                        if (!released.get()) {
                            eventSink.onClick(view);
                        }
                    }

                    @Override
                    public void onAdCreativeClick(View view, TTFeedAd a) {
                        if (!released.get()) {
                            eventSink.onCreativeClick(view);
                        }
                    }

                    @Override
                    public void onAdShow(TTFeedAd a) {
                        if (!released.get()) {
                            eventSink.onShow(container);
                        }
                    }
                });
    }

    @Override
    public View getMediaView() {
        return ad == null ? null : ad.getAdView();
    }

    @Override
    public void pauseDownload() {
        if (ad != null && downloading) {
            // Pause and resume both call the same changeDownloadStatus, so each one is gated on
            // the state it is meant to leave.
            ad.getDownloadStatusController().changeDownloadStatus();
        }
    }

    @Override
    public void resumeDownload() {
        if (ad != null && paused) {
            ad.getDownloadStatusController().changeDownloadStatus();
        }
    }

    @Override
    public void confirmDownload() {
        // Swapped to null before the call, so a second confirm or cancel finds nothing and does
        // nothing.
        TTFeedAd.DownloadConfirmCallBack callBack = pendingConfirm;
        pendingConfirm = null;
        if (callBack != null) {
            callBack.onConfirm();
        }
    }

    @Override
    public void cancelDownload() {
        TTFeedAd.DownloadConfirmCallBack callBack = pendingConfirm;
        pendingConfirm = null;
        if (callBack != null) {
            callBack.onCancel();
        }
    }

    @Override
    void onRelease() {
        // A parked confirm is cancelled on destroy, so it is answered before the ad is destroyed.
        cancelDownload();
    }

    @Override
    void destroyAd(TTFeedAd ad) {
        ad.destroy();
    }
}
