/*
 * Declares what the WebViews and the page bridge report back: file choosing, progress, loading,
 * account, video, link, download and preview events. getWebView is the one member that returns a
 * value, giving the WebView kept for each BrowserType.
 */
package com.callback;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.model.BrowserType;
import com.model.User;

/**
 * Events of the WebViews and of the page bridge, served by the main screen.
 */
public interface BrowserCallback {

    void onShowFileChooser(ValueCallback<Uri> callback, String acceptType, String capture);

    void onProgressChanged(WebView webView, int progress);

    void onUserChanged(User user);

    void onVideoFound(String url);

    WebView getWebView(BrowserType type);

    void onLoadingStarted();

    void onInterstitialRequested();

    void onLoadingFinished();

    void onLoggedOut();

    void onUserDetected(String userId);

    void openLink(String url);

    void onDownload(String message, boolean allow);

    void onPreview(String url);
}
