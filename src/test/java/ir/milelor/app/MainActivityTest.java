/*
 * Robolectric tests that start MainActivity and inspect its WebView through the shadow: one checks
 * the loaded asset page, the JavaScript bridge and the approvals notification channel, the other
 * checks how back presses are handed to the page.
 */
package ir.milelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.ValueCallback;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensThePageWithTheBridgeAndChannels() throws Exception {
        // setup() drives the activity through its start-up lifecycle, so the WebView, bridge and
        // channels exist before any assertion.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ShadowWebView web = shadowOf(activity.webView);
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        final DeviceBridge bridge = (DeviceBridge) web.getJavascriptInterface("DeviceBridge");
        assertEquals("unpaired", bridge.status());
        // An ftp address for the first argument is expected to be refused with "bad_input".
        assertEquals("bad_input", bridge.pair("ftp://host", "ticket", "phone"));
        try (InputStream page = activity.getAssets().open("index.html")) {
            // The page must call the bridge by the same name it is registered under, so renaming
            // either side fails here.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("DeviceBridge.pair("));
        }
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(Channels.APPROVALS));
    }

    @Test
    public void backAsksThePageFirst() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        final ShadowWebView web = shadowOf(activity.webView);
        assertEquals("onBack()", web.getLastEvaluatedJavascript());
        final ValueCallback<String> answer = web.getLastEvaluatedJavascriptCallback();
        // "1" means the page handled back, so the activity stays; "0" lets it finish.
        answer.onReceiveValue("1");
        assertFalse(activity.isFinishing());
        answer.onReceiveValue("0");
        assertTrue(activity.isFinishing());
    }
}
