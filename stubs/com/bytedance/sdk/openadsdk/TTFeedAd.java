// Stand-in for the CSJ ad SDK's self-rendered feed ad: its data, view binding, video and download.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

public interface TTFeedAd extends TTClientBidding {
    int IMAGE_MODE_LARGE_IMG = 3, IMAGE_MODE_GROUP_IMG = 4, IMAGE_MODE_VIDEO = 5;
    int INTERACTION_TYPE_LANDING_PAGE = 3, INTERACTION_TYPE_DOWNLOAD = 4;

    String getTitle();

    String getDescription();

    TTImage getIcon();

    List<TTImage> getImageList();

    int getImageMode();

    int getInteractionType();

    int getAppScore();

    long getAppSize();

    TTComplianceInfo getComplianceInfo();

    View getAdView();

    Map<String, Object> getMediaExtraInfo();

    void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews, AdInteractionListener listener);

    void setVideoAdListener(VideoAdListener listener);

    void setDownloadListener(TTAppDownloadListener listener);

    void setDownloadConfirmListener(DownloadConfirmListener listener);

    DownloadStatusController getDownloadStatusController();

    void destroy();

    interface AdInteractionListener {
        void onAdClicked(View view, TTFeedAd ad);

        void onAdCreativeClick(View view, TTFeedAd ad);

        void onAdShow(TTFeedAd ad);
    }

    interface VideoAdListener {
        void onVideoLoad(TTFeedAd ad);

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay(TTFeedAd ad);

        void onVideoAdPaused(TTFeedAd ad);

        void onVideoAdContinuePlay(TTFeedAd ad);

        void onVideoAdComplete(TTFeedAd ad);
    }

    interface DownloadConfirmListener {
        void onDownloadConfirm(Activity activity, DownloadConfirmCallBack callBack);
    }

    interface DownloadConfirmCallBack {
        void onConfirm();

        void onCancel();
    }
}
