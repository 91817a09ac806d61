/*
 * Checks that BrowserActivity loads exactly the address it is given as the launching intent's
 * data, by reading the last URL the shadowed WebView was asked to load.
 */
package com.vellavik.girl;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.oblenia.a0007.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void loadsTheIntentsAddress() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/index.html?f=t"));
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();

        WebView webView = (WebView)activity.findViewById(R.id.webview);
        assertEquals("http://apps.example/index.html?f=t", shadowOf(webView).getLastLoadedUrl());
    }
}
