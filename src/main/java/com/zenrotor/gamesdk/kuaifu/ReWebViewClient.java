/*
 * Decides for each navigation whether the WebView loads the url itself or passes it to another
 * app.
 */
package com.zenrotor.gamesdk.kuaifu;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps web links inside the WebView; other schemes (tel:, app links) go to the app that handles them. */
public class ReWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        // Returning false lets the WebView load http and https itself; a uri with no scheme goes
        // on to the intent path.
        if ("http".equals(scheme) || "https".equals(scheme)) return false;
        try {
            // NEW_TASK lets the start work even when the WebView's context is not an Activity;
            // when no app handles the scheme, the exception is swallowed.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
        }
        // True even when no app opened it, so the WebView never tries to load a non-web scheme.
        return true;
    }
}
