/*
 * Gives page JavaScript control over pairing and the link service. pair validates its inputs,
 * redeems the ticket through DeviceLinkService, and on an "ok:" result asks for notification
 * permission and starts the service; the other methods start, stop, wipe or report through the
 * service's preferences and static state.
 */
package ir.milelor.app;

import android.os.Build;
import android.webkit.JavascriptInterface;

/** JS interface for pairing and the session lifecycle. */
public class DeviceBridge {
    final MainActivity activity;
    DeviceBridge(MainActivity act) { activity = act; }

    static boolean okBase(String url) {
        return url != null && url.matches("https?://[A-Za-z0-9.:\\-\\[\\]]+(/[A-Za-z0-9._\\-/]*)?");
    }

    /** Redeem a pairing ticket. Returns the service's result, or bad_input. */
    @JavascriptInterface
    public String pair(String baseUrl, String ticket, String name) {
        // Length is checked before trimming, so surrounding spaces count toward the 4 to 64 range.
        if (!okBase(baseUrl) || ticket == null || ticket.length() < 4 || ticket.length() > 64) return "bad_input";
        String r = DeviceLinkService.pair(activity, baseUrl, ticket.trim(),
                (name == null || name.isEmpty()) ? Build.MODEL : name);
        if (r.startsWith("ok:")) {
            activity.askNotificationPermission();
            DeviceLinkService.start(activity);
        }
        return r;
    }

    @JavascriptInterface
    public void start() { DeviceLinkService.start(activity); }

    @JavascriptInterface
    public void stop() { DeviceLinkService.kill(activity); }

    /** Stop the service and wipe the stored link preferences. */
    @JavascriptInterface
    public void forget() {
        DeviceLinkService.kill(activity);
        DeviceLinkService.prefs(activity).edit().clear().apply();
    }

    /** Live link state for the console screen. */
    @JavascriptInterface
    public String status() {
        // Without a stored token the answer is "unpaired", whatever the service's state field
        // says.
        if (DeviceLinkService.prefs(activity).getString("token", null) == null) return "unpaired";
        return DeviceLinkService.state;
    }

    @JavascriptInterface
    public String deviceId() {
        return DeviceLinkService.prefs(activity).getString("device_id", "");
    }
}
