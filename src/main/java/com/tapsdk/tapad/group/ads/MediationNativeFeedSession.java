/*
 * Exposes one adapter native-feed session as a feed ad. Getters pass adapter data through, with
 * null strings turned into "" and null image lists into an empty list. getAdView wraps the
 * adapter's media view once in a lazily created DirichletAdView. registerViewForInteraction stores
 * the interaction listener and binds the caller's views with logo placement and double-window
 * flags. The event overrides run the base handling first and then forward to whichever of the
 * interaction, video or download listeners is set. Download controls record an effect where one
 * exists and then call the adapter. Destroy tears down the wrapper view.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.group.views.DirichletAdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class MediationNativeFeedSession extends AdapterAdCandidate<AdapterNativeFeedSession> {

    /**
     * Makes sure onShow reaches the base class and the listener only once per session.
     */
    private final AtomicBoolean didNotifyShow = new AtomicBoolean(false);
    /**
     * Read only when registerViewForInteraction builds the binding, so setIsSelfDoubleWindow must
     * come before it to take effect.
     */
    private boolean selfDoubleWindow;
    /**
     * Volatile because getAdView reads it outside the lock in double-checked initialisation.
     */
    private volatile DirichletAdView feedMediaView;
    private DirichletNativeFeedAd.VideoAdListener videoAdListener;
    private DirichletNativeFeedAd.AdInteractionListener interactionListener;
    private DirichletAppDownloadListener downloadListener;
    /**
     * Null means getLogoLayoutParams builds a default on each call; like selfDoubleWindow, it is
     * only read at bind time.
     */
    private FrameLayout.LayoutParams logoParams;

    public MediationNativeFeedSession(AdapterNativeFeedSession session) {
        super(session);
    }

    /**
     * The default places the logo at the bottom-end corner with 8dp end and bottom margins and no
     * start or top margin.
     */
    private FrameLayout.LayoutParams getLogoLayoutParams(Context context) {
        FrameLayout.LayoutParams custom = this.logoParams;
        if (custom != null) {
            return custom;
        }
        // Default: bottom-end corner, not stored so a later custom value still applies
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(
                0,
                0,
                AdapterViewSupport.dpToPx(context, 8.0F),
                AdapterViewSupport.dpToPx(context, 8.0F));
        return params;
    }

    /**
     * The effect is recorded before the adapter is asked to cancel; confirmDownload follows the
     * same order.
     */
    public void cancelDownload() {
        effects().onDownloadCancel(this);
        getSession().cancelDownload();
    }

    public void confirmDownload() {
        effects().onDownloadConfirm(this);
        getSession().confirmDownload();
    }

    /**
     * Effects always see the raw adapter view. When that view is null or has no context, it is
     * returned as is.
     */
    public View getAdView() {
        View source = getSession().getMediaView();
        effects().codebitGetView(this, source);
        effects().spaceGetView(this, source);
        View candidate = source;
        if (candidate != null && candidate.getContext() != null) {
            if (feedMediaView == null) {
                // Double-checked locking on this, the same monitor registerViewForInteraction
                // holds, so two threads never create two wrappers.
                synchronized (this) {
                    if (feedMediaView == null) {
                        feedMediaView = new DirichletAdView(candidate.getContext());
                        feedMediaView.setAdContent(candidate, "native_feed", networkType());
                    }
                }
            }
            // Later calls return the same wrapper, which still holds the first adapter view passed
            // to setAdContent.
            candidate = feedMediaView;
        }
        return candidate;
    }

    @Deprecated
    public String getApkSize() {
        return safe(getSession().getApkSize());
    }

    public long getApkSizeBytes() {
        return getSession().getApkSizeBytes();
    }

    public ComplianceInfo getComplianceInfo() {
        // Falls back to AdapterAppComplianceInfo.EMPTY when the adapter returns null. The returned
        // object reads from the instance captured here, and each call builds a new one.
        AdapterAppComplianceInfo compliance = getSession().getComplianceInfo() == null
                ? AdapterAppComplianceInfo.EMPTY
                : getSession().getComplianceInfo();
        return new ComplianceInfo() {
            @Override
            public String getAdLogIconUrl() {
                return compliance.getAdLogoUrl();
            }

            @Override
            public String getAppName() {
                return compliance.getAppName();
            }

            @Override
            public String getAppVersion() {
                return compliance.getAppVersion();
            }

            @Override
            public String getDeveloperName() {
                return compliance.getDeveloperName();
            }

            @Override
            public String getFunctionDescUrl() {
                return compliance.getFunctionDescriptionUrl();
            }

            @Override
            public String getPermissionUrl() {
                return compliance.getPermissionUrl();
            }

            @Override
            public String getPrivacyUrl() {
                return compliance.getPrivacyUrl();
            }
        };
    }

    public String getDescription() {
        return safe(getSession().getDescription());
    }

    public String getIconUrl() {
        return safe(getSession().getIconUrl());
    }

    /**
     * A null or empty adapter list gives Collections.emptyList(). Null entries are skipped, so
     * three adapter images with one null give a two-item list.
     */
    public List<ImageInfo> getImageInfoList() {
        List<AdapterNativeImage> items = getSession().getImages();
        if (items == null || items.isEmpty()) {
            return Collections.emptyList();
        }
        List<ImageInfo> result = new ArrayList<>(items.size());
        for (AdapterNativeImage candidate : items) {
            if (candidate == null) {
                continue;
            }
            ImageInfo item = new ImageInfo();
            item.imageUrl = candidate.getUrl();
            item.width = candidate.getWidth();
            item.height = candidate.getHeight();
            result.add(item);
        }
        return result;
    }

    public int getImageMode() {
        return getSession().getImageMode();
    }

    public int getInteractionType() {
        return getSession().getInteractionType();
    }

    public float getScore() {
        return getSession().getScore();
    }

    public String getTitle() {
        return safe(getSession().getTitle());
    }

    @Override
    public void onBeforeSessionDestroy() {
        // After destruction the field is nulled, so a later getAdView would create a fresh
        // wrapper.
        if (feedMediaView != null) {
            feedMediaView.destroy();
        }
        feedMediaView = null;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        DirichletNativeFeedAd.AdInteractionListener listener = interactionListener;
        if (listener != null) {
            // onClick and onCreativeClick both report to the listener as onAdClick, with the
            // clicked view.
            AdapterAdCandidate.dispatchCallback(() -> listener.onAdClick(view, (DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onCreativeClick(View view) {
        super.onCreativeClick(view);
        DirichletNativeFeedAd.AdInteractionListener listener = interactionListener;
        if (listener != null) {
            AdapterAdCandidate.dispatchCallback(() -> listener.onAdClick(view, (DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onDownloadComplete(long id, long bytes, String url, String path) {
        super.onDownloadComplete(id, bytes, url, path);
        DirichletAppDownloadListener listener = downloadListener;
        if (listener != null) {
            // The download listener receives no arguments, so ids, paths and byte counts stop at
            // the base class.
            AdapterAdCandidate.dispatchCallback(listener::onDownloadComplete);
        }
    }

    @Override
    public void onDownloadFailure(long id, long totalBytes, long downloadedBytes, String fileName, String savePath, int code, String message) {
        super.onDownloadFailure(id, totalBytes, downloadedBytes, fileName, savePath, code, message);
        DirichletAppDownloadListener listener = downloadListener;
        if (listener != null) {
            AdapterAdCandidate.dispatchCallback(listener::onDownloadError);
        }
    }

    @Override
    public void onDownloadPause(long id, long totalBytes, long downloadedBytes, String fileName, String savePath) {
        super.onDownloadPause(id, totalBytes, downloadedBytes, fileName, savePath);
        DirichletAppDownloadListener listener = downloadListener;
        if (listener != null) {
            AdapterAdCandidate.dispatchCallback(listener::onDownloadPause);
        }
    }

    @Override
    public void onDownloadProgress(long id, long totalBytes, long downloadedBytes, String fileName, String savePath) {
        super.onDownloadProgress(id, totalBytes, downloadedBytes, fileName, savePath);
        DirichletAppDownloadListener listener = downloadListener;
        // Skipped when totalBytes is zero or negative, which avoids division by zero. Integer
        // division truncates: 357 of 1000 bytes gives 35.
        if (listener != null && totalBytes > 0) {
            int progress = (int) (downloadedBytes * 100 / totalBytes);
            AdapterAdCandidate.dispatchCallback(() -> listener.onUpdateDownloadProgress(progress));
        }
    }

    @Override
    public void onDownloadStart(long id, String mimeType, String extension) {
        super.onDownloadStart(id, mimeType, extension);
        DirichletAppDownloadListener listener = downloadListener;
        if (listener != null) {
            AdapterAdCandidate.dispatchCallback(listener::onDownloadStart);
        }
    }

    @Override
    public void onDownloadWindowConfirm() {
        super.onDownloadWindowConfirm();
        DirichletNativeFeedAd.AdInteractionListener listener = interactionListener;
        if (listener != null) {
            // Unlike the other callbacks, this one is invoked directly on the calling thread
            // instead of through dispatchCallback.
            listener.onDownloadWindowConfirm((DirichletNativeFeedAd) getOuterAd());
        }
    }

    @Override
    public void onInstalled(long id, String fileName, String savePath) {
        super.onInstalled(id, fileName, savePath);
        DirichletAppDownloadListener listener = downloadListener;
        if (listener != null) {
            AdapterAdCandidate.dispatchCallback(listener::onInstalled);
        }
    }

    @Override
    public void onShow(View view) {
        if (didNotifyShow.compareAndSet(false, true)) {
            super.onShow(view);
            DirichletNativeFeedAd.AdInteractionListener listener = interactionListener;
            if (listener != null) {
                AdapterAdCandidate.dispatchCallback(() -> listener.onAdShow((DirichletNativeFeedAd) getOuterAd()));
            }
        }
    }

    @Override
    public void onVideoFailure(int errorCode, String errorMessage) {
        super.onVideoFailure(errorCode, errorMessage);
        DirichletNativeFeedAd.VideoAdListener listener = videoAdListener;
        if (listener != null) {
            // The error code is always 200011. The message joins the track id, the adapter code
            // and its text with commas, for example "t1,3,timeout".
            AdapterAdCandidate.dispatchCallback(() -> listener.onVideoError((DirichletNativeFeedAd) getOuterAd(), 200011, getAdnTrackId() + "," + errorCode + "," + errorMessage));
        }
    }

    @Override
    public void onVideoPause() {
        super.onVideoPause();
        DirichletNativeFeedAd.VideoAdListener listener = videoAdListener;
        if (listener != null) {
            AdapterAdCandidate.dispatchCallback(() -> listener.onVideoPause((DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onVideoPrepared() {
        super.onVideoPrepared();
        DirichletNativeFeedAd.VideoAdListener listener = videoAdListener;
        if (listener != null) {
            AdapterAdCandidate.dispatchCallback(() -> listener.onVideoPrepared((DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onVideoStart() {
        super.onVideoStart();
        DirichletNativeFeedAd.VideoAdListener listener = videoAdListener;
        if (listener != null) {
            AdapterAdCandidate.dispatchCallback(() -> listener.onVideoStart((DirichletNativeFeedAd) getOuterAd()));
        }
    }

    public void pauseDownload() {
        getSession().pauseDownload();
    }

    /**
     * Holds the same lock as wrapper creation in getAdView. The listener is stored before the
     * adapter bind call. Logo params and both double-window flags are read now, so their setters
     * must be called before this.
     */
    public synchronized void registerViewForInteraction(Activity activity,
                                                        DirichletAdNativeContainer container,
                                                        List<View> clickViews,
                                                        List<View> creativeViews,
                                                        DirichletNativeFeedAd.AdInteractionListener listener) {
        interactionListener = listener;
        boolean standardDoubleWindow = doubleWindow();
        getSession().bind(activity, new AdapterNativeFeedBinding(
                container,
                clickViews,
                creativeViews,
                getLogoLayoutParams(activity),
                standardDoubleWindow,
                selfDoubleWindow));
    }

    public void resumeDownload() {
        getSession().resumeDownload();
    }

    public void setDownloadListener(DirichletAppDownloadListener listener) {
        downloadListener = listener;
    }

    public void setIsSelfDoubleWindow(boolean enable) {
        selfDoubleWindow = enable;
    }

    public void setLogoLayoutParams(FrameLayout.LayoutParams layoutParams) {
        logoParams = layoutParams;
    }

    public void setVideoAdListener(DirichletNativeFeedAd.VideoAdListener listener) {
        videoAdListener = listener;
    }

    /**
     * Turns null adapter strings into "" so callers never get null from the text getters.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
