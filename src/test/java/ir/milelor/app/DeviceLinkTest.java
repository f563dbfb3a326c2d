/*
 * Drives DeviceLink directly with stub Phone and Listener objects that log every effect and event
 * into lists. Frames are plain JSON strings in the current link version, and tool calls are MCP
 * tools/call messages for bot7 whose tool names carry the "device__" prefix. Most checks go
 * through handle, which returns the reply frame inline; the concurrency test uses dispatch with a
 * queue to see replies that come later or never. live sends userStart and then an active
 * session.state, which is what puts the link into a session.
 */
package ir.milelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/** DeviceLink's rules, without Android: sessions, policy, approvals, the L3 gate, MCP, busy. */
public class DeviceLinkTest {
    /**
     * What the stub Phone was asked to do, in order; a call that stops at policy adds nothing
     * here.
     */
    final List<String> effects = new ArrayList<>();
    /**
     * Listener callbacks, in order, so tests can check what reached the notification side.
     */
    final List<String> events = new ArrayList<>();
    final DeviceLink link = new DeviceLink(new DeviceLink.Phone() {
        // "gone" yields not_installed; every other package, and share and dial, return null, which
        // the tests treat as success.
        public String openApp(String pkg) { effects.add("open " + pkg); return pkg.equals("gone") ? "not_installed" : null; }
        public String share(String text) { effects.add("share " + text); return null; }
        // A non-null "ok:sent" from sms still ends as code "ok" in the tool result.
        public String sms(String to, String body) { effects.add("sms " + to + " " + body); return "ok:sent"; }
        public String dial(String number) { effects.add("dial " + number); return null; }
    }, new DeviceLink.Listener() {
        public void onKilled(String source) { events.add("killed " + source); }
        public void onApprovalShow(JSONObject frame) { events.add("show " + frame.optString("approval_id")); }
        public void onApprovalDecided(String approvalId) { events.add("decided " + approvalId); }
    });

    static String frame(String kind, String fields) {
        return "{\"v\":\"" + DeviceLink.LINK_VERSION + "\",\"kind\":\"" + kind + "\"" + fields + "}";
    }

    /**
     * Always request id 7 and bot7; args is spliced after bot_id, so it must start with a comma or
     * be empty.
     */
    static String call(String tool, String args) {
        return frame("mcp", ",\"message\":{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"tools/call\",\"params\":"
                + "{\"name\":\"device__" + tool + "\",\"arguments\":{\"bot_id\":\"bot7\"" + args + "}}}");
    }

    /** The tool body's code for a tools/call handled inline. */
    String code(String tool, String args) {
        // Takes message.result.code of the inline reply; an empty string if any of those is
        // missing.
        return link.handle(call(tool, args)).optJSONObject("message").optJSONObject("result").optString("code");
    }

    void live() {
        assertEquals("session.start", link.userStart().optString("kind"));
        assertNull(link.handle(frame("session.state", ",\"active\":true")));
        assertTrue(link.active);
    }

    @Test
    public void hostAndLocalEndsOfASession() throws Exception {
        link.handle(frame("session.state", ",\"active\":true"));
        // An active state before userStart is ignored.
        assertFalse("no session before userStart", link.active);
        assertEquals("no_session", code("device_wait", ""));
        live();
        assertTrue(link.handle(frame("ping", "")).getJSONObject("indicator").getBoolean("visible"));
        link.handle(frame("session.state", ",\"active\":false"));
        assertEquals("server_stop", link.endReason);
        live();
        link.handle(frame("session.stop", ",\"reason\":\"done\""));
        assertEquals("done", link.endReason);
        live();
        link.handle(frame("error", ",\"error\":\"x\""));
        assertEquals("server_error", link.endReason);
        live();
        link.onSocketDrop();
        assertEquals("link_closed", link.endReason);
        live();
        link.handle(frame("session.kill", ""));
        // Of these ends only session.kill reaches the listener, as "killed server_kill"; the
        // others only set endReason.
        assertEquals(List.of("killed server_kill"), events);
        live();
        assertEquals("device.kill", link.killFrame().optString("kind"));
        // After killFrame, tool calls get local_deny, and the host cannot revive the session until
        // userStart is called again.
        assertEquals("local_deny", code("device_wait", ""));
        link.handle(frame("session.state", ",\"active\":true"));
        assertFalse("a local kill holds until userStart", link.active);
    }

