/*
 * Builds the whole UI in code: a full-size web view, a thin top progress bar and an error layout
 * stacked in one frame and switched by visibility. The client and listener classes read and change
 * these public fields directly and share the static URL checks and showError. Because every
 * callback assumes the fields are set, onCreate creates the views before it attaches the clients
 * and loads the home page.
 */
package fun.dopt.app;

import app.webview.BackInvokeCompat;
import app.webview.BackInvokedHandler;
import app.webview.EmptyInsetsListener;
import app.webview.FileChooserClient;
import app.webview.PageClient;
import app.webview.RetryClickListener;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class MainActivity extends Activity {
    public static final String HOME_URL = "https://portal.example/";
    public WebView webView;
    public ProgressBar progressBar;
    public LinearLayout errorLayout;
    public TextView errorText;
    /**
     * Pending file-picker callback, set by FileChooserClient and answered and cleared by
     * onActivityResult.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Host match ignores case, so an uppercase host still counts, but a subdomain does not.
     */
    public static boolean isAppUrl(Uri parsed) {
        return isHttpsUrl(parsed) && "portal.example".equalsIgnoreCase(parsed.getHost());
    }

    /**
     * Port must be absent or 443, so an https URL with port 8443 or with user info before the host
     * fails.
     */
    public static boolean isHttpsUrl(Uri parsed) {
        return "https".equalsIgnoreCase(parsed.getScheme())
                && parsed.isHierarchical()
                && parsed.getHost() != null
                && !parsed.getHost().isEmpty()
                && parsed.getUserInfo() == null
                && (parsed.getPort() == -1 || parsed.getPort() == 443);
    }

    public static void showError(MainActivity activity, String message) {
        activity.progressBar.setVisibility(View.GONE);
        // The web view is set to INVISIBLE rather than GONE, so it keeps its layout while the
        // error layout covers it.
        activity.webView.setVisibility(View.INVISIBLE);
        activity.errorText.setText(message);
        activity.errorLayout.setVisibility(View.VISIBLE);
    }

    public final void handleBack() {
        // With history, going back also clears any error screen; without history, the activity
        // finishes.
        if (webView.canGoBack()) {
            errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.goBack();
            return;
        }
        finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 21 must match the request in FileChooserClient, and the callback is cleared before
        // it is answered so it is used only once.
        if (requestCode != 21 || filePathCallback == null) {
            return;
        }
        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
        // Only content:// results are passed to the page
        if (result != null) {
            for (Uri uri : result) {
                if (uri == null || !"content".equals(uri.getScheme())) {
                    result = null;
                    break;
                }
            }
        }
        callback.onReceiveValue(result);
    }

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    public final int dpToPx(int value) {
        // Example: 3 dp at density 2.75 gives 8.25, which rounds to 8 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xfff3f5f9);
        root.setOnApplyWindowInsetsListener(new EmptyInsetsListener());

        webView = new WebView(this);
        // Children added later draw above earlier ones, so the bar and the error layout sit over
        // the web view.
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(
                progressBar,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(3), Gravity.TOP)
        );

        errorLayout = new LinearLayout(this);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setBackgroundColor(0xfff3f5f9);
        int padding = dpToPx(20);
        int edge = dpToPx(26);
        errorLayout.setPadding(edge, padding, edge, padding);
        errorText = new TextView(this);
        errorText.setGravity(Gravity.CENTER);
        errorText.setTextSize(16);
        errorText.setTextColor(0xff2f2846);
        errorLayout.addView(errorText);
        Button retry = new Button(this);
        retry.setText("重新打开");
        retry.setOnClickListener(new RetryClickListener(this));
        errorLayout.addView(retry);
        root.addView(errorLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);
        // The back-invoked dispatcher exists from API 33; older versions use onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackInvokeCompat.registerCallback(getOnBackInvokedDispatcher(), new BackInvokedHandler(this));
        }
        WebView.setWebContentsDebuggingEnabled(false);

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on, while file and content access, mixed content,
        // automatic window opening and third-party cookies are off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new PageClient(this));
        webView.setWebChromeClient(new FileChooserClient(this));

        errorLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(HOME_URL);
    }

    @Override
    public final void onDestroy() {
        // A pending picker callback is answered with null so its page is not left waiting.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        ((FrameLayout) webView.getParent()).removeView(webView);
        webView.destroy();
        super.onDestroy();
    }
}
