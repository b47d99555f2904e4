// Stand-in for the GDT ad SDK's self-rendered ad: data, binding, video, download and bidding.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.compliance.DownloadConfirmListener;

import java.util.List;
import java.util.Map;

public interface NativeUnifiedADData {
    int AD_PATTERN_TYPE_VIDEO = 2;

    Map<String, Object> getExtraInfo();

    String getIconUrl();

    int getAppScore();

    String getImgUrl();

    int getPictureWidth();

    int getPictureHeight();

    String getTitle();

    String getDesc();

    NativeUnifiedADAppMiitInfo getAppMiitInfo();

    boolean isAppAd();

    int getAdPatternType();

    int getAppStatus();

    int getProgress();

    int getECPM();

    boolean isValid();

    void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams, List<View> clickViews, List<View> customClickViews);

    void setNativeAdEventListener(NativeADEventListenerWithClickInfo listener);

    void bindMediaView(MediaView mediaView, VideoOption option, NativeADMediaListener listener);

    void setDownloadConfirmListener(DownloadConfirmListener listener);

    void pauseAppDownload();

    void resumeAppDownload();

    void destroy();

    void sendWinNotification(Map<String, Object> map);

    void sendLossNotification(Map<String, Object> map);
}
