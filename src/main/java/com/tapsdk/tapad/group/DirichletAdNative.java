package com.tapsdk.tapad.group;

import android.app.Activity;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

import java.util.List;

/**
 * load* methods return ads for the caller to display, while show*AutoAd methods load and show in
 * one call. Every listener reports failure through onError.
 */
public interface DirichletAdNative {

    /**
     * 请求开屏广告
     *
     * @param adRequest        开屏广告参数
     * @param splashAdListener 开屏广告回调函数
     */
    void loadSplashAd(DirichletAdRequest adRequest, SplashAdListener splashAdListener);

    /**
     * 请求 Banner 广告
     *
     * @param adRequest 请求参数
     */
    void loadBannerAd(DirichletAdRequest adRequest, BannerAdListener bannerAdListener);

    /**
     * 请求 feed 广告，返回未渲染过的广告
     *
     * @param adRequest         请求参数
     * @param feedAdNativeAdListener   回调函数，返回 {@link DirichletNativeFeedAd} 广告需要自渲染
     */
    void loadNativeFeedAd(DirichletAdRequest adRequest, NativeFeedAdListener feedAdNativeAdListener);

    /**
     * 请求模板广告
     *
     * @param adRequest            请求参数
     * @param nativeExpressAdListener 请求广告回调函数，返回 DirichletExpressFeedAd 广告
     */
    void loadExpressFeedAd(DirichletAdRequest adRequest, NativeExpressAdListener nativeExpressAdListener);

    /**
     * 请求插屏广告
     *
     * @param adRequest    请求参数
     * @param interstitialAdListener 请求广告回调函数，返回 DirichletInterstitialAd 广告
     */
    void loadInterstitialAd(DirichletAdRequest adRequest, InterstitialAdListener interstitialAdListener);

    /**
     * 请求激励视屏广告
     *
     * @param adRequest    请求参数
     * @param rewardVideoAdListener 请求广告回调函数，返回 DirichletRewardVideoAd 广告
     */
    void loadRewardVideoAd(DirichletAdRequest adRequest, RewardVideoAdListener rewardVideoAdListener);

    /**
     * 预加载广告，预留接口，
     *
     * <p>当前支持广告类型
     * {@link com.tapsdk.tapad.group.AdType#RewardedAd}
     */
    void preLoad(DirichletAdRequest adRequest, int adType);

    /*auto*/

    /**
     * 自动出开屏广告
     *
     * @param adRequest   广告请求参数
     * @param container   广告容器
     * @param autoAdListener 广告回调
     */
    void showSplashAutoAd(DirichletAdRequest adRequest, ViewGroup container, SplashAutoAdListener autoAdListener);

    /**
     * 自动出 banner 广告
     *
     * @param adRequest   广告请求信息
     * @param container   广告容器
     * @param bannerAutoAdListener 广告回调
     */
    void showBannerAutoAd(DirichletAdRequest adRequest, ViewGroup container, BannerAutoAdListener bannerAutoAdListener);

    /**
     * 自动出激励视频广告
     *
     * @param adRequest    广告请求参数
     * @param activity      当前显示激励视频的 Activity
     * @param autoAdListener 广告回调函数
     */
    void showRewardVideoAutoAd(DirichletAdRequest adRequest, Activity activity, RewardVideoAutoAdListener autoAdListener);

    /**
     * 自动出插屏广告
     *
     * @param adRequest   广告请求信息
     * @param activity     当前显示插屏信息的 Activity
     * @param autoAdListener 广告回调函数
     */
    void showInterstitialAutoAd(DirichletAdRequest adRequest, Activity activity, InterstitialAutoAdListener autoAdListener);

    /*listener*/

    interface SplashAdListener extends CommonListener {
        /**
         * 开屏广告请求成功回调函数
         *
         * @param ad 策达开屏广告
         */
        void onSplashAdLoad(DirichletSplashAd ad);
    }

    /**
     * Auto listeners combine the load error callback with the ad's interaction callbacks, so one
     * object receives both failure and display events.
     */
    interface SplashAutoAdListener extends CommonListener, DirichletSplashAd.AdInteractionListener {

    }

    /**
     * Superseded by NativeFeedAdListener, which is the listener loadNativeFeedAd takes.
     */
    @Deprecated
    interface FeedAdListener extends CommonListener {
        void onFeedAdLoad(List<DirichletNativeFeedAd> ads);
    }

    interface NativeFeedAdListener extends CommonListener {
        /**
         * The list holds one wrapped ad per candidate, in load order.
         */
        void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads);
    }

    interface NativeExpressAdListener extends CommonListener {
        /**
         * The list holds one wrapped express ad per candidate, in load order.
         */
        void onExpressFeedAdLoad(List<DirichletExpressFeedAd> ads);
    }

    interface InterstitialAdListener extends CommonListener {
        /**
         * Receives only the first candidate of the load result.
         */
        void onInterstitialAdLoad(DirichletInterstitialAd ad);
    }

    interface RewardVideoAdListener extends CommonListener {
        /**
         * Receives only the first candidate of the load result.
         */
        void onRewardVideoAdLoad(DirichletRewardVideoAd ad);
    }

    interface BannerAdListener extends CommonListener {

        /**
         * Receives only the first candidate of the load result.
         */
        void onBannerAdLoad(DirichletBannerAd dirichletBannerAd);

    }

    /**
     * Used by showRewardVideoAutoAd. Reward and interaction events come through the same object.
     */
    interface RewardVideoAutoAdListener extends CommonListener, DirichletRewardVideoAd.RewardAdInteractionListener {
    }

    interface InterstitialAutoAdListener extends CommonListener, DirichletInterstitialAd.InterstitialAdInteractionListener {
    }

    interface BannerAutoAdListener extends CommonListener, DirichletBannerAd.BannerInteractionListener {
    }
}
