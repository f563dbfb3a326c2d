/*
 * Implements the phone end of the device link protocol: JSON frames in, optional reply frames out.
 * dispatch hands well-formed tools/call frames to a four-thread pool and runs everything else
 * inline through handle, which sends mcp frames to handleMcp and other kinds through a switch
 * under the object lock. Session state is a generation counter plus the active, killSwitch and
 * stopLatched flags; every session end goes through finish, which bumps the generation so queued
 * or running tool calls see they are stale. A session becomes usable only after userStart clears
 * the latch and the host then sends session.state with active true.
 */
package ir.milelor.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's side of the paired-devices link: framing, the session state,
 * policy grants, one-time approval tickets and MCP tool dispatch.
 *
 * Pure logic without android.*; the service provides the socket, the approval
 * dialogs and the Phone implementation.
 */
final class DeviceLink {
    static final String LINK_VERSION = "aios.device-link/1";
    /**
     * Ten minutes (600000 ms), the lifetime noteDecided gives each one-time ticket.
     */
    static final long TICKET_MS = 600_000L;
    /**
     * Sent in every indicator object, so each pong, mcp and error frame carries it.
     */
    static final String INDICATOR_LABEL = "AIOS is controlling this device";

    /** Tools this device exposes over the link. */
    static final Set<String> TOOLS = set("device_wait", "device_open_app", "device_share",
            "device_sms", "device_call");
    /** Tools that run only with a one-time ticket or a covering grant. */
    static final Set<String> L3_TOOLS = set("device_share", "device_sms", "device_call",
            "device_fill_secret");

    /** Apps the link may never open. */
    static final Set<String> DENIED_APPS = set("com.android.settings",
            "com.google.android.gms", "com.android.vending");

    /**
     * applyTool treats null or an "ok:" prefix from any of these methods as success, using the
     * text after the prefix as the delivery receipt; any other string is returned as the failure
     * code.
     */
    interface Phone {
        /** @return null or ok:<delivery> on success, an error code otherwise. */
        String openApp(String pkg);
        String share(String text);
        String sms(String to, String body);
        String dial(String number);
    }

    /** Callbacks for kill and approval frames. */
    interface Listener {
        /**
         * All three are called from handle while the DeviceLink lock is held, so an implementation
         * that calls back into a synchronized method runs on the same thread without blocking.
         */
        void onKilled(String source);
        void onApprovalShow(JSONObject frame);
        void onApprovalDecided(String approvalId);
    }

    private final Phone phone;
    private final Listener listener;
    /**
     * Exactly four daemon workers and a zero-capacity SynchronousQueue: a fifth tools/call
     * arriving while four are running is rejected and dispatch answers "busy" instead of queueing
     * it.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            4, 4, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
        final Thread thread = new Thread(r, "hp-device-exec");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds the generation captured when a tool call was queued, letting applyTool refuse a call
     * whose session ended before it ran.
     */
    private final ThreadLocal<Long> execution = new ThreadLocal<>();

    /** Grants from the latest policy snapshot and deltas. */
    final List<JSONObject> grants = new ArrayList<>();
    /**
     * Echoed in every policy.ack so the host can see which grant set the phone holds.
     */
    long grantsVersion;
    boolean active;       // link: host confirmed the session
    boolean killSwitch;   // link: this session is dead — refuse everything
    /**
     * Starts true, so no session.state frame can activate the link before the first userStart.
     */
    private boolean stopLatched = true; // session ended; only userStart re-arms
    /**
     * Read without the lock in dispatch, hence volatile; only userStart and finish increment it.
     */
    private volatile long generation;
    /** One-time approval tickets: {botId, expiresAt, tool}. */
    private final List<Object[]> tickets = new ArrayList<>();
    /**
     * Approval ids already processed, in insertion order; once it holds 256 ids noteDecided
     * forgets the oldest to record a new one.
     */
    private final LinkedHashSet<String> decided = new LinkedHashSet<>();
    /** Why the last session ended. */
    String endReason = "";

