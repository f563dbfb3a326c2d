/*
 * The foreground service behind the link: pair redeems a ticket over HTTP and stores the device's
 * id and token; the service opens the WebSocket to the host, feeds its frames through one
 * DeviceLink, and provides that link's Phone (system intents through DeviceLaunchActivity) and
 * Listener (approval notifications whose actions answer over the socket).
 */
package ir.milelor.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Keeps the device linked to its host as a foreground service. pair posts a ticket over the shared
 * OkHttp client and saves the device id, token and base URL in private preferences. A later start
 * runs onStartCommand, which posts the ongoing notification and opens a WebSocket authorised with
 * that token. Every socket frame goes through the one DeviceLink made in onCreate, and replies
 * return on the same socket. The link calls back here to launch system intents through
 * DeviceLaunchActivity and to post or cancel approval notifications, whose buttons come back as
 * "answer" starts; end is the one way down, and the static running and state fields let static
 * callers and late socket callbacks tell whether this instance is still live.
 */
public final class DeviceLinkService extends Service implements DeviceLink.Phone, DeviceLink.Listener {
    /**
     * One client serves both the pairing POST and the WebSocket, so both use its connection pool
     * and dispatcher threads.
     */
    static final OkHttpClient HTTP = new OkHttpClient();
    /** connecting, active, the link's end reason, or stopped when no service runs. */
    static volatile String state = "stopped";
    /**
     * Set in onCreate and cleared by end; kill and update check it, so a stopped instance neither
     * acts nor overwrites state.
     */
    private static volatile DeviceLinkService running;

    private DeviceLink link;
    /**
     * Written on the main thread and on OkHttp's threads, hence volatile; null means no socket is
     * open.
     */
    private volatile WebSocket socket;

    /**
     * Holds the keys device_id, token and base_url that pair writes and connect reads back.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("device_link", Context.MODE_PRIVATE);
    }

    /** Redeems a pairing ticket; blocks. Returns ok:<device_id>, the host's error or a short code. */
    static String pair(Context ctx, String baseUrl, String ticket, String name) {
        try {
            final String body = new JSONObject().put("ticket", ticket).put("name", name).toString();
            final Request request = new Request.Builder().url(baseUrl.replaceAll("/+$", "") + "/api/devices/pair")
                    .post(RequestBody.create(body, MediaType.get("application/json"))).build();
            try (Response response = HTTP.newCall(request).execute()) {
                final String text = response.body().string();
                // A body that is not JSON, such as an HTML error page, becomes an empty object, so
                // a failure falls back to http_<code>, for example http_502.
                final JSONObject answer = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
                if (!response.isSuccessful()) return answer.optString("error", "http_" + response.code());
                // A 2xx answer lacking device_id or token throws JSONException here, which the
                // generic catch turns into bad_answer, and nothing is stored.
                final String id = answer.getString("device_id");
                prefs(ctx).edit().putString("device_id", id).putString("token", answer.getString("token"))
                        .putString("base_url", baseUrl).apply();
                return "ok:" + id;
            }
        } catch (java.io.IOException e) {
            // Errors thrown by execute or while reading the body land here, before the generic
            // catch.
            return "unreachable";
        } catch (Exception e) {
            return "bad_answer";
        }
    }

    static void start(Context ctx) {
        ctx.startForegroundService(new Intent(ctx, DeviceLinkService.class));
    }

    /** Local kill: device.kill to the host, socket closed, service stopped. */
    static void kill(Context ctx) {
        final DeviceLinkService service = running;
        // Queues device.kill on the open socket before closing it; with no running service only
        // state changes.
        if (service != null) service.end(service.link.killFrame());
        state = "stopped";
    }

    /** Starts the target that a Phone call handed to DeviceLaunchActivity. */
    static void launchPending(Activity activity, Intent intent) {
        final Intent target = intent.getParcelableExtra("target");
        if (target != null) activity.startActivity(target);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        link = new DeviceLink(this, this);
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like a plain start.
        final String action = intent == null ? null : intent.getAction();
        if ("stop".equals(action)) {
            // The foreground notification's Stop button arrives here through action("stop", null,
            // 0).
            kill(this);
        } else if ("answer".equals(action)) {
            final WebSocket ws = socket;
            // The frame is the answer built when the approval notification was posted; with no
            // open socket the tap is dropped.
            if (ws != null) ws.send(intent.getStringExtra("frame"));
        } else {
            // A startForegroundService start must reach startForeground promptly, so every plain
            // start posts notification 1; approval notifications use id 2.
            startForeground(1, new Notification.Builder(this, Channels.WORK)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle(DeviceLink.INDICATOR_LABEL).setOngoing(true)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", action("stop", null, 0))
                    .build());
            connect();
        }
        // The system does not recreate the service after killing it; the user has to start it
        // again.
        return START_NOT_STICKY;
    }

