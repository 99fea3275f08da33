/*
 * Stand-in for the device's WebView engine, which answers WebChromeClient.FileChooserParams
 * .parseResult on a phone and is absent under Robolectric: this shadow turns a picker's result
 * into the URIs it names. Compiled into the tests only and enabled in robolectric.properties.
 */
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public final class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        ClipData clip = intent.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
            return uris;
        }
        return intent.getData() == null ? null : new Uri[] {intent.getData()};
    }
}