    DeviceLink(Phone phone, Listener listener) {
        this.phone = phone;
        this.listener = listener;
    }

    // ---- framing ----------------------------------------------------------

    static Set<String> set(String... xs) {
        final Set<String> s = new HashSet<>();
        for (final String x : xs) s.add(x);
        return s;
    }

    /**
     * Strips everything up to the last "__": "device__device_sms" gives "device_sms", "a__b__c"
     * gives "c", and a name without "__" is returned unchanged.
     */
    static String bare(String name) {
        final int i = name.lastIndexOf("__");
        return i < 0 ? name : name.substring(i + 2);
    }

    static JSONObject indicator(boolean visible) {
        try {
            return new JSONObject().put("visible", visible)
                    .put("label", INDICATOR_LABEL).put("required", true);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static JSONObject frame(String kind) {
        try {
            return new JSONObject().put("v", LINK_VERSION).put("kind", kind);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** base_url https://host[:port] → RMCP endpoint wss://host[:port]/api/devices/<id>/link. */
    static String linkUrl(String baseUrl, String deviceId) {
        String base = baseUrl.trim().replaceAll("/+$", "");
        if (base.startsWith("https://")) base = "wss://" + base.substring(8);
        else if (base.startsWith("http://")) base = "ws://" + base.substring(7);
        return base + "/api/devices/" + deviceId + "/link";
    }

    /**
     * Asks for a four-hour session (4 * 3600 = 14400 seconds); the indicator reflects the current
     * active flag, which is false straight after userStart.
     */
    synchronized JSONObject sessionStart() {
        try {
            return frame("session.start").put("duration_sec", 4L * 3600L)
                    .put("read_only", false).put("indicator", indicator(active));
        } catch (JSONException e) {
            return frame("session.start");
        }
    }

    /** Re-arms the link after any session end. */
    synchronized JSONObject userStart() {
        // Bumping the generation invalidates any tool call still queued from the previous session.
        generation++;
        stopLatched = false;
        killSwitch = false;
        // active stays false until the host confirms with a session.state frame whose active is
        // true.
        active = false;
        tickets.clear();
        endReason = "starting";
        return sessionStart();
    }

    synchronized JSONObject killFrame() {
        // killSwitch is cleared only by userStart, so every tool call is refused with local_deny
        // until then.
        killSwitch = true;
        finish("local_kill");
        return frame("device.kill");
    }

    synchronized void onSocketDrop() {
        // A dropped socket ends the session.
        finish("link_closed");
    }

    /**
     * Only a parseable frame with the link version, kind mcp, and a tools/call message goes to the
     * pool; every other frame, including text that is not JSON, is handled on the caller's thread,
     * where handle builds the error reply. The generation is captured at queue time: the worker
     * skips the call if it changed before starting and drops the reply if it changed while
     * running.
     */
    void dispatch(String text, Consumer<JSONObject> sink) {
        try {
            final JSONObject wrapper = new JSONObject(text);
            final JSONObject message = wrapper.optJSONObject("message");
            if (LINK_VERSION.equals(wrapper.optString("v"))
                    && "mcp".equals(wrapper.optString("kind"))
                    && message != null
                    && "tools/call".equals(message.optString("method"))) {
                // Local copy shadows the field, so the lambda compares the queue-time value with
                // the live one.
                final long generation = this.generation;
                try {
                    executor.execute(() -> {
                        if (generation != this.generation) return;
                        execution.set(generation);
                        final JSONObject reply;
                        try {
                            reply = handle(text);
                        } finally {
                            execution.remove();
                        }
                        // A reply computed for a session that has since ended is discarded without
                        // notice.
                        if (generation == this.generation && reply != null) sink.accept(reply);
                    });
                } catch (RejectedExecutionException full) {
                    // The busy reply keeps the request's JSON-RPC id so the host can match it.
                    sink.accept(mcpReply(message.opt("id"), body(false, "busy", null)));
                }
                return;
            }
        } catch (Exception ignored) {
        }
        // Non-tool frames and unparseable text reach here; a null reply means the frame needs no
        // answer.
        final JSONObject reply = handle(text);
        if (reply != null) sink.accept(reply);
    }

    // ---- session state machine --------------------------------------------

    synchronized void finish(String reason) {
        generation++;
        stopLatched = true;
        active = false;
        endReason = reason;
        tickets.clear();
    }

    synchronized void close() {
        finish("link_closed");
        // shutdownNow interrupts running workers; device_wait turns that interrupt into
        // session_stopped.
        executor.shutdownNow();
    }

    /**
     * Inside a tool call on a worker it returns the generation captured at queue time; on any
     * other thread, the live one.
     */
    long executionGeneration() {
        final Long scoped = execution.get();
        return scoped == null ? generation : scoped;
    }

    /**
     * True only for the given generation while the host has confirmed the session and no local
     * kill is in force.
     */
    synchronized boolean current(long generation) {
        return generation == this.generation && active && !killSwitch;
    }

    void runIfCurrent(long generation, Runnable action) {
        if (current(generation)) action.run();
    }

    /** Handles one frame and returns the optional reply. */
    JSONObject handle(String text) {
        final JSONObject f;
        try {
            f = new JSONObject(text);
        } catch (Exception e) {
            return error("frame is not json");
        }
        if (!LINK_VERSION.equals(f.optString("v"))) return error("unsupported device link version");
        final String kind = f.optString("kind");
        if ("mcp".equals(kind)) {
            try {
                // A frame without a message object becomes an empty request, which handleMcp
                // answers with null, so nothing is sent back.
                return handleMcp(f.optJSONObject("message") == null
                        ? new JSONObject() : f.optJSONObject("message"));
            } catch (Exception e) {
                return error("bad frame");
            }
        }
        synchronized (this) {
            try {
                switch (kind) {
                    case "session.start":
                        return null;
                    case "session.state":
                        // An inactive state ends the session, with reason defaulting to
                        // server_stop; an active state only takes effect once userStart has
                        // cleared the latch and no local kill is set.
                        if (!f.optBoolean("active", false)) {
                            finish(f.optString("reason", "server_stop"));
                        } else if (!stopLatched && !killSwitch) {
                            active = true;
                            endReason = f.optString("reason", "");
                        }
                        return null;
                    case "ping":
                        return frame("pong").put("indicator", indicator(active));
                    case "session.kill":
                        // A server kill ends the session but does not set killSwitch; only
                        // killFrame does.
                        finish("server_kill");
                        if (listener != null) listener.onKilled("server_kill");
                        return null;
                    case "session.stop":
                        finish(f.optString("reason", "server_stop"));
                        return null;
                    case "policy.snapshot":
                    case "policy.delta":
                        return applyPolicy(f);
                    case "approval.answer.result":
                        return null;
                    case "approval.show":
                        // Approval dialogs are requested only while the link is armed and not
                        // killed.
                        if (listener != null && !killSwitch && !stopLatched) listener.onApprovalShow(f);
                        return null;
                    case "approval.decided":
                        // Tickets are minted or dropped before the listener hears of the decision.
                        noteDecided(f);
                        if (listener != null) listener.onApprovalDecided(f.optString("approval_id"));
                        return null;
                    case "error":
                        // An error frame from the host ends the session.
                        finish("server_error");
                        return null;
                    case "policy.ack":
                    case "device.kill.ack":
                        return null;
                    default:
                        // Also reached when kind is missing, since optString yields an empty
                        // string.
                        return error("unknown link kind " + kind);
                }
            } catch (Exception e) {
                // Covers a JSONException from building the pong and failures inside policy
                // handling or the listeners.
                return error("bad frame");
            }
        }
    }

    /** Policy sync: snapshots replace, deltas upsert/revoke by id, both ack.
     *  The grants version rides every ack. */
    JSONObject applyPolicy(JSONObject f) throws Exception {
        if ("policy.snapshot".equals(f.optString("kind"))) {
            grants.clear();
            final JSONArray gs = f.optJSONArray("grants");
            if (gs != null) for (int i = 0; i < gs.length(); i++) {
                if (gs.optJSONObject(i) != null) grants.add(gs.optJSONObject(i));
            }
            grantsVersion = f.optLong("grants_version", 0L);
        } else {
            final Set<String> revoked = new HashSet<>();
            final JSONArray revokes = f.optJSONArray("revokes");
            final JSONArray upserts = f.optJSONArray("upserts");
            if (revokes != null) for (int i = 0; i < revokes.length(); i++) revoked.add(revokes.optString(i));
            if (upserts != null) for (int i = 0; i < upserts.length(); i++) {
                if (upserts.optJSONObject(i) != null) revoked.add(upserts.optJSONObject(i).optString("id"));
            }
            final Iterator<JSONObject> it = grants.iterator();
            while (it.hasNext()) if (revoked.contains(it.next().optString("id"))) it.remove();
            if (upserts != null) for (int i = 0; i < upserts.length(); i++) {
                if (upserts.optJSONObject(i) != null) grants.add(upserts.optJSONObject(i));
            }
            // The delta's own "version" wins, then "grants_version", else the previous version is
            // kept.
            grantsVersion = f.optLong("version", f.optLong("grants_version", grantsVersion));
        }
        return frame("policy.ack").put("grants_version", grantsVersion);
    }

    /** Mints one-time tickets from approved decisions; any other decision drops the bot's tickets. */
    void noteDecided(JSONObject f) {
        final String status = f.optString("status");
        final String botId = f.optString("bot_id");
        final String approvalId = f.optString("approval_id");
        final boolean approved = status.equals("approved") || status.equals("approved_once")
                || status.equals("approved_always");
        if (!approved) tickets.removeIf(t -> botId.equals(t[0]));
        if (approvalId.isEmpty() || decided.contains(approvalId)) return;
        if (decided.size() >= 256) decided.remove(decided.iterator().next());
        decided.add(approvalId);
        if (!approved || !active || stopLatched || botId.isEmpty() || killSwitch
                || bare(f.optString("tool", "")).isEmpty() || tickets.size() >= 256) return;
        // Each ticket holds the bot id, an expiry ten minutes ahead and the tool name without its
        // namespace.
        tickets.add(new Object[]{botId, System.currentTimeMillis() + TICKET_MS,
                bare(f.optString("tool", ""))});
    }

    /**
     * Called from applyTool under the lock. Consumes the first live ticket whose bot matches and
     * whose scope is empty or equals the tool, so each ticket authorizes one call: a ticket {bot7,
     * device_sms} lets the next device_sms from bot7 through, then it is gone.
     */
    boolean takeTicket(String botId, String tool) {
        if (killSwitch || botId == null || botId.isEmpty()) return false;
        final long now = System.currentTimeMillis();
        for (Iterator<Object[]> it = tickets.iterator(); it.hasNext(); ) {
            final Object[] t = it.next();
            // Expired tickets are removed as they are met; the loop stops at the first match, so
            // later expired ones remain until a later walk.
            if ((long) t[1] <= now) {
                it.remove();
                continue;
            }
            final String scope = (String) t[2];
            if (botId.equals(t[0]) && (scope.isEmpty() || scope.equals(tool))) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Grant covers (bot, tool)? Accepts wildcard, bare and "device__"-namespaced
     *  capabilities with max_risk of at least 3 that have not expired. */
    boolean grantCovers(String botId, String tool) {
        if (botId == null || botId.isEmpty()) return false;
        final long now = System.currentTimeMillis();
        for (JSONObject g : grants) {
            if (!botId.equals(g.optString("bot_id"))) continue;
            final String capability = g.optString("capability");
            if (!(capability.equals("*") || capability.equals(tool)
                    || capability.equals("device__" + tool))) continue;
            if (g.optInt("max_risk", 0) < 3) continue;
            final long expires = g.optLong("expires_at", 0L);
            if (expires != 0 && expires <= now) continue;
            return true;
        }
        return false;
    }

    // ---- MCP over the link -------------------------------------------------

    private JSONObject handleMcp(JSONObject msg) throws Exception {
        // With no method field the message is a notification or result, and gets no reply.
        if (!msg.has("method")) return null; // client notifications / results
        // A request without an id is answered with id 0.
        final Object id = msg.has("id") ? msg.get("id") : 0;
        final String method = msg.optString("method");
        final JSONObject params = msg.optJSONObject("params") == null ? new JSONObject() : msg.optJSONObject("params");
        final JSONObject result;
        switch (method) {
            case "initialize":
                result = new JSONObject().put("protocolVersion", "2025-03-26")
                        .put("capabilities", new JSONObject().put("tools", new JSONObject()))
                        .put("serverInfo", new JSONObject().put("name", "milelor-android").put("version", "0.16"))
                        .put("transport", LINK_VERSION).put("rmcp_websocket", false);
                break;
            case "notifications/initialized":
                return null;
            case "tools/list":
                final JSONArray tools = new JSONArray();
                for (String name : TOOLS) {
                    tools.put(new JSONObject().put("name", name).put("description", name)
                            .put("inputSchema", new JSONObject().put("type", "object")));
                }
                result = new JSONObject().put("tools", tools);
                break;
            case "tools/call":
                final JSONObject arguments = params.optJSONObject("arguments") == null
                        ? new JSONObject() : params.optJSONObject("arguments");
                // Agent id precedence: params._meta.agent_id, then arguments.agent_id, then
                // arguments.bot_id, else empty, which fails any L3 check.
                String agentId = params.optJSONObject("_meta") == null ? ""
                        : params.optJSONObject("_meta").optString("agent_id", "");
                if (agentId.isEmpty()) agentId = arguments.optString("agent_id", arguments.optString("bot_id", ""));
                // The raw, possibly namespaced name is passed; applyTool strips the namespace
                // itself.
                result = applyTool(params.optString("name"), arguments, agentId);
                break;
            default:
                // Unknown methods get a JSON-RPC -32601 error object, not a tool body.
                return frame("mcp").put("indicator", indicator(active))
                        .put("message", new JSONObject().put("jsonrpc", "2.0").put("id", id)
                                .put("error", new JSONObject().put("code", -32601).put("message", "method not found")));
        }
        return mcpReply(id, result);
    }

    /** The single execution point of device effects; shows no dialogs itself. */
    JSONObject applyTool(String rawName, JSONObject args, String botId) {
        final String tool = bare(rawName);
        final long generation;
        synchronized (this) {
            final Long scoped = execution.get();
            // scoped is null for calls that did not come through the pool, so those skip this
            // check.
            if (scoped != null && scoped != this.generation) {
                return body(false, "session_stopped", null);
            }
            if (killSwitch) return body(false, "local_deny", null);
            if (!active) return body(false, "no_session", null);
            if (!TOOLS.contains(tool)) return body(false, "not_supported", null);
            if (L3_TOOLS.contains(tool) && !takeTicket(botId, tool) && !grantCovers(botId, tool)) {
                return body(false, "approval_required_in_chat", null);
            }
            // Captured under the lock; every later check compares against it through current().
            generation = this.generation;
        }
        execution.set(generation);
        try {
            // Rechecked after the lock is released, because the session may have ended in between.
            if (!current(generation)) return body(false, "session_stopped", null);
            final String delivered;
            switch (tool) {
                case "device_wait":
                    // ms is clamped to 0..10000, so 25000 waits ten seconds and -5 returns at
                    // once; sleeping in slices of at most 20 ms lets a session end cut the wait
                    // short within about that time.
                    final long ms = Math.max(0L, Math.min(10_000L, args.optLong("ms", 0)));
                    final long deadline = System.nanoTime() + ms * 1_000_000L;
                    while (System.nanoTime() < deadline && current(generation)) {
                        try {
                            Thread.sleep(Math.min(20L, Math.max(1L,
                                    (deadline - System.nanoTime()) / 1_000_000L)));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return body(false, "session_stopped", null);
                        }
                    }
                    return body(current(generation), current(generation) ? "ok" : "session_stopped", null);
                case "device_open_app":
                    // Takes the first non-empty value among package, app and name.
                    final String pkg = first(args, "package", "app", "name");
                    if (pkg.isEmpty()) return body(false, "missing_app", null);
                    // Exact string match only; other packages from the same vendor are not
                    // covered.
                    if (DENIED_APPS.contains(pkg)) return body(false, "denied_app", null);
                    delivered = phone.openApp(pkg);
                    break;
                case "device_share":
                    // An empty text is still passed to share.
                    delivered = phone.share(first(args, "text", "body", "message"));
                    break;
                case "device_sms":
                    final String to = first(args, "to", "number", "phone");
                    // 3 to 20 characters of digits, plus, spaces, parentheses and hyphens; "+1
                    // (555) 010-0000" passes. The call pattern below also allows * and #, so
                    // "*123#" passes only for device_call.
                    if (!to.matches("[+0-9 ()\\-]{3,20}")) return body(false, "bad_number", null);
                    delivered = phone.sms(to, first(args, "body", "text", "message"));
                    break;
                case "device_call":
                    final String number = first(args, "to", "number", "phone");
                    if (!number.matches("[+0-9 ()\\-*#]{3,20}")) return body(false, "bad_number", null);
                    delivered = phone.dial(number);
                    break;
                default:
                    return body(false, "not_supported", null);
            }
            // The Phone call has already run here; if the session ended meanwhile, the reply
            // reports session_stopped anyway.
            if (!current(generation)) return body(false, "session_stopped", null);
            // null gives ok with receipt "opened", "ok:sent" gives ok with receipt "sent", and any
            // other string becomes the failure code.
            return delivered == null || delivered.startsWith("ok:")
                    ? body(true, "ok", delivered == null ? "opened" : delivered.substring(3))
                    : body(false, delivered, null);
        } finally {
            execution.remove();
        }
    }

    /**
     * Synchronized so the indicator reads a consistent active flag; a null id is sent as 0.
     */
    private synchronized JSONObject mcpReply(Object id, JSONObject result) {
        try {
            return frame("mcp").put("indicator", indicator(active))
                    .put("message", new JSONObject().put("jsonrpc", "2.0")
                            .put("id", id == null ? 0 : id).put("result", result));
        } catch (JSONException e) {
            return error("bad frame");
        }
    }

    /**
     * Keys are tried in order, and a missing key or empty value moves on to the next; all empty
     * gives "".
     */
    static String first(JSONObject o, String... keys) {
        for (String k : keys) {
            final String v = o.optString(k, "");
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    /**
     * ok drives executed, os_executed and controlled_device, and its negation isError. body(true,
     * "ok", "sent") yields content text "ok (sent)", delivery "sent" and the confirmation note; a
     * failure has only the code as text.
     */
    static JSONObject body(boolean ok, String code, String receipt) {
        try {
            final JSONObject out = new JSONObject().put("ok", ok).put("executed", ok)
                    .put("code", code)
                    .put("mock", false).put("os_executed", ok).put("controlled_device", ok)
                    .put("secret_included", false).put("isError", !ok)
                    .put("content", new JSONArray().put(new JSONObject().put("type", "text")
                            .put("text", receipt != null ? code + " (" + receipt + ")" : code)));
            if (receipt != null) out.put("delivery", receipt);
            // Successful actions leave the final confirmation to the system app on the phone.
            if (ok && receipt != null) out.put("note", "system app opened; the user confirms the final send/call on the phone");
            return out;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Includes the indicator so the host sees the active flag even on errors.
     */
    private JSONObject error(String msg) {
        try {
            return frame("error").put("error", msg).put("indicator", indicator(active));
        } catch (JSONException e) {
            return frame("error");
        }
    }

    /** Approval answer frame; "always" is dropped for writable approvals. */
    static JSONObject answerFrame(String approvalId, String decision, boolean always, boolean writable) {
        try {
            return frame("approval.answer").put("approval_id", approvalId)
                    .put("decision", decision).put("always", always && !writable);
        } catch (JSONException e) {
            return frame("approval.answer");
        }
    }
}
