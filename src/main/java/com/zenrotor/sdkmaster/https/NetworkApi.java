/*
 * Builds one ApiCall per server endpoint. Nothing is sent until enqueue is called. The URL is the
 * "api_url" setting plus the path, read again for each call. Params start from PhoneInfoMap's
 * common set, then each key/value pair is added: String and Number values go in under their key,
 * and any other value is flattened by MapUtil and merged, with the key ignored (hence the ""
 * keys). Later entries overwrite earlier ones with the same key.
 */
package com.zenrotor.sdkmaster.https;

import com.blankj.utilcode.util.Utils;
import com.game.sdk.so.SdkNative;
import com.zenrotor.gamesdk.model.RoleInfo;
import com.zenrotor.sdkmaster.model.Event;
import com.zenrotor.sdkmaster.model.JuanList;
import com.zenrotor.sdkmaster.model.Mem;
import com.zenrotor.sdkmaster.model.Notice;
import com.zenrotor.sdkmaster.model.Oauth;
import com.zenrotor.sdkmaster.model.Order;
import com.zenrotor.sdkmaster.model.OrderInfo;
import com.zenrotor.sdkmaster.model.PayPageResultBean;
import com.zenrotor.sdkmaster.model.QueryOrder;
import com.zenrotor.sdkmaster.model.Sms;
import com.zenrotor.sdkmaster.model.SurveyInfo;
import com.zenrotor.sdkmaster.model.User;
import com.zenrotor.sdkmaster.model.ZenroTorStartUp;
import com.zenrotor.sdkmaster.utils.MapUtil;
import com.zenrotor.sdkmaster.utils.PhoneInfoMap;

import java.util.Map;

/**
 * The game server's API (base URL: setting "api_url"). Each call posts the common params of
 * PhoneInfoMap plus its own; models go as MapUtil's "&lt;class&gt;-&lt;field&gt;" params.
 */
public class NetworkApi {
    private static final NetworkApi INSTANCE = new NetworkApi();

    public static NetworkApi getInstance() {
        return INSTANCE;
    }

    private String url(String path) {
        // No slash is added here, so the setting must end with one for paths like "system/startup"
        // to join correctly.
        return SdkNative.getSetting(Utils.getApp(), "api_url") + path;
    }

    private <T> ApiCall<T> callWith(String path, Class<T> type, Map<String, String> params, Object... pairs) {
        // Pairs are read two at a time, key then value. An odd count throws at the last key, and a
        // non-String key throws a ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            // Number covers the int game_id and the float real_amount, for example 6.0f becomes
            // "6.0".
            if (pairs[i + 1] instanceof String || pairs[i + 1] instanceof Number) {
                params.put((String) pairs[i], String.valueOf(pairs[i + 1]));
            } else {
                // Models and null values land here. A null map from MapUtil adds nothing.
                Map<String, String> model = MapUtil.format(pairs[i + 1]);
                if (model != null) params.putAll(model);
            }
        }
        return new ApiCall<>(url(path), params, type);
    }

    private <T> ApiCall<T> call(String path, Class<T> type, Object... pairs) {
        // The common params are placed first, so a pair with the same key overrides them.
        return callWith(path, type, PhoneInfoMap.getInstance().getPhoneInfo(), pairs);
    }

    public ApiCall<ZenroTorStartUp> startUp(int gameId) {
        return call("system/startup", ZenroTorStartUp.class, "game_id", gameId);
    }

    public ApiCall<Object> event(Event event) {
        // Event reports use PhoneInfoMap's event params instead of the common set and add no
        // pairs.
        return callWith("system/event", Object.class, PhoneInfoMap.getInstance().getEventInfo(event));
    }

    public ApiCall<Object> uploadErrorLog(String log) {
        return call("system/errorlog", Object.class, "log", log);
    }

    public ApiCall<Object> send(Sms sms) {
        // The "" key marks a model whose fields MapUtil flattens.
        return call("sms/send", Object.class, "", sms);
    }

    public ApiCall<Object> bindSend(String memId, Sms sms) {
        return call("sms/bindsend", Object.class, "mem_id", memId, "", sms);
    }

    public ApiCall<Object> loginm(Sms sms) {
        return call("user/loginm", Object.class, "", sms);
    }

    public ApiCall<Object> login(Mem mem) {
        return call("user/login", Object.class, "", mem);
    }

    public ApiCall<Object> loginOauth(Oauth oauth) {
        return call("user/oauth", Object.class, "", oauth);
    }

    public ApiCall<User> tryPlay() {
        return call("user/tryplay", User.class);
    }

    public ApiCall<Object> bindMobile(String mobile, String code, String userToken) {
        return call("user/bindmobile", Object.class, "mobile", mobile, "code", code, "user_token", userToken);
    }

    public ApiCall<Object> checkAnti(String uuid) {
        return call("user/anti", Object.class, "uuid", uuid);
    }

    public ApiCall<Notice> logout() {
        return call("user/logout", Notice.class);
    }

    public ApiCall<Object> upRole(RoleInfo roleInfo) {
        return call("user/uprole", Object.class, "", roleInfo);
    }

    public ApiCall<Object> get_unread(String uuid) {
        return call("msg/unread", Object.class, "uuid", uuid);
    }

    public ApiCall<Object> get_uncoupon(String uuid) {
        return call("coupon/unread", Object.class, "uuid", uuid);
    }

    public ApiCall<JuanList> queryJuanDetails() {
        return call("coupon/list", JuanList.class);
    }

    public ApiCall<OrderInfo> preorder(Order order, RoleInfo roleInfo) {
        // The order and the role are flattened into one map. Their class prefixes keep their
        // fields apart.
        return call("pay/preorder", OrderInfo.class, "", order, "", roleInfo);
    }

    public ApiCall<PayPageResultBean> payPage(String orderId, String payToken) {
        return call("pay/page", PayPageResultBean.class, "order_id", orderId, "pay_token", payToken);
    }

    public ApiCall<QueryOrder> queryOrder(String orderId) {
        return call("pay/query", QueryOrder.class, "order_id", orderId);
    }

    public ApiCall<Object> ttReport(String event, String cpOrderId, String payway, float realAmount) {
        // realAmount is sent through String.valueOf, so 6.0f becomes "6.0".
        return call("report/tt", Object.class, "event", event, "cp_order_id", cpOrderId, "payway", payway, "real_amount", realAmount);
    }

    public ApiCall<SurveyInfo> getSurveyInfo() {
        return call("survey/info", SurveyInfo.class);
    }

    /**
     * Returns the page URL only. No request is made.
     */
    public String userAgreementApi() {
        return url("page/agreement");
    }

    public String userPrivacyApi() {
        return url("page/privacy");
    }
}
