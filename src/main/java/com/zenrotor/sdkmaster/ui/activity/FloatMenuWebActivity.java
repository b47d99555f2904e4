/*
 * Hosts one SDK web page in a WebView that fills the screen. onCreate hands the view to a KuaiFu
 * helper and registers the JsBridge under JS_NAME before the url is loaded. Afterwards every
 * activity result and permission answer is forwarded to KuaiFu, so uploads started by the page can
 * finish. The back key walks the page history first, and onDestroy releases KuaiFu.
 */
package com.zenrotor.sdkmaster.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zenrotor.gamesdk.kuaifu.KuaiFu;
import com.zenrotor.sdkmaster.inner.InnerSdkManager;
import com.zenrotor.sdkmaster.model.UserHandler;
import com.zenrotor.sdkweb.view.IUserHandler;

/**
 * Web pages of the SDK (real-name check, user center, survey): a WebView for the intent's
 * {@code url}, with the {@link UserHandler} JS bridge and image upload through {@link KuaiFu}.
 * With {@code forbid_back_close} the back key only goes back in the page history.
 */
public class FloatMenuWebActivity extends Activity {
    /** Name of the JS bridge object the pages call, e.g. {@code zenrotor.getToken()}. */
    public static final String JS_NAME = "zenrotor";
    private KuaiFu kuaiFu;
    private WebView webView;
    private boolean forbidBackClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation; false by default, so a page opened without the extra closes on
        // back once it has no history left.
        forbidBackClose = getIntent().getBooleanExtra("forbid_back_close", false);
        webView = new WebView(this);
        setContentView(webView);
        // The view is handed to KuaiFu first because the page is loaded through KuaiFu below, not
        // through the WebView directly.
        kuaiFu = new KuaiFu(this);
        kuaiFu.setWebView(webView);
        // The bridge is added before the load so the first page can already call it; each activity
        // gets its own UserHandler bound to itself.
        webView.addJavascriptInterface(new JsBridge(new UserHandler(this)), JS_NAME);
        kuaiFu.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on unfiltered; telling its own request codes apart is left to
        // KuaiFu.
        kuaiFu.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers go to KuaiFu the same way, without checking requestCode here.
        kuaiFu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Example: after page A links to page B, the first back returns to A; the second closes
        // the activity, or with forbid_back_close does nothing and leaves the page open.
        if (webView.canGoBack()) webView.goBack();
        else if (!forbidBackClose) super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // KuaiFu is cleaned before super.onDestroy, while the activity and its WebView still
        // exist.
        kuaiFu.clean();
        super.onDestroy();
    }

    /** Exposes {@link IUserHandler} to the page; WebView only calls methods marked here. */
    public static class JsBridge {
        /**
         * The handler every bridge call forwards to; calls other than authIdentify and switchFloat
         * reach it on WebView's bridge thread, not the UI thread.
         */
        private final IUserHandler h;

        /**
         * Package-private, so only code in this package, such as onCreate, builds bridges.
         */
        JsBridge(IUserHandler h) {
            this.h = h;
        }

        /** Its failure path shows a toast, which needs the UI thread; WebView calls this on its own thread. */
        @JavascriptInterface public void authIdentify(String s) { InnerSdkManager.getInstance().runMainThread(() -> h.authIdentify(s)); }
        @JavascriptInterface public void changeAccount() { h.changeAccount(); }
        @JavascriptInterface public void loginRetUrl(String s) { h.loginRetUrl(s); }
        @JavascriptInterface public void logout() { h.logout(); }
        @JavascriptInterface public void resetToken() { h.resetToken(); }
        @JavascriptInterface public void selectAccountLogin(String u, String p) { h.selectAccountLogin(u, p); }
        @JavascriptInterface public void setToken(String s) { h.setToken(s); }
        /** The float ball's views belong to the UI thread; WebView calls this on its own thread. */
        @JavascriptInterface public void switchFloat(int s) { InnerSdkManager.getInstance().runMainThread(() -> h.switchFloat(s)); }
        /**
         * The getters run synchronously on the bridge thread and their return value goes straight
         * back to the calling script as a string.
         */
        @JavascriptInterface public String getAgent() { return h.getAgent(); }
        @JavascriptInterface public String getAppId() { return h.getAppId(); }
        @JavascriptInterface public String getClientId() { return h.getClientId(); }
        @JavascriptInterface public String getClientKey() { return h.getClientKey(); }
        @JavascriptInterface public String getRoleInfo() { return h.getRoleInfo(); }
        @JavascriptInterface public String getRsaKey() { return h.getRsaKey(); }
        @JavascriptInterface public String getToken() { return h.getToken(); }
    }
}
