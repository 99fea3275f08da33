/*
 * Back callback for the platform back-invoked dispatcher; each back gesture goes to the activity's
 * handleBack, the same path onBackPressed takes.
 */
package app.webview;

import android.window.OnBackInvokedCallback;

import fun.dopt.app.MainActivity;

public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        activity.handleBack();
    }
}
