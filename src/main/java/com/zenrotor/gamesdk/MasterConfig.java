/*
 * Holds the action strings that name SDK result broadcasts, so senders and receivers match on the
 * same constant. Most share the com.xdw.hs prefix, while the survey and phone-binding actions use
 * com.yl.
 */
package com.zenrotor.gamesdk;

public class MasterConfig {

    /**
     * 分享结果广播注册code
     */
    public static final String ACTION_SHARE = "com.xdw.hs.share";

    /**
     * 防沉迷结果广播注册code
     */
    public static final String ACTION_ANTI = "com.xdw.hs.anti";

    /**
     * 登录
     */
    public static final String ACTION_LOGIN = "com.xdw.hs.login";

    /**
     * This action for the quick-login result is a distinct string from ACTION_LOGIN, so a receiver
     * registered for one does not get the other.
     */
    public static final String ACTION_QUICK_LOGIN = "com.xdw.hs.quick.login";

    /**
     * 注销
     */
    public static final String ACTION_LOGOUT = "com.xdw.hs.logout";

    /**
     * 忘记密码
     */
    public static final String ACTION_SDK_FORGET = "com.xdw.hs.forget";

    /**
     * 支付
     */
    public static final String ACTION_SDK_PAY = "com.xdw.hs.pay";

    /**
     * 微信支付
     */
    public static final String ACTION_SDK_WXPAY = "com.xdw.hs.wxpay";

    /**
     * otpay支付
     */
    public static final String ACTION_SDK_OTPAY = "com.xdw.hs.otpay";

    /**
     * 注册协议
     */
    public static final String ACTION_SDK_AGREE = "com.xdw.hs.agree";

    /**
     * 手机号注册
     */
    public static final String ACTION_PHONE_REGISTER = "com.xdw.hs.phone.regist";

    /**
     * 试玩
     */
    public static final String ACTION_TRY_PLAY = "com.xdw.hs.tryplay";

    /**
     * 问卷调查
     */
    public static final String ACTION_SURVEY = "com.yl.survey";

    /**
     * 手机号绑定
     */
    public static final String ACTION_PHONE_BIND = "com.yl.bind.phone";
}
