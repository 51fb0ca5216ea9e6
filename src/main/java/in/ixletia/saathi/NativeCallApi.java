/*
 * Maps each call action onto one API endpoint through the shared ApiClient, so each method returns
 * the response's data object and throws ApiException on failure. GET actions put the call id, and
 * for poll the after value, in the query string, while POST actions send small JSON bodies.
 */
package in.ixletia.saathi;

import org.json.JSONObject;

public final class NativeCallApi {
    private final ApiClient api;
    public NativeCallApi(ApiClient api) { this.api = api; }
    /**
     * Starts a call to a profile, with recording_consent fixed to false.
     */
    public JSONObject start(String profileId, String type) throws Exception {
        return api.post("call-start.php", new JSONObject().put("profile_id", profileId).put("call_type", type).put("recording_consent", false));
    }
    public JSONObject incoming() throws Exception { return api.get("call-incoming.php"); }
    public JSONObject respond(long callId, boolean accepted) throws Exception {
        // accepted true is sent as "accept" and false as "reject".
        return api.post("call-respond.php", new JSONObject().put("call_id", callId).put("response", accepted ? "accept" : "reject"));
    }
    public JSONObject status(long callId) throws Exception { return api.get("call-status.php?call_id=" + callId); }

    public JSONObject presence(long callId) throws Exception {
        return api.post("call-presence.php", new JSONObject().put("call_id", callId));
    }

    public JSONObject sendSignal(long callId, String type, JSONObject payload) throws Exception {
        return api.post("call-signal.php", new JSONObject().put("call_id", callId).put("signal_type", type).put("payload", payload));
    }
    /**
     * after is passed through unchanged. For example, callId 12 with after 40 requests
     * call-poll.php?call_id=12&after=40.
     */
    public JSONObject poll(long callId, long after) throws Exception {
        return api.get("call-poll.php?call_id=" + callId + "&after=" + after);
    }
    /**
     * The same endpoint that IncomingCallActivity prefetches before the user accepts.
     */
    public JSONObject iceServers() throws Exception { return api.get("turn-ice-servers.php"); }
    public JSONObject end(long callId) throws Exception { return api.post("call-end.php", new JSONObject().put("call_id", callId)); }
    public JSONObject settle(long callId) throws Exception { return api.post("call-settle.php", new JSONObject().put("call_id", callId)); }
    public JSONObject meter(long callId) throws Exception { return api.post("call-meter.php", new JSONObject().put("call_id", callId)); }
}
