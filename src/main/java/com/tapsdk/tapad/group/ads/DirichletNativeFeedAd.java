/*
 * Public handle of a self-rendered feed ad: every getter and action forwards to its mediation
 * native-feed session, which holds the adapter session. The host reads the creative data (title,
 * description, icon, images with their mode, score, apk size, compliance info) and lays it out. It
 * then registers its container and views so show and click can be reported. Video, download and
 * logo placement settings go to the same session, and the download controls act on the app
 * download the ad started. Listener callbacks receive this object, because the factory links it to
 * the session.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;

import java.util.List;

/**
 * A self-rendered feed ad: the app lays out its data and registers its views for show and click.
 */
public final class DirichletNativeFeedAd {
    private final MediationNativeFeedSession session;

    DirichletNativeFeedAd(MediationNativeFeedSession session) {
        this.session = session;
    }

    public String getTitle() {
        return session.getTitle();
    }

    public String getDescription() {
        return session.getDescription();
    }

    public String getIconUrl() {
        return session.getIconUrl();
    }

    public List<ImageInfo> getImageInfoList() {
        return session.getImageInfoList();
    }

    public int getImageMode() {
        return session.getImageMode();
    }

    public int getInteractionType() {
        return session.getInteractionType();
    }

    public float getScore() {
        return session.getScore();
    }

    @Deprecated
    public String getApkSize() {
        // Gives the size as the session's text; getApkSizeBytes gives it as a number.
        return session.getApkSize();
    }

    public long getApkSizeBytes() {
        return session.getApkSizeBytes();
    }

    public ComplianceInfo getComplianceInfo() {
        return session.getComplianceInfo();
    }

    /**
     * The ad's media (video) view, or null when the ad has none.
     */
    public View getAdView() {
        return session.getAdView();
    }

    public void registerViewForInteraction(Activity activity, DirichletAdNativeContainer container, List<View> clickViews,
                                           List<View> creativeViews, AdInteractionListener listener) {
        // Container, click views, creative views and listener reach the session together in one
        // call; the session decides how they are bound.
        session.registerViewForInteraction(activity, container, clickViews, creativeViews, listener);
    }

    public void setVideoAdListener(VideoAdListener listener) {
        session.setVideoAdListener(listener);
    }

    public void setDownloadListener(DirichletAppDownloadListener listener) {
        session.setDownloadListener(listener);
    }

    public void setLogoLayoutParams(FrameLayout.LayoutParams layoutParams) {
        // Stored on the session as given; the params place the network's logo inside the host
        // container.
        session.setLogoLayoutParams(layoutParams);
    }

    public void setIsSelfDoubleWindow(boolean enable) {
        session.setIsSelfDoubleWindow(enable);
    }

    public void pauseDownload() {
        session.pauseDownload();
    }

    public void resumeDownload() {
        session.resumeDownload();
    }

    public void confirmDownload() {
        session.confirmDownload();
    }

    public void cancelDownload() {
        session.cancelDownload();
    }

    public void destroy() {
        session.destroy();
    }

    /**
     * Callbacks receive this public ad, plus the clicked view for clicks; the download-window
     * confirm callback concerns the download prompt.
     */
    public interface AdInteractionListener {
        void onAdClick(View view, DirichletNativeFeedAd ad);

        void onAdShow(DirichletNativeFeedAd ad);

        void onDownloadWindowConfirm(DirichletNativeFeedAd ad);
    }

    /**
     * Video lifecycle callbacks for feed ads that carry a media view; errors come with a code and
     * message.
     */
    public interface VideoAdListener {
        void onVideoPrepared(DirichletNativeFeedAd ad);

        void onVideoStart(DirichletNativeFeedAd ad);

        void onVideoPause(DirichletNativeFeedAd ad);

        void onVideoError(DirichletNativeFeedAd ad, int code, String message);
    }
}
