/*
 * A WebChromeClient that hands the page's file chooser to a callback object supplied at
 * construction.
 */
package com.zenrotor.gamesdk.kuaifu;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Hands a page's file chooser (an {@code <input type="file">}) to {@link OpenFileChooserCallBack}. */
public class ReWebChomeClient extends WebChromeClient {
    /**
     * Implemented by the screen that owns the WebView; openFileChooserCallBackAndroid5 answers
     * onShowFileChooser.
     */
    public interface OpenFileChooserCallBack {
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

        boolean openFileChooserCallBackAndroid5(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams);
    }

    /**
     * Must not be null; onShowFileChooser calls it without a check.
     */
    private final OpenFileChooserCallBack callBack;

    public ReWebChomeClient(OpenFileChooserCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The callback's return value goes back to WebView unchanged. True means the callback owns
        // filePathCallback and must eventually call it, with null to cancel; false means not
        // handled.
        return callBack.openFileChooserCallBackAndroid5(webView, filePathCallback, fileChooserParams);
    }
}
