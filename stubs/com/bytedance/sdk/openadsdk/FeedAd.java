// Part of the CSJ ad SDK stand-in: a feed ad built from the AdSlot. Its code id decides the kind:
// "video" gives a video ad, "group" three images; "app" (or an even index) a download ad. Clicks
// on the bound views and the container's attach fire the listener on the main thread; a creative
// click on a download ad asks the confirm listener (if any), then downloads in two steps and installs.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Unlike the real SDK, nothing here touches the network: every ad is made up locally from its code
 * id and index.
 */
public class FeedAd implements TTFeedAd {
    static final int IDLE = 0, ACTIVE = 1, PAUSED = 2, FINISHED = 3;
    final Context context;
    final String codeId, base;
    final int index, width, height;
    final boolean app, video, group;
    AdInteractionListener interaction;
    VideoAdListener videoListener;
    TTAppDownloadListener downloadListener;
    DownloadConfirmListener confirmListener;
    View adView;
    boolean destroyed;
    int status;
    long current;

    FeedAd(Context context, AdSlot slot, int index) {
        this.context = context;
        this.codeId = slot.codeId;
        this.index = index;
        this.base = "file:///csj/" + codeId + "/" + index + "/";
        this.width = slot.imgWidth > 0 ? slot.imgWidth : 690;
        this.height = slot.imgHeight > 0 ? slot.imgHeight : 388;
        this.app = codeId.contains("app") || index % 2 == 0;
        this.video = codeId.contains("video");
        this.group = codeId.contains("group");
    }

    public String getTitle() { return "Feed " + codeId + " #" + index; }

    public String getDescription() { return "Ad " + index + " of " + codeId; }

    public TTImage getIcon() { return new TTImage(96, 96, base + "icon.png"); }

    public List<TTImage> getImageList() {
        List<TTImage> list = new ArrayList<>();
        for (int i = 1; i <= (group ? 3 : 1); i++) list.add(new TTImage(width, height, base + "image_" + i + ".png"));
        return list;
    }

    public int getImageMode() { return video ? IMAGE_MODE_VIDEO : group ? IMAGE_MODE_GROUP_IMG : IMAGE_MODE_LARGE_IMG; }

    public int getInteractionType() { return app ? INTERACTION_TYPE_DOWNLOAD : INTERACTION_TYPE_LANDING_PAGE; }

    public int getAppScore() { return app ? 4 : 0; }

    public long getAppSize() { return app ? (10L + index) << 20 : 0; }

    public TTComplianceInfo getComplianceInfo() {
        return app ? new TTComplianceInfo("App " + codeId, "1.0." + index, "Developer of " + codeId,
                base + "privacy.html", base + "function.html", base + "permission.html") : null;
    }

    public View getAdView() {
        if (!video) return null;
        if (adView == null) {
            // This view is an empty FrameLayout with no player in it, while the real SDK returns
            // its own video view; the video callbacks here come only from attach and detach.
            adView = new FrameLayout(context);
            ShownWatcher.onAttach(adView, false, () -> {
                if (videoListener == null || destroyed) return;
                videoListener.onVideoLoad(this);
                videoListener.onVideoAdStartPlay(this);
            }, () -> {
                if (videoListener != null && !destroyed) videoListener.onVideoAdPaused(this);
            });
        }
        return adView;
    }

    public Map<String, Object> getMediaExtraInfo() { return Collections.singletonMap("price", 100L * index); }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews, AdInteractionListener listener) {
        interaction = listener;
        for (View v : clickViews == null ? Collections.<View>emptyList() : clickViews) {
            v.setOnClickListener(x -> TTAdSdk.MAIN.post(() -> {
                if (!destroyed && interaction != null) interaction.onAdClicked(x, this);
            }));
        }
        for (View v : creativeViews == null ? Collections.<View>emptyList() : creativeViews) {
            v.setOnClickListener(x -> TTAdSdk.MAIN.post(() -> {
                if (destroyed) return;
                if (interaction != null) interaction.onAdCreativeClick(x, this);
                if (app && status == IDLE) askDownload(x.getContext());
            }));
        }
        ShownWatcher.onAttach(container, true, () -> {
            if (!destroyed && interaction != null) interaction.onAdShow(this);
        }, null);
    }

    void askDownload(Context ctx) {
        if (confirmListener == null) {
            startDownload();
            return;
        }
        confirmListener.onDownloadConfirm(ctx instanceof Activity ? (Activity) ctx : null, new DownloadConfirmCallBack() {
            public void onConfirm() { TTAdSdk.MAIN.post(FeedAd.this::startDownload); }

            public void onCancel() { }
        });
    }

    /**
     * No file is fetched or written: progress is only counted against getAppSize, while the real
     * SDK downloads and installs an actual package.
     */
    void startDownload() {
        if (destroyed || status != IDLE) return;
        status = ACTIVE;
        current = 0;
        TTAdSdk.MAIN.post(this::tick);
    }

    void tick() {
        if (destroyed || status != ACTIVE || downloadListener == null) return;
        long total = getAppSize();
        current = Math.min(total, current + total / 2);
        String file = codeId + ".apk", name = "App " + codeId;
        if (current < total) {
            downloadListener.onDownloadActive(total, current, file, name);
            TTAdSdk.MAIN.postDelayed(this::tick, 200);
            return;
        }
        status = FINISHED;
        downloadListener.onDownloadFinished(total, file, name);
        TTAdSdk.MAIN.postDelayed(() -> {
            if (!destroyed && downloadListener != null) downloadListener.onInstalled(file, name);
        }, 200);
    }

    public void setVideoAdListener(VideoAdListener listener) { videoListener = listener; }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
        if (listener != null && status == IDLE) listener.onIdle();
    }

    public void setDownloadConfirmListener(DownloadConfirmListener listener) { confirmListener = listener; }

    public DownloadStatusController getDownloadStatusController() {
        return new DownloadStatusController() {
            public void changeDownloadStatus() {
                if (status == ACTIVE) {
                    status = PAUSED;
                    if (downloadListener != null) downloadListener.onDownloadPaused(getAppSize(), current, codeId + ".apk", "App " + codeId);
                } else if (status == PAUSED) {
                    status = ACTIVE;
                    TTAdSdk.MAIN.post(FeedAd.this::tick);
                }
            }

            public void cancelDownload() {
                status = IDLE;
                current = 0;
                if (downloadListener != null) downloadListener.onIdle();
            }
        };
    }

    /**
     * This body is empty in the stub, while the real SDK reports the bidding result back to its ad
     * server.
     */
    public void win(Double auctionPrice) { }

    public void loss(Double auctionPrice, String lossReason, String winBidder) { }

    public void destroy() {
        destroyed = true;
        interaction = null;
        videoListener = null;
        downloadListener = null;
    }
}
