/*
 * Runs a command loop over the real app under Robolectric, one command at a time. A daemon reader
 * thread copies command lines into a queue and always ends it with "quit". The test thread
 * alternates pump with a 200 ms poll of that queue, so services, activities and notifications keep
 * advancing while no command arrives. The commands go to the same DeviceBridge instance the
 * WebView holds. The service controller, the start counter and the last printed notifications
 * persist across pumps, so a running service gets further start commands and only new or removed
 * notifications are printed.
 */
package ir.milelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.ValueCallback;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start, not a test: runs the app on Robolectric as its Android host. It opens MainActivity,
 * stands in for the page's script by calling the DeviceBridge with the commands read one a line
 * from the file or pipe that -Dapp.commands names, and between commands idles the main looper,
 * hands started services and activities to the app's real classes and prints notifications and
 * outside intents. Run as README says; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Created once in run; its WebView's JavaScript interface and its application shadow are what
     * every command and pump use.
     */
    MainActivity activity;
    ShadowApplication app;
    /**
     * Null until the first started service; replaced only after the previous instance stopped
     * itself.
     */
    ServiceController<DeviceLinkService> service;
    /**
     * Increments on each delivered start, giving each onStartCommand its own id.
     */
    int startId;
    /**
     * Notifications printed by the last pump, keyed "tag/id"; compared by object identity to spot
     * re-posts.
     */
    final Map<String, Notification> shown = new HashMap<>();

    @Test
    public void run() throws Exception {
        // Lets the reader block on the file or pipe while the main loop keeps pumping.
        final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        final Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("app.commands")))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line);
            } catch (Exception e) {
                System.out.println("commands: " + e);
            }
            // Appended after end of input or a read error, so the loop always ends.
            commands.add("quit");
        });
        // A daemon thread, so a pipe that never closes does not keep the JVM alive after "quit".
        reader.setDaemon(true);
        reader.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = shadowOf(activity.getApplication());
        final DeviceBridge bridge = (DeviceBridge) shadowOf(activity.webView).getJavascriptInterface("DeviceBridge");
        // A stored device id means the pairing is in place, so the page would show the console
        // rather than the pair form.
        boolean console = !bridge.deviceId().isEmpty();
        System.out.println("app open; page shows the " + (console ? "console" : "pair form"));
        while (true) {
            pump();
            // A timed poll, so pump runs at least every 200 ms even with no input; blank lines
            // only trigger another pump.
            final String line = commands.poll(200, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank()) continue;
            final String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "pair":
                    // Missing words become empty strings, so "pair" alone still calls the bridge
                    // and prints its answer.
                    final String answer = bridge.pair(w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "", w.length > 3 ? w[3] : "");
                    if (answer.startsWith("ok:")) console = true;
                    System.out.println(answer);
                    break;
                case "start": bridge.start(); System.out.println("started"); break;
                case "stop": bridge.stop(); System.out.println("stopped"); break;
                case "forget": bridge.forget(); System.out.println("forgotten"); break;
                case "status": System.out.println(bridge.status()); break;
                case "id": System.out.println(bridge.deviceId()); break;
                case "back":
                    activity.onBackPressed();
                    final ValueCallback<String> page = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
                    // Hands the callback the value the page would return: "1" while the console is
                    // shown, "0" otherwise; the "0" case then prints whether the activity started
                    // finishing.
                    page.onReceiveValue(console ? "1" : "0");
                    System.out.println(console ? "page closed its console" : "screen closed: " + activity.isFinishing());
                    console = false;
                    break;
                // Drops the leading "tap" and keeps the rest, spaces included, as the action
                // title.
                case "tap": tap(line.trim().substring(3).trim()); break;
                case "quit": System.out.println("bye"); return;
                default: System.out.println("commands: pair <url> <ticket> [name], start, stop, forget, status, id, back, tap <action>");
            }
        }
    }

    /** The host's part: idle the main looper, start what the app started, show notifications. */
    void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            // Mirrors Android: a live service gets another onStartCommand on the same instance,
            // and only a stopped one is created anew.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(DeviceLinkService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            // The app's own activities, such as DeviceLaunchActivity, are created for real; the
            // target a trampoline starts is picked up by this same loop, and since it belongs to
            // another component it is printed.
            if (intent.getComponent() != null && activity.getPackageName().equals(intent.getComponent().getPackageName())) {
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            } else {
                System.out.println("intent " + intent.getAction() + " " + intent.getData() + " " + intent.getExtras() + " " + intent.getPackage());
            }
        }
        final Map<String, Notification> now = new HashMap<>();
        for (StatusBarNotification sbn : shadowOf(activity.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            final String key = sbn.getTag() + "/" + sbn.getId();
            final Notification n = sbn.getNotification();
            now.put(key, n);
            // The same Notification object means nothing changed; a re-post under the same key is
            // a new object and prints again.
            if (shown.get(key) == n) continue;
            final StringBuilder actions = new StringBuilder();
            if (n.actions != null) for (Notification.Action a : n.actions) actions.append(" [").append(a.title).append(']');
            System.out.println("notification " + key + " (" + n.getChannelId() + "): " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
        }
        // Keys from the last pump that are no longer active are reported as removed before shown
        // is replaced.
        for (String key : shown.keySet()) if (!now.containsKey(key)) System.out.println("notification " + key + " removed");
        shown.clear();
        shown.putAll(now);
    }

    /** Presses the action of that title on the newest notification that has one. */
    void tap(String title) throws Exception {
        final StatusBarNotification[] all = shadowOf(activity.getSystemService(NotificationManager.class)).getActiveNotifications();
        StatusBarNotification newest = null;
        for (StatusBarNotification sbn : all) {
            if (sbn.getNotification().actions == null) continue;
            for (Notification.Action a : sbn.getNotification().actions) {
                // The match is case-insensitive, and with ">=" a tie in post time goes to the
                // later notification in the array.
                if (title.equalsIgnoreCase(String.valueOf(a.title)) && (newest == null || sbn.getPostTime() >= newest.getPostTime())) newest = sbn;
            }
        }
        if (newest == null) {
            System.out.println("no notification has " + title);
            return;
        }
        for (Notification.Action a : newest.getNotification().actions) {
            // Every action with that title on the chosen notification is sent, not only the first.
            if (title.equalsIgnoreCase(String.valueOf(a.title))) a.actionIntent.send();
        }
        System.out.println("tapped " + title + " on " + newest.getTag() + "/" + newest.getId());
    }
}
