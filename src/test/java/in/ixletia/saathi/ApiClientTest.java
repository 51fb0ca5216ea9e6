/*
 * Tests ApiClient against a local MockWebServer and, in the last test, NativeCallApi end to end
 * through ApiFront. The first three tests queue canned replies, make calls, then read back the
 * recorded requests, so each checks both what the client returns or throws and what it sent.
 * Replies and recorded requests pair up in call order, because the server works first in, first
 * out.
 */
package in.ixletia.saathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final MockWebServer server = new MockWebServer();
    private SecureTokenStore tokens;
    private ApiClient api;

    /**
     * reset must come first: it clears ApiFront's recorded requests and canned answers, and the
     * last test's clients reach the API through ApiFront.
     */
    @Before public void setUp() throws Exception {
        ApiFront.reset();
        server.start();
        tokens = new SecureTokenStore(RuntimeEnvironment.getApplication());
        // The base has no trailing slash; the download's recorded path below checks that the
        // endpoint is still joined to it as /api/v1/d.php.
        api = new ApiClient(server.url("/api/v1").toString(), tokens);
    }

    @After public void tearDown() throws Exception { server.shutdown(); }

    /**
     * Queues one reply; replies go out in the order queued, one per request.
     */
    private void answer(int code, String body) { server.enqueue(new MockResponse().setResponseCode(code).setBody(body)); }

    @Test public void publicCallsCarryTheTokenAndUnwrapData() throws Exception {
        tokens.save("tok-arjun");
        // Envelopes with n = 0, 1 and 2 answer get, post and upload in turn; the raw body answers
        // the download, which is written to a file rather than unwrapped.
        for (int i = 0; i < 3; i++) answer(200, "{\"ok\":true,\"data\":{\"n\":" + i + "}}");
        answer(200, "file-bytes");
        File dir = Files.createTempDirectory("api").toFile(), photo = new File(dir, "photo.jpg");
        Files.writeString(photo.toPath(), "jpeg-bytes");

        assertEquals(0, api.get("a.php").getInt("n"));
        assertEquals(1, api.post("b.php", new JSONObject().put("x", 2)).getInt("n"));
        assertEquals(2, api.upload("c.php", Map.of("caption", "hi"), "photo", photo, "image/jpeg").getInt("n"));
        assertEquals("file-bytes", Files.readString(api.download("d.php", new File(dir, "d.bin")).toPath()));

        // takeRequest yields requests in arrival order, so these four lines match the four calls
        // above; only the first checks the saved token.
        assertEquals("Bearer tok-arjun", server.takeRequest().getHeader("Authorization"));
        assertEquals("{\"x\":2}", server.takeRequest().getBody().readUtf8());
        String form = server.takeRequest().getBody().readUtf8();
        assertTrue(form, form.contains("name=\"caption\"") && form.contains("filename=\"photo.jpg\"") && form.contains("jpeg-bytes"));
        assertEquals("/api/v1/d.php", server.takeRequest().getPath());
    }

    /**
     * Four replies, in order: an HTML 502 becomes INVALID_RESPONSE with the HTTP status kept; ok
     * false keeps the server's code and error text; a body lacking ok fails as API_ERROR even with
     * data present; ok true without data yields an empty object.
     */
    @Test public void envelopeRules() throws Exception {
        answer(502, "<html>Bad gateway</html>");
        answer(200, "{\"ok\":false,\"code\":\"LIMIT\",\"error\":\"Slow down\"}");
        answer(200, "{\"data\":{}}");
        answer(200, "{\"ok\":true}");
        ApiClient.ApiException invalid = assertThrows(ApiClient.ApiException.class, () -> api.get("a.php"));
        assertEquals("INVALID_RESPONSE 502", invalid.apiCode + " " + invalid.httpCode);
        ApiClient.ApiException refused = assertThrows(ApiClient.ApiException.class, () -> api.post("b.php", null));
        assertEquals("LIMIT Slow down", refused.apiCode + " " + refused.getMessage());
        File file = Files.createTempFile("part", ".txt").toFile();
        assertEquals("API_ERROR", assertThrows(ApiClient.ApiException.class, () -> api.upload("c.php", Map.of(), "f", file, "text/plain")).apiCode);
        assertEquals(0, api.get("d.php").length());
        // No token was saved in this test, so none of the four requests carries an Authorization
        // header.
        for (int i = 0; i < 4; i++) assertNull(server.takeRequest().getHeader("Authorization"));
    }

    /**
     * A 404 makes download throw, and the existing target keeps its old content instead of being
     * truncated or replaced.
     */
    @Test public void failedDownloadLeavesTheFileAsItWas() throws Exception {
        File kept = Files.createTempFile("kept", ".bin").toFile();
        Files.writeString(kept.toPath(), "old");
        answer(404, "missing");
        assertThrows(java.io.IOException.class, () -> api.download("d.php", kept));
        assertEquals("old", Files.readString(kept.toPath()));
    }

    /**
     * Runs a whole call with two clients that each hold their own token, then checks that server
     * refusals surface as ApiException with the server's code or HTTP status.
     */
    @Test public void nativeCallApiRunsACallAndRefusalsKeepTheirCodes() throws Exception {
        NativeCallApi arjun = ApiFront.as("tok-arjun"), asha = ApiFront.as("tok-asha");
        long id = arjun.start("P1002", "AUDIO").getLong("call_id");
        assertTrue(asha.incoming().toString().contains("\"call_id\":" + id));
        asha.respond(id, true);
        arjun.sendSignal(id, "offer", new JSONObject().put("sdp", "v=0"));
        JSONObject polled = asha.poll(id, 0);
        assertEquals("accepted offer", polled.getString("call_status") + " " + polled.getJSONArray("signals").getJSONObject(0).getString("signal_type"));
        // The caller reports presence first and sees not connected; the callee, reporting after
        // it, sees connected.
        assertEquals(false, arjun.presence(id).getBoolean("connected"));
        assertEquals(true, asha.presence(id).getBoolean("connected"));
        assertTrue(arjun.iceServers().getJSONArray("ice_servers").length() > 0);
        assertEquals(402, assertThrows(ApiClient.ApiException.class, () -> arjun.meter(id)).httpCode);
        arjun.end(id);
        assertEquals("ended", asha.status(id).getString("call_status"));
        assertEquals(0, arjun.settle(id).getInt("tokens"));
        // An unknown token, a signed-in user outside the call and an id with no call give
        // UNAUTHORIZED, 403 and CALL_NOT_FOUND.
        assertEquals("UNAUTHORIZED", assertThrows(ApiClient.ApiException.class, () -> ApiFront.as("tok-nobody").incoming()).apiCode);
        assertEquals(403, assertThrows(ApiClient.ApiException.class, () -> ApiFront.as("tok-ravi").status(id)).httpCode);
        assertEquals("CALL_NOT_FOUND", assertThrows(ApiClient.ApiException.class, () -> arjun.status(1)).apiCode);
    }
}
