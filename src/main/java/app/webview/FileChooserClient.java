/*
 * Chrome client that drives the top progress bar and answers file-picker requests from pages. A
 * picker request parks its callback in the activity's filePathCallback and starts a picker
 * activity; onActivityResult later answers that callback under request code 21.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import fun.dopt.app.MainActivity;

public final class FileChooserClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        activity.progressBar.setProgress(progress);
        // The bar is hidden at 100, and also while the error layout is shown, so a late progress
        // event cannot cover the error screen.
        activity.progressBar.setVisibility(progress < 100 && activity.errorLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        String pageUrl = view.getUrl() == null ? "" : view.getUrl();
        // Only pages of the app's own site may open the file chooser
        if (!MainActivity.isAppUrl(Uri.parse(pageUrl))) {
            callback.onReceiveValue(null);
            return true;
        }
        // Only one pending callback is kept, so an older one is answered with null and its page
        // stops waiting.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = callback;
        try {
            activity.startActivityForResult(params.createIntent(), 21);
            return true;
        } catch (ActivityNotFoundException e) {
            // The stored callback is cleared so it is answered only here, not again in
            // onActivityResult.
            activity.filePathCallback = null;
            callback.onReceiveValue(null);
            return true;
        }
    }
}
