/*
 * Page client that keeps the web view on the app's own https site. It stops pages outside that
 * site, turns main-frame and certificate failures into the activity's error screen, and decides
 * per request whether a URL loads, is blocked, or opens in a browser.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import fun.dopt.app.MainActivity;

public final class PageClient extends WebViewClient {
    public final MainActivity activity;

    public PageClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Second check after shouldOverrideUrlLoading: any page outside the app site that starts
        // loading is stopped and replaced by the error screen.
        if (!MainActivity.isAppUrl(Uri.parse(url))) {
            view.stopLoading();
            MainActivity.showError(activity, "无法在应用内打开此页面。");
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored, and an error screen already showing keeps its message.
        if (request.isForMainFrame() && activity.errorLayout.getVisibility() != View.VISIBLE) {
            MainActivity.showError(activity, "暂时无法连接官网，请检查网络后重试。");
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The load is always cancelled, but the error screen appears only for the app site, so
        // certificate problems on other hosts stay silent.
        handler.cancel();
        if (error.getUrl() != null && MainActivity.isAppUrl(Uri.parse(error.getUrl()))) {
            MainActivity.showError(activity, "无法验证官网连接，请稍后重试。");
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning false lets the web view load the URL, and true suppresses it; main-frame http
        // links, for example, are dropped.
        if (request.isForMainFrame()) {
            if (MainActivity.isAppUrl(uri)) {
                return false;
            }
            if (!MainActivity.isHttpsUrl(uri)) {
                return true;
            }
            // Other https pages are handed to an external browser
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "找不到可打开此链接的浏览器", Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        // Subframes load only https or about: URLs, so an http iframe returns true and is blocked.
        return !"about".equals(uri.getScheme()) && !MainActivity.isHttpsUrl(uri);
    }
}
