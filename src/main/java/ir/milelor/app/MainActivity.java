/*
 * The app's one screen: registers the notification channels and shows the page from the assets in
 * a WebView, with DeviceBridge as its JavaScript interface. Back goes to the page first.
 */
package ir.milelor.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    WebView webView;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Channels.ensure(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new DeviceBridge(this), "DeviceBridge");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }

    /** Called from the JavaScript thread, so the request goes to the UI thread. */
    void askNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        runOnUiThread(() -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1));
    }

    @Override
    public void onBackPressed() {
        webView.evaluateJavascript("onBack()", new BackCallback(this));
    }
}
