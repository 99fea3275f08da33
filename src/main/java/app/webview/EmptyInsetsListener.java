/*
 * Insets listener for the root frame: it consumes the system window insets, so no view in the
 * frame pads itself for the system bars and the web view stays full size.
 */
package app.webview;

import android.view.View;
import android.view.WindowInsets;

public final class EmptyInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return insets.consumeSystemWindowInsets();
    }
}
