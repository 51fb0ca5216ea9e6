/*
 * Stand-in for the Saathi API server, which is not part of this project: a small working replacement
 * on the JDK's HTTP server, on 127.0.0.1 at the port given when it starts (0 picks a free one), with
 * its own state in memory. Users come from the seed file beside it (users.tsv). Only the endpoints that
 * the app calls are served, under /api/v1/, in the app's envelope: {ok:true,data:{...}} or
 * {ok:false,code,error} with an HTTP status. Billing answers unpaid: wallets start empty and nothing
 * here fills them, so a charge that falls due is refused with HTTP 402. One log line per request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SaathiApiServer implements HttpHandler {
    private static final long RING_MILLIS = 60_000;
    private static final double TOKEN_VALUE = 0.1;

    private static final class User {
        final String token, profileId, name, gender, avatar;
        String pushToken;
        long wallet;
        User(String[] f) { token = f[0]; profileId = f[1]; name = f[2]; gender = f[3]; avatar = f[4]; }
    }

    private static final class Call {
        final long id = ++lastCallId;
        final User caller, callee;
        final String type;
        final long createdAt = System.currentTimeMillis();
        String status = "ringing";
        boolean callerPresent, calleePresent;
        long connectedAt, endedAt, minutes;
        final List<Object[]> signals = new ArrayList<>();
        Call(User caller, User callee, String type) { this.caller = caller; this.callee = callee; this.type = type; }
    }

    /** An answer with an error status: {ok:false,code,error}. */
    private static final class Refusal extends Exception {
        final int status; final String code;
        Refusal(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private static long lastCallId = 1000, lastSignalId;
    private final Map<String, User> users = new HashMap<>();
    private final Map<Long, Call> calls = new LinkedHashMap<>();
    private final HttpServer http;

    public SaathiApiServer(int port, Path seed) throws IOException {
        for (String line : Files.readAllLines(seed)) if (!line.isBlank() && !line.startsWith("#")) {
            User user = new User(line.split("\t"));
            users.put(user.token, user);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/v1/", this);
        http.start();
    }

    /** The URL that the app's saathi.api.base setting takes. */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1/"; }

    @Override public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            try {
                synchronized (this) { reply.put("ok", true).put("data", route(exchange)); }
            } catch (Refusal refusal) {
                status = refusal.status;
                reply.put("ok", false).put("code", refusal.code).put("error", refusal.getMessage());
            } catch (Exception e) {
                status = 400;
                reply.put("ok", false).put("code", "BAD_REQUEST").put("error", String.valueOf(e.getMessage()));
            }
        } catch (Exception impossible) {
            throw new IOException(impossible);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        System.out.println("saathi-api " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }

    private JSONObject route(HttpExchange exchange) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        User me = auth == null ? null : users.get(auth.replaceFirst("^Bearer ", ""));
        if (me == null) throw new Refusal(401, "UNAUTHORIZED", "Sign in to continue.");
        String endpoint = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
        long now = System.currentTimeMillis();
        for (Call c : calls.values()) if (c.status.equals("ringing") && now - c.createdAt >= RING_MILLIS) c.status = "missed";
        switch (endpoint) {
            case "push-device.php":
                me.pushToken = body.getString("token");
                return new JSONObject().put("registered", true).put("platform", body.optString("platform"));
            case "turn-ice-servers.php":
                return new JSONObject().put("ice_servers", new JSONArray().put(new JSONObject()
                    .put("urls", new JSONArray().put("stun:127.0.0.1:3478").put("turn:127.0.0.1:3478?transport=udp"))
                    .put("username", me.profileId).put("credential", "saathi-turn")));
            case "call-start.php": {
                User callee = users.values().stream().filter(u -> u.profileId.equals(body.optString("profile_id"))).findFirst()
                    .orElseThrow(() -> new Refusal(404, "USER_NOT_FOUND", "That member could not be found."));
                if (callee == me) throw new Refusal(422, "SELF_CALL", "You cannot call yourself.");
                Call call = new Call(me, callee, "VIDEO".equalsIgnoreCase(body.optString("call_type")) ? "VIDEO" : "AUDIO");
                calls.put(call.id, call);
                return new JSONObject().put("call_id", call.id).put("call_type", call.type).put("peer_name", callee.name)
                    .put("peer_avatar", callee.avatar).put("peer_gender", callee.gender).put("my_avatar", me.avatar).put("my_gender", me.gender);
            }
            case "call-incoming.php": {
                JSONArray rows = new JSONArray();
                for (Call c : calls.values()) if (c.callee == me && c.status.equals("ringing"))
                    rows.put(new JSONObject().put("call_id", c.id).put("call_type", c.type).put("peer_name", c.caller.name)
                        .put("peer_avatar", c.caller.avatar).put("peer_gender", c.caller.gender));
                return new JSONObject().put("calls", rows);
            }
            default:
        }
        String id = body.optString("call_id", query.get("call_id"));
        Call call = id == null ? null : calls.get(Long.parseLong(id));
        if (call == null) throw new Refusal(404, "CALL_NOT_FOUND", "That call could not be found.");
        if (me != call.caller && me != call.callee) throw new Refusal(403, "NOT_A_PARTY", "This call is not yours.");
        boolean billed = call.caller.gender.equals("male") && call.callee.gender.equals("female");
        long rate = call.type.equals("VIDEO") ? 50 : 10;
        switch (endpoint) {
            case "call-respond.php": {
                if (me != call.callee) throw new Refusal(403, "NOT_CALLEE", "Only the person called can answer.");
                if (!call.status.equals("ringing")) throw new Refusal(409, "CALL_NOT_RINGING", "This call is no longer ringing.");
                String response = body.getString("response");
                if (!response.equals("accept") && !response.equals("reject")) throw new Refusal(422, "BAD_RESPONSE", "Answer accept or reject.");
                call.status = response.equals("accept") ? "accepted" : "rejected";
                return new JSONObject().put("call_id", call.id).put("call_status", call.status);
            }
            case "call-status.php":
                return new JSONObject().put("call_id", call.id).put("call_status", call.status);
            case "call-poll.php": {
                long after = Long.parseLong(query.getOrDefault("after", "0"));
                JSONArray signals = new JSONArray();
                for (Object[] s : call.signals) if (s[0] != me && (long) s[1] > after)
                    signals.put(new JSONObject().put("id", s[1]).put("signal_type", s[2]).put("payload", s[3]));
                return new JSONObject().put("call_id", call.id).put("call_status", call.status).put("signals", signals);
            }
            case "call-signal.php":
                call.signals.add(new Object[]{me, ++lastSignalId, body.getString("signal_type"), body.opt("payload")});
                return new JSONObject().put("id", lastSignalId);
            case "call-presence.php":
                if (me == call.caller) call.callerPresent = true; else call.calleePresent = true;
                boolean connected = call.status.equals("accepted") && call.callerPresent && call.calleePresent;
                if (connected && call.connectedAt == 0) call.connectedAt = now;
                return new JSONObject().put("connected", connected);
            case "call-end.php":
                if (call.status.equals("ringing") || call.status.equals("accepted")) { call.status = "ended"; call.endedAt = now; }
                return new JSONObject().put("call_id", call.id).put("call_status", call.status);
            case "call-meter.php": {
                long elapsed = call.connectedAt == 0 ? 0 : (call.endedAt == 0 ? now : call.endedAt) - call.connectedAt;
                long due = !billed || call.connectedAt == 0 ? 0 : elapsed / 60_000 + 1;
                for (; call.minutes < due; call.minutes++) {
                    if (call.caller.wallet < rate) throw new Refusal(402, "INSUFFICIENT_TOKENS", "Not enough tokens for the next billed minute.");
                    call.caller.wallet -= rate;
                }
                return new JSONObject().put("tokens_per_minute", rate).put("token_value", TOKEN_VALUE)
                    .put("tokens_total", call.minutes * rate).put("earning_total", call.minutes * rate * TOKEN_VALUE)
                    .put("next_charge_in_seconds", due == 0 ? 0 : 60 - elapsed / 1000 % 60);
            }
            case "call-settle.php":
                return new JSONObject().put("call_id", call.id).put("minutes", call.minutes)
                    .put("tokens", call.minutes * rate).put("earning", call.minutes * rate * TOKEN_VALUE);
            default:
                throw new Refusal(404, "NOT_FOUND", "Unknown endpoint " + endpoint);
        }
    }
}
