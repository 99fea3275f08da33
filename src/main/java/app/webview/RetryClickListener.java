/*
 * Retry button handler: hides the error layout, shows the web view and progress bar again, and
 * reloads the home page rather than the page that failed.
 */
package app.webview;

import android.view.View;

import fun.dopt.app.MainActivity;

public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.errorLayout.setVisibility(View.GONE);
        activity.webView.setVisibility(View.VISIBLE);
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.webView.loadUrl(MainActivity.HOME_URL);
    }
}
