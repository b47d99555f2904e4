// Part of the GDT ad SDK stand-in: an ad built from the placement id. The id decides the kind:
// "video" gives a video ad; "app" (or an even index) a download ad. The container's attach is the
// exposure; a tap on a bound view is a click; on a download ad a tap on a click view asks the
// confirm listener (if any) and a tap on a custom click view starts at once. The download runs
// 0 -> 50 -> 100 % then installs.
package com.qq.e.ads.nativ;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.managers.GDTAdSdk;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UnifiedAdData implements NativeUnifiedADData {
    final String posId, base;
    final int index;
    final boolean app, video;
    NativeADEventListenerWithClickInfo listener;
    NativeADMediaListener mediaListener;
    DownloadConfirmListener confirmListener;
    boolean destroyed, exposed;
    int status, progress;
    Map<String, Object> win, loss;

    UnifiedAdData(String posId, int index) {
        this.posId = posId;
        this.index = index;
        this.base = "file:///gdt/" + posId + "/" + index + "/";
        this.app = posId.contains("app") || index % 2 == 0;
        this.video = posId.contains("video");
    }

    public Map<String, Object> getExtraInfo() { return Collections.singletonMap("request_id", posId + "_" + index); }

    public String getIconUrl() { return base + "icon.png"; }

    public int getAppScore() { return app ? 5 : 0; }

    public String getImgUrl() { return base + "image.png"; }

    public int getPictureWidth() { return 1280; }

    public int getPictureHeight() { return 720; }

    public String getTitle() { return "GDT " + posId + " #" + index; }

    public String getDesc() { return "Native ad " + index + " of " + posId; }

    public NativeUnifiedADAppMiitInfo getAppMiitInfo() {
        if (!app) return null;
        return new NativeUnifiedADAppMiitInfo() {
            public long getPackageSizeBytes() { return (20L + index) << 20; }

            public String getAppName() { return "App " + posId; }

            public String getVersionName() { return "2.0." + index; }

            public String getAuthorName() { return "Author of " + posId; }

            public String getPrivacyAgreement() { return base + "privacy.html"; }

            public String getDescriptionUrl() { return base + "description.html"; }

            public String getPermissionsUrl() { return base + "permissions.html"; }
        };
    }

    public boolean isAppAd() { return app; }

    public int getAdPatternType() { return video ? AD_PATTERN_TYPE_VIDEO : 1; }

    public int getAppStatus() { return status; }

    public int getProgress() { return progress; }

    public int getECPM() { return 120 * index; }

    public boolean isValid() { return !destroyed; }

    /**
     * The context and logoParams are ignored, so no ad logo is placed in the container, whereas
     * the real SDK adds its logo at those params.
     */
    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams, List<View> clickViews, List<View> customClickViews) {
        for (View v : clickViews == null ? Collections.<View>emptyList() : clickViews) {
            v.setOnClickListener(x -> click(x, false));
        }
        for (View v : customClickViews == null ? Collections.<View>emptyList() : customClickViews) {
            v.setOnClickListener(x -> click(x, true));
        }
        View.OnAttachStateChangeListener watcher = new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) { GDTAdSdk.MAIN.post(UnifiedAdData.this::expose); }

            public void onViewDetachedFromWindow(View v) { }
        };
        container.addOnAttachStateChangeListener(watcher);
        if (container.isAttachedToWindow()) GDTAdSdk.MAIN.post(this::expose);
    }

    void expose() {
        if (destroyed || exposed || listener == null) return;
        exposed = true;
        listener.onADExposed();
    }

    void click(View view, boolean direct) {
        GDTAdSdk.MAIN.post(() -> {
            if (destroyed) return;
            if (listener != null) listener.onADClicked(view);
            if (!app || status != 0) return;
            if (direct || confirmListener == null) {
                startDownload();
                return;
            }
            Context ctx = view.getContext();
            confirmListener.onDownloadConfirm(ctx instanceof Activity ? (Activity) ctx : null, 1, base + "app.json", new DownloadConfirmCallBack() {
                public void onConfirm() { GDTAdSdk.MAIN.post(UnifiedAdData.this::startDownload); }

                public void onCancel() { }
            });
        });
    }

    /**
     * Nothing is fetched or installed here; only status and progress change on timers, unlike the
     * real SDK, which downloads the app package.
     */
    void startDownload() {
        if (destroyed || (status != 0 && status != 32)) return;
        setStatus(4);
        GDTAdSdk.MAIN.postDelayed(this::tick, 200);
    }

    void tick() {
        if (destroyed || status != 4) return;
        progress = Math.min(100, progress + 50);
        if (progress < 100) {
            GDTAdSdk.MAIN.postDelayed(this::tick, 200);
            return;
        }
        setStatus(8);
        GDTAdSdk.MAIN.postDelayed(() -> {
            if (status == 8) setStatus(1);
        }, 200);
    }

    void setStatus(int s) {
        status = s;
        if (listener != null && !destroyed) listener.onADStatusChanged();
    }

    public void setNativeAdEventListener(NativeADEventListenerWithClickInfo l) { listener = l; }

    public void bindMediaView(MediaView mediaView, VideoOption option, NativeADMediaListener l) {
        mediaListener = l;
        if (!video || mediaView == null) return;
        mediaView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) { GDTAdSdk.MAIN.post(UnifiedAdData.this::play); }

            public void onViewDetachedFromWindow(View v) {
                GDTAdSdk.MAIN.post(() -> {
                    if (!destroyed && mediaListener != null) mediaListener.onVideoPause();
                });
            }
        });
        if (mediaView.isAttachedToWindow()) GDTAdSdk.MAIN.post(this::play);
    }

    /**
     * No video plays here: the callbacks fire at once with a fixed 15 as the duration, and
     * onVideoCompleted, onVideoError and onVideoStop are never called, whereas the real SDK plays
     * the ad's video in the MediaView.
     */
    void play() {
        if (destroyed || mediaListener == null) return;
        mediaListener.onVideoInit();
        mediaListener.onVideoLoading();
        mediaListener.onVideoReady();
        mediaListener.onVideoLoaded(15);
        mediaListener.onVideoStart();
    }

    public void setDownloadConfirmListener(DownloadConfirmListener l) { confirmListener = l; }

    public void pauseAppDownload() {
        if (status == 4) setStatus(32);
    }

    public void resumeAppDownload() {
        if (status == 32) startDownload();
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        mediaListener = null;
    }

    /**
     * The map is only stored here, while the real SDK reports the bidding result to its server.
     */
    public void sendWinNotification(Map<String, Object> map) { win = map; }

    public void sendLossNotification(Map<String, Object> map) { loss = map; }
}
