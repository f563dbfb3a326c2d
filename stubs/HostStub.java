/*
 * Stand-in for the host server that the app pairs with; the real host is not part of this
 * project. okhttp's mockwebserver serves it on 127.0.0.1: POST /api/devices/pair redeems the
 * ticket given on the command line for a new device id and token, /api/devices/<id>/link takes
 * the WebSocket with that device's bearer token, session.start is answered with session.state
 * active, every frame received is printed and each line typed on standard input is sent as one
 * frame. Start: java -cp <build class path> stubs/HostStub.java <port> <ticket>
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public class HostStub {
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    static volatile WebSocket phone;

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final String ticket = args[1];
        final MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                final String path = request.getPath();
                if ("POST".equals(request.getMethod()) && "/api/devices/pair".equals(path)) {
                    final JSONObject body = json(request.getBody().readUtf8());
                    if (!ticket.equals(body.optString("ticket"))) {
                        return new MockResponse().setResponseCode(403).setBody("{\"error\":\"bad_ticket\"}");
                    }
                    final String id = UUID.randomUUID().toString();
                    final String token = UUID.randomUUID().toString();
                    TOKENS.put(id, token);
                    System.out.println("paired " + id + " (" + body.optString("name") + ")");
                    return new MockResponse().setBody(new JSONObject(Map.of("device_id", id, "token", token)).toString());
                }
                final String[] parts = path.split("/");
                if (parts.length == 5 && path.startsWith("/api/devices/") && "link".equals(parts[4])
                        && ("Bearer " + TOKENS.get(parts[3])).equals(request.getHeader("Authorization"))) {
                    return new MockResponse().withWebSocketUpgrade(new Link());
                }
                return new MockResponse().setResponseCode(path.startsWith("/api/devices/") ? 401 : 404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        System.out.println("host on http://127.0.0.1:" + server.getPort() + " ticket " + ticket);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            final WebSocket ws = phone;
            System.out.println(ws != null && ws.send(line) ? "> " + line : "no phone linked");
        }
        server.shutdown();
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** One phone's link: prints its frames and confirms its session.start. */
    static class Link extends WebSocketListener {
        @Override public void onOpen(WebSocket ws, Response response) {
            phone = ws;
            System.out.println("phone linked");
        }

        @Override public void onMessage(WebSocket ws, String text) {
            System.out.println("< " + text);
            if ("session.start".equals(json(text).optString("kind"))) {
                final String active = "{\"v\":\"aios.device-link/1\",\"kind\":\"session.state\",\"active\":true}";
                ws.send(active);
                System.out.println("> " + active);
            }
        }

        @Override public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            System.out.println("phone closed " + code);
        }

        @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
            System.out.println("phone dropped: " + t);
        }
    }
}