    @Test
    public void policySnapshotsReplaceAndDeltasUpsertOrRevoke() throws Exception {
        // The grant "b" has no fields but is still counted, so the snapshot stores entries as
        // given.
        JSONObject ack = link.handle(frame("policy.snapshot", ",\"grants_version\":3,\"grants\":"
                + "[{\"id\":\"a\",\"bot_id\":\"bot7\",\"capability\":\"*\",\"max_risk\":3},{\"id\":\"b\"}]"));
        assertEquals("policy.ack", ack.optString("kind"));
        assertEquals(3, ack.getLong("grants_version"));
        assertEquals(2, link.grants.size());
        // The delta removes "a" and replaces "b", leaving one grant with max_risk 1, and the ack
        // takes the delta's version.
        ack = link.handle(frame("policy.delta", ",\"version\":4,\"revokes\":[\"a\"],\"upserts\":[{\"id\":\"b\",\"max_risk\":1}]"));
        assertEquals(4, ack.getLong("grants_version"));
        assertEquals(1, link.grants.size());
        assertEquals(1, link.grants.get(0).getInt("max_risk"));
    }

    @Test
    public void riskyToolsNeedAOneTimeTicketOrAGrant() {
        live();
        assertEquals("approval_required_in_chat", code("device_sms", ",\"to\":\"+1 555 0100\",\"body\":\"hi\""));
        link.handle(frame("approval.show", ",\"approval_id\":\"ap1\""));
        // The ticket names the tool with its prefix; the one at 688 names it without one, and both
        // are accepted.
        link.handle(frame("approval.decided", ",\"approval_id\":\"ap1\",\"status\":\"approved\",\"bot_id\":\"bot7\",\"tool\":\"device__device_sms\""));
        assertEquals(List.of("show ap1", "decided ap1"), events);
        assertEquals("ok", code("device_sms", ",\"to\":\"+1 555 0100\",\"body\":\"hi\""));
        // The second send without a body is refused, so the approved ticket covered exactly one
        // call.
        assertEquals("ticket is used once", "approval_required_in_chat", code("device_sms", ",\"to\":\"+1 555 0100\""));
        // Fills the store with 256 denied decisions for another bot before a new ticket is tested.
        for (int i = 0; i < 256; i++) link.handle(frame("approval.decided", ",\"approval_id\":\"d" + i + "\",\"status\":\"denied\",\"bot_id\":\"bot1\""));
        link.handle(frame("approval.decided", ",\"approval_id\":\"ap2\",\"status\":\"approved\",\"bot_id\":\"bot7\",\"tool\":\"device_sms\""));
        assertEquals("a ticket after 256 decisions", "ok", code("device_sms", ",\"to\":\"+1 555 0100\""));
        link.handle(frame("policy.snapshot", ",\"grants\":[{\"bot_id\":\"bot7\",\"capability\":\"device_call\",\"max_risk\":2}]"));
        // A risk-2 grant named device_call does not cover this call; the next snapshot changes
        // both the name form and max_risk, so this test does not show which of the two mattered.
        assertEquals("approval_required_in_chat", code("device_call", ",\"to\":\"*123#\""));
        link.handle(frame("policy.snapshot", ",\"grants\":[{\"bot_id\":\"bot7\",\"capability\":\"device__device_call\",\"max_risk\":3}]"));
        // The number is checked once the grant allows the call, and the bad one never reaches
        // dial.
        assertEquals("bad_number", code("device_call", ",\"to\":\"call me\""));
        assertEquals("ok", code("device_call", ",\"to\":\"*123#\""));
        // A grant for device_call does not cover share.
        assertEquals("approval_required_in_chat", code("device_share", ",\"text\":\"x\""));
        // The body-less sms shows up as "sms +1 555 0100 " with an empty body.
        assertEquals(List.of("sms +1 555 0100 hi", "sms +1 555 0100 ", "dial *123#"), effects);
    }

