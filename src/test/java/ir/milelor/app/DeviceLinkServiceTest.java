/*
 * Runs DeviceLinkService against a MockWebServer that first answers the pair POST and then
 * upgrades to a WebSocket acting as the host. Frames the phone sends are pushed into a queue by
 * the server's listener; the host's end of the socket is kept so tests can send frames back.
 * pairAndStart pairs through the bridge and then builds and starts the service from the intent
 * Robolectric recorded. next and awaitStatus wait on the live socket with timeouts, so each
 * assertion follows the real order of frames.
 */
package ir.milelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** The link service through the bridge, against a local host over HTTP and a real WebSocket. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkServiceTest {
    /**
     * Started in open and shut down in close; its responses are consumed in enqueue order.
     */
    final MockWebServer server = new MockWebServer();
    /**
     * Filled on the server's WebSocket thread with raw frames, plus the literal "closed" when the
     * phone closes the socket.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Set in the server's onOpen; volatile because the test thread reads it to send host frames.
     */
    volatile WebSocket host;
    MainActivity activity;
    DeviceBridge bridge;
    ShadowApplication app;

    @Before
    public void open() throws Exception {
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (DeviceBridge) shadowOf(activity.webView).getJavascriptInterface("DeviceBridge");
        app = shadowOf(activity.getApplication());
    }

    @After
    public void close() throws Exception {
        // Clears the stored pairing after each test.
        bridge.forget();
        server.shutdown();
    }

    /** Pairs with the local host and starts the service the bridge asked for. */
    ServiceController<DeviceLinkService> pairAndStart() {
        // The first response answers the pair POST; the second upgrades the service's WebSocket
        // request, so the order matters.
        server.enqueue(new MockResponse().setBody("{\"device_id\":\"d1\",\"token\":\"t1\"}"));
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) { host = ws; }
            @Override public void onMessage(WebSocket ws, String text) { received.add(text); }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                received.add("closed");
            }
        }));
        assertEquals("ok:d1", bridge.pair(server.url("/").toString(), "ticket-1", "phone"));
        // Robolectric only records the start, so the test builds the service from that intent and
        // delivers the first onStartCommand itself.
        final Intent started = app.getNextStartedService();
        return Robolectric.buildService(DeviceLinkService.class, started).create().startCommand(0, 1);
    }

    String next(String kind) throws Exception {
        final String frame = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no " + kind, frame);
        // "closed" is checked literally; every other frame is parsed and its kind must match.
        if (!frame.equals(kind)) assertEquals(kind, new JSONObject(frame).optString("kind"));
        return frame;
    }

    void awaitStatus(String status) throws Exception {
        // Polls up to 250 × 20 ms, about five seconds, then asserts so a timeout reports the
        // status that was last seen.
        for (int i = 0; i < 250 && !status.equals(bridge.status()); i++) Thread.sleep(20);
        assertEquals(status, bridge.status());
    }

    void send(String kind, String fields) {
        // Frames carry DeviceLink.LINK_VERSION; DeviceLinkTest shows that any other "v" is
        // rejected.
        host.send("{\"v\":\"" + DeviceLink.LINK_VERSION + "\",\"kind\":\"" + kind + "\"" + fields + "}");
    }

    @Test
    public void pairingIsRefusedWithTheHostsErrorAndStoresNothing() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(403).setBody("{\"error\":\"bad_ticket\"}"));
        assertEquals("bad_ticket", bridge.pair(server.url("/").toString(), "ticket-0", ""));
        // Confirms the trailing slash of server.url("/") did not lead to a doubled slash in the
        // path.
        assertEquals("/api/devices/pair", server.takeRequest().getPath());
        assertEquals("unpaired", bridge.status());
        assertNull(app.getNextStartedService());
    }

    @Test
    public void aPairedLinkGoesLiveAnswersTheHostAndStopsHere() throws Exception {
        final DeviceLinkService service = pairAndStart().get();
        // By this point a POST_NOTIFICATIONS request was recorded on the activity.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("d1", bridge.deviceId());
        // Skips the pair POST; the second request is the WebSocket upgrade, which must carry the
        // stored token.
        server.takeRequest();
        assertEquals("Bearer t1", server.takeRequest().getHeader("Authorization"));
        next("session.start");
        send("session.state", ",\"active\":true");
        awaitStatus("active");
        send("ping", "");
        next("pong");

        // A grant for every capability up to risk 3 lets the following device_call run without an
        // approval.
        send("policy.snapshot", ",\"grants\":[{\"bot_id\":\"b\",\"capability\":\"*\",\"max_risk\":3}]");
        next("policy.ack");
        send("mcp", ",\"message\":{\"id\":5,\"method\":\"tools/call\",\"params\":{\"name\":\"device_call\",\"arguments\":{\"bot_id\":\"b\",\"to\":\"+98 21 1234\"}}}");
        assertTrue(next("mcp").contains("\"ok\":true"));
        // The call reaches the phone through the DeviceLaunchActivity trampoline; creating it
        // starts the real dial intent.
        final Intent trampoline = app.getNextStartedActivity();
        assertEquals(DeviceLaunchActivity.class.getName(), trampoline.getComponent().getClassName());
        Robolectric.buildActivity(DeviceLaunchActivity.class, trampoline).setup();
        final Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+98 21 1234", dial.getData().getSchemeSpecificPart());

        bridge.stop();
        // A local stop sends device.kill before closing, so the host sees it first.
        next("device.kill");
        next("closed");
        assertEquals("stopped", bridge.status());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void approvalsShowAsNotificationsWhoseActionsAnswerTheHost() throws Exception {
        final ServiceController<DeviceLinkService> service = pairAndStart();
        next("session.start");
        send("session.state", ",\"active\":true");
        awaitStatus("active");
        send("approval.show", ",\"approval_id\":\"ap1\",\"title\":\"Send SMS?\",\"writable\":true");
        // The pong's arrival shows the earlier approval.show frame was handled, so the
        // notification can be checked.
        send("ping", "");
        next("pong");
        final NotificationManager nm = activity.getSystemService(NotificationManager.class);
        final Notification shown = shadowOf(nm).getNotification("ap1", 2);
        assertEquals(Channels.APPROVALS, shown.getChannelId());
        // Feeding the saved intent of the "Always" action to startCommand does what tapping that
        // action would.
        final Intent always = shadowOf(shown.actions[1].actionIntent).getSavedIntent();
        service.withIntent(always).startCommand(0, 2);
        final JSONObject answer = new JSONObject(next("approval.answer"));
        assertEquals("approve", answer.getString("decision"));
        // A writable approval answered through "Always" still goes out with always false.
        assertEquals("writable approvals are never always", false, answer.getBoolean("always"));
        send("approval.decided", ",\"approval_id\":\"ap1\",\"status\":\"approved\"");
        send("session.kill", "");
        next("closed");
        // approval.decided removed the notification before session.kill closed the link.
        assertNull(shadowOf(nm).getNotification("ap1", 2));
        assertEquals("stopped", bridge.status());
        bridge.forget();
        assertEquals("unpaired", bridge.status());
    }
}