    /** Re-arms the link on the open socket, or opens one; without a token nothing connects. */
    private void connect() {
        final SharedPreferences p = prefs(this);
        final String token = p.getString("token", null);
        final WebSocket open = socket;
        if (token == null) {
            // Unpaired: the service stops at once instead of connecting.
            end(null);
        } else if (open != null) {
            // A repeat start on a live socket only sends a fresh session.start, because the link
            // accepts an active session only after userStart.
            open.send(link.userStart().toString());
            update();
        } else {
            state = "connecting";
            // The listener callbacks below run on OkHttp's threads, not on the main thread.
            socket = HTTP.newWebSocket(new Request.Builder()
                    .url(DeviceLink.linkUrl(p.getString("base_url", ""), p.getString("device_id", "")))
                    .header("Authorization", "Bearer " + token).build(), new WebSocketListener() {
                @Override
                public void onOpen(WebSocket ws, Response response) {
                    ws.send(link.userStart().toString());
                    update();
                }

                @Override
                public void onMessage(WebSocket ws, String text) {
                    // Replies, including those of calls that finish later, go out on the socket
                    // the frame came in on.
                    link.dispatch(text, reply -> ws.send(reply.toString()));
                    update();
                }

                @Override
                public void onClosing(WebSocket ws, int code, String reason) {
                    // Answering the host's close with a normal 1000 close completes the closing
                    // handshake.
                    ws.close(1000, null);
                    drop(ws);
                }

                @Override
                public void onFailure(WebSocket ws, Throwable t, Response response) {
                    drop(ws);
                }
            });
        }
    }

    private void drop(WebSocket ws) {
        // Callbacks from a socket that was replaced or cleared by end are ignored, so end's own
        // close never reaches onSocketDrop.
        if (ws != socket) return;
        socket = null;
        link.onSocketDrop();
        update();
    }

    private void update() {
        // Once end has cleared running, late callbacks leave "stopped" in place.
        if (running == this) state = link.active ? "active" : link.endReason;
    }

    /** Sends the last frame, if any, closes the socket and the link, and stops the service. */
    private void end(JSONObject last) {
        // Cleared first, so an update from a racing socket callback cannot overwrite the stopped
        // state.
        if (running == this) running = null;
        state = "stopped";
        final WebSocket ws = socket;
        // Clearing the field before the close makes that socket's close callbacks fail drop's
        // identity check.
        socket = null;
        if (ws != null) {
            // The last frame is queued ahead of the close, so the host receives it before the
            // close frame.
            if (last != null) ws.send(last.toString());
            ws.close(1000, null);
        }
        link.close();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each request code keeps its own PendingIntent; when a code repeats, FLAG_UPDATE_CURRENT
     * replaces the frame extra.
     */
    private PendingIntent action(String action, String frame, int code) {
        final Intent intent = new Intent(this, DeviceLinkService.class).setAction(action).putExtra("frame", frame);
        return PendingIntent.getService(this, code, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // ---- DeviceLink.Phone ---------------------------------------------------

    @Override
    public String openApp(String pkg) {
        final Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        // A null launch intent means the package is absent or has no launcher activity.
        return launch == null ? "not_installed" : launch(launch);
    }

    @Override
    public String share(String text) {
        return launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    @Override
    public String sms(String to, String body) {
        return launch(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", to, null)).putExtra("sms_body", body));
    }

    @Override
    public String dial(String number) {
        return launch(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    private String launch(Intent target) {
        // A service may start activities only in a new task; the wrapped target rides in the
        // "target" extra that launchPending reads.
        startActivity(new Intent(this, DeviceLaunchActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("target", target));
        // No error code: the real start happens later in the activity, so its outcome is unknown
        // here.
        return null;
    }

    // ---- DeviceLink.Listener ------------------------------------------------

    @Override
    public void onKilled(String source) {
        // A host-side kill needs no farewell frame, unlike the local kill, which sends
        // device.kill.
        end(null);
    }

    @Override
    public void onApprovalShow(JSONObject frame) {
        // When notifications are not allowed, the approval stays unanswered on this device.
        if (!Channels.allowed(this)) return;
        final String id = frame.optString("approval_id");
        final boolean writable = frame.optBoolean("writable");
        // Each request code hashes the id plus a digit, so for "ap1" the three buttons hash
        // "ap11", "ap12" and "ap13" and keep separate PendingIntents.
        final Notification n = new Notification.Builder(this, Channels.forKind("approval"))
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(frame.optString("title")).setContentText(frame.optString("summary"))
                .addAction(android.R.drawable.ic_input_add, "Approve", action("answer",
                        DeviceLink.answerFrame(id, "approve", false, writable).toString(), (id + 1).hashCode()))
                .addAction(android.R.drawable.ic_input_add, "Always", action("answer",
                        DeviceLink.answerFrame(id, "approve", true, writable).toString(), (id + 2).hashCode()))
                .addAction(android.R.drawable.ic_delete, "Deny", action("answer",
                        DeviceLink.answerFrame(id, "deny", false, writable).toString(), (id + 3).hashCode()))
                .build();
        // The approval id is the tag and 2 the fixed id; onApprovalDecided cancels the same pair,
        // and a repeated show replaces the earlier notification.
        getSystemService(NotificationManager.class).notify(id, 2, n);
    }

    @Override
    public void onApprovalDecided(String approvalId) {
        getSystemService(NotificationManager.class).cancel(approvalId, 2);
    }
}