    @Test
    public void openAppAndWait() {
        live();
        assertEquals("missing_app", code("device_open_app", ""));
        // The settings package is refused before Phone.openApp is called, so effects holds only
        // "gone" and "org.example".
        assertEquals("denied_app", code("device_open_app", ",\"package\":\"com.android.settings\""));
        // The package may be given as "package", "app" or "name".
        assertEquals("not_installed", code("device_open_app", ",\"app\":\"gone\""));
        final JSONObject opened = link.handle(call("device_open_app", ",\"name\":\"org.example\""))
                .optJSONObject("message").optJSONObject("result");
        assertEquals("opened", opened.optString("delivery"));
        assertEquals(List.of("open gone", "open org.example"), effects);
        assertEquals("ok", code("device_wait", ",\"ms\":5"));
        // A listed tool name that this client does not carry out gives not_supported.
        assertEquals("not_supported", code("device_fill_secret", ""));
    }

    @Test
    public void mcpHandshakeAndBadFrames() {
        final JSONObject init = link.handle(frame("mcp", ",\"message\":{\"id\":1,\"method\":\"initialize\"}"));
        assertEquals(DeviceLink.LINK_VERSION, init.optJSONObject("message").optJSONObject("result").optString("transport"));
        final JSONObject list = link.handle(frame("mcp", ",\"message\":{\"id\":2,\"method\":\"tools/list\"}"));
        assertEquals(5, list.optJSONObject("message").optJSONObject("result").optJSONArray("tools").length());
        final JSONObject unknown = link.handle(frame("mcp", ",\"message\":{\"id\":3,\"method\":\"nope\"}"));
        // -32601 is JSON-RPC's method-not-found code.
        assertEquals(-32601, unknown.optJSONObject("message").optJSONObject("error").optInt("code"));
        assertEquals("frame is not json", link.handle("nope").optString("error"));
        assertEquals("unsupported device link version", link.handle("{\"v\":\"x\",\"kind\":\"ping\"}").optString("error"));
        assertEquals("unknown link kind zap", link.handle(frame("zap", "")).optString("error"));
    }

    @Test
    public void aFifthConcurrentCallIsBusyAndEndedSessionsStopTheirCalls() throws Exception {
        live();
        final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        // Five 5-second waits go out at once; the one refused comes back within two seconds as
        // busy, so at most four run at a time.
        for (int i = 0; i < 5; i++) link.dispatch(call("device_wait", ",\"ms\":5000"), replies::add);
        final JSONObject busy = replies.poll(2, TimeUnit.SECONDS);
        assertEquals("busy", busy.optJSONObject("message").optJSONObject("result").optString("code"));
        // Ending the session drops the four pending replies instead of sending them.
        link.finish("server_stop");
        assertNull("replies of an ended session are dropped", replies.poll(300, TimeUnit.MILLISECONDS));
        live();
        final BlockingQueue<String> codes = new LinkedBlockingQueue<>();
        // Runs the wait on its own thread because handle blocks until the call ends.
        new Thread(() -> codes.add(code("device_wait", ",\"ms\":5000"))).start();
        Thread.sleep(100);
        // A socket drop cuts a running wait short with session_stopped well before its 5 seconds.
        link.onSocketDrop();
        assertEquals("session_stopped", codes.poll(2, TimeUnit.SECONDS));
    }
}
