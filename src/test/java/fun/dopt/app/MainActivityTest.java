/*
 * Launches MainActivity under Robolectric as Android does and drives the clients it attached: one
 * test a job, then the URL rules they rest on.
 */
package fun.dopt.app;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static fun.dopt.app.MainActivity.HOME_URL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import app.webview.BackInvokedHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts from a fully launched activity and works through the web view's own
 * WebViewClient and WebChromeClient taken from the Robolectric shadow, so it exercises the objects
 * the activity attached rather than copies of them.
 */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    /**
     * Kept so a test can drive the rest of the lifecycle; the file-upload test calls destroy
     * through it to check that pending choosers are answered.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * Read back from the shadow after setup, so every test calls the client MainActivity
     * registered during onCreate.
     */
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void launch() {
        // Stands in for a device that honours the manifest's enableOnBackInvokedCallback.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // setup runs create, start, postCreate, resume and visible, so the web view has already
        // started its first load and the back callback is registered.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.webView;
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void startShowsLockedDownWebViewOnHome() {
        // The three views share one FrameLayout parent, and their child order decides stacking:
        // the error layout is last and so drawn over the web view and progress bar.
        FrameLayout root = (FrameLayout) webView.getParent();
        assertEquals(Arrays.asList(webView, activity.progressBar, activity.errorLayout),
                Arrays.asList(root.getChildAt(0), root.getChildAt(1), root.getChildAt(2)));
        // xxhdpi has density 3.0, so 9 pixels means the bar's height is 3dp.
        assertEquals(9, activity.progressBar.getLayoutParams().height);
        assertEquals(GONE, activity.errorLayout.getVisibility());
        // The 60 and 40 pixel bars must come out of dispatch with a top inset of 0, which shows
        // the root's listener consumed them before any child could pad itself.
        WindowInsets bars = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 60, 0, 40)).build();
        assertEquals(0, root.dispatchApplyWindowInsets(bars).getSystemWindowInsetTop());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess()
                || settings.getJavaScriptCanOpenWindowsAutomatically());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(webView));
        assertEquals(HOME_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksStayOnSiteOrOpenInBrowser() {
        // Only main-frame requests go through the site rule: an https page on portal.example stays
        // in the view (false), while another https host is handed to the browser (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/news", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/", true)));
        // getNextStartedActivity removes the intent it returns, so the later assertNull proves the
        // http request opened nothing.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://other.example/", browser.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://portal.example/", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With activity checking on, an intent that nothing resolves throws instead of succeeding,
        // so the next off-site link takes the no-browser path and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/", true)));
        assertEquals("找不到可打开此链接的浏览器", ShadowToast.getTextOfLatestToast());
        // Subresource requests pass when they are https or about:blank and are blocked as plain
        // http, whatever their host.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://cdn.example/f", false)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("about:blank", false)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://cdn.example/f", false)));
    }

    @Test
    public void offSitePageIsStopped() {
        client.onPageStarted(webView, "https://portal.example/news", null);
        assertEquals(GONE, activity.errorLayout.getVisibility());
        // A page that starts off the site, even without passing through shouldOverrideUrlLoading,
        // still swaps in the error screen.
        client.onPageStarted(webView, "https://other.example/", null);
        assertError("无法在应用内打开此页面。");
    }

    @Test
    public void mainFrameLoadErrorShowsErrorScreen() {
        // A failed subresource, marked not main-frame, leaves the page alone.
        client.onReceivedError(webView, request("https://portal.example/app.js", false), null);
        assertEquals(GONE, activity.errorLayout.getVisibility());
        client.onReceivedError(webView, request(HOME_URL, true), null);
        assertError("暂时无法连接官网，请检查网络后重试。");
        // An error screen already showing a certificate message keeps it when a main-frame load
        // error follows; the second assertion expects the older text, not the connection message.
        MainActivity.showError(activity, "无法验证官网连接，请稍后重试。");
        client.onReceivedError(webView, request(HOME_URL, true), null);
        assertError("无法验证官网连接，请稍后重试。");
    }

    @Test
    public void certificateErrorIsCancelledAndShownOnlyForSite() {
        for (String url : new String[] {"https://cdn.example/", HOME_URL}) {
            // A fresh handler each pass, so wasCancelCalled reflects only that certificate error.
            SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
            client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
            assertTrue(shadowOf(handler).wasCancelCalled());
            // The error is cancelled for every URL, but the screen appears only for the home URL;
            // the cdn pass must leave it hidden.
            assertEquals(url.equals(HOME_URL) ? VISIBLE : GONE, activity.errorLayout.getVisibility());
        }
        assertError("无法验证官网连接，请稍后重试。");
    }

    @Test
    public void progressBarFollowsProgress() {
        chrome.onProgressChanged(webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        assertEquals(VISIBLE, activity.progressBar.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(GONE, activity.progressBar.getVisibility());
        MainActivity.showError(activity, "暂时无法连接官网，请检查网络后重试。");
        // While the error screen is up, progress events below 100 must not bring the bar back.
        chrome.onProgressChanged(webView, 50);
        assertEquals(GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void retryReloadsHome() {
        webView.loadUrl("https://portal.example/failed");
        client.onReceivedError(webView, request("https://portal.example/failed", true), null);
        // Child 1 of the error layout is the retry control; clicking it restores the web view and
        // bar and loads the home URL, not the page that failed.
        activity.errorLayout.getChildAt(1).performClick();
        assertEquals(Arrays.asList(GONE, VISIBLE, VISIBLE), Arrays.asList(activity.errorLayout.getVisibility(),
                webView.getVisibility(), activity.progressBar.getVisibility()));
        assertEquals(HOME_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThenFinishesBothWays() {
        for (boolean gesture : new boolean[] {false, true}) {
            // The button pass uses a fresh activity, so both passes start from clean history and
            // an unfinished activity.
            MainActivity main = gesture ? activity : Robolectric.buildActivity(MainActivity.class).setup().get();
            // The top callback on the window's dispatcher must be the app's handler, which shows
            // its registration reached the platform dispatcher.
            OnBackInvokedCallback top = ((WindowOnBackInvokedDispatcher) main.getWindow().getDecorView()
                    .getViewRootImpl().getOnBackInvokedDispatcher()).getTopCallback();
            assertTrue(top instanceof BackInvokedHandler);
            Runnable back = gesture ? top::onBackInvoked : main::onBackPressed;
            // Two entries give the view one step of history, so the first back goes back and the
            // second finds none and finishes.
            shadowOf(main.webView).pushEntryToHistory(HOME_URL);
            shadowOf(main.webView).pushEntryToHistory("https://portal.example/next");
            MainActivity.showError(main, "暂时无法连接官网，请检查网络后重试。");
            back.run();
            assertEquals(1, shadowOf(main.webView).getGoBackInvocations());
            assertEquals(GONE, main.errorLayout.getVisibility());
            assertEquals(VISIBLE, main.webView.getVisibility());
            assertFalse(main.isFinishing());
            back.run();
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void fileUploadPassesOnlyContentFilesFromSitePages() {
        List<Uri[]> first = choose();
        // The picker is started for result with request code 21, the code later results must
        // carry.
        assertEquals(21, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Opening a second chooser while the first waits answers the first with null, checked in
        // the closing loop.
        List<Uri[]> second = choose();
        Uri[] picked = {Uri.parse("content://media/external/images/1"), Uri.parse("content://media/external/video/2")};
        ClipData clip = ClipData.newRawUri(null, picked[0]);
        clip.addItem(new ClipData.Item(picked[1]));
        Intent two = new Intent();
        two.setClipData(clip);
        // The two content URIs arrive as ClipData and reach the second callback in their original
        // order.
        activity.onActivityResult(21, Activity.RESULT_OK, two);
        assertArrayEquals(picked, second.get(0));

        List<Uri[]> file = choose();
        // A file: URI is dropped and the callback answered with null instead.
        activity.onActivityResult(21, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        List<Uri[]> cancelled = choose();
        activity.onActivityResult(21, Activity.RESULT_CANCELED, null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        List<Uri[]> noPicker = choose();
        // When no picker resolves, the callback is answered at once and not kept.
        assertNull(activity.filePathCallback);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        List<Uri[]> pending = choose();
        webView.loadUrl("https://other.example/upload");
        List<Uri[]> offSite = choose();
        // Destroying the activity settles whatever chooser is still open; the loop requires only
        // that every callback got exactly one null, not which step sent it.
        controller.destroy();
        for (List<Uri[]> answers : Arrays.asList(first, file, cancelled, noPicker, pending, offSite)) {
            assertEquals(Collections.singletonList((Uri[]) null), answers);
        }
    }

    @Test
    public void urlRules() {
        assertTrue(MainActivity.isAppUrl(Uri.parse("https://PORTAL.Example/a")));
        // An explicit port 443 matches the default https port, and host case is ignored.
        assertTrue(MainActivity.isAppUrl(Uri.parse("https://portal.example:443/")));
        assertFalse(MainActivity.isAppUrl(Uri.parse("https://www.portal.example/")));
        assertFalse(MainActivity.isAppUrl(Uri.parse("http://portal.example/")));
        assertTrue(MainActivity.isHttpsUrl(Uri.parse("https://other.example/")));
        // isHttpsUrl rejects a non-default port, user info, and an opaque https: URI that has no
        // host.
        assertFalse(MainActivity.isHttpsUrl(Uri.parse("https://other.example:8443/")));
        assertFalse(MainActivity.isHttpsUrl(Uri.parse("https://user@other.example/")));
        assertFalse(MainActivity.isHttpsUrl(Uri.parse("https:other.example")));
    }

    private List<Uri[]> choose() {
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        // onShowFileChooser returns true in every case, even when it answers at once with null.
        assertTrue(chrome.onShowFileChooser(webView, answers::add, params));
        return answers;
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed URL and every other method, isForMainFrame
        // included, with the mainFrame flag.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private void assertError(String message) {
        // The error state hides the web view as INVISIBLE rather than GONE and removes the
        // progress bar.
        assertEquals(Arrays.asList(VISIBLE, View.INVISIBLE, GONE), Arrays.asList(activity.errorLayout.getVisibility(),
                webView.getVisibility(), activity.progressBar.getVisibility()));
        assertEquals(message, activity.errorText.getText().toString());
    }
}
