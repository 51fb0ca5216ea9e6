/*
 * Wraps an OkHttp client that talks to a JSON API under one base URL, attaching the stored bearer
 * token to each request when one exists. get and post go through request, upload wraps a single
 * file and hands it to uploadFiles, and download streams raw bytes into a file. The JSON and
 * multipart paths share one rule: parse the body as JSON, throw ApiException unless the HTTP
 * status succeeds and the payload's ok flag is true, then return the data object or an empty one.
 * The token is read again on each call, so a token stored later applies to later requests.
 */
package in.ixletia.saathi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client for Saathi's native API.
 *
 * <p>The bearer token is read from {@link SecureTokenStore} and attached to each
 * request.  Successful API responses follow the envelope
 * {@code {ok:true,data:{...}}}; failures are turned into {@link ApiException}.</p>
 */
public final class ApiClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client per ApiClient instance, shared by all of its calls. The write timeout of 90
     * seconds is the longest of the three, and it bounds how long a body write may stall during an
     * upload.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build();
    private final String baseUrl;
    private final SecureTokenStore tokens;

    public ApiClient(String baseUrl, SecureTokenStore tokens) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.tokens = tokens;
    }

    public JSONObject get(String path) throws Exception { return request("GET", path, null); }

    public JSONObject post(String path, JSONObject body) throws Exception { return request("POST", path, body); }

    /**
     * Puts the single file into a one-entry map keyed by the form field name, then delegates to
     * uploadFiles. fields must not be null, because uploadFiles iterates over it.
     */
    public JSONObject upload(String path, Map<String,String> fields, String fileField, File file, String mime) throws Exception {
        Map<String,FilePart> files = new LinkedHashMap<>();
        files.put(fileField, new FilePart(file, mime));
        return uploadFiles(path, fields, files);
    }

    /** Upload a multipart form made of text fields and file parts. */
    public JSONObject uploadFiles(String path,
                                   Map<String,String> fields,
                                   Map<String,FilePart> files) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Text fields are added first and file parts after them, each in the map's iteration
        // order.
        for (Map.Entry<String,String> e : fields.entrySet()) body.addFormDataPart(e.getKey(), e.getValue());
        for (Map.Entry<String,FilePart> e : files.entrySet()) {
            FilePart p = e.getValue();
            // The part's filename is the local file's name. MediaType.get throws on a malformed
            // mime string before any request is sent.
            body.addFormDataPart(e.getKey(), p.file.getName(), RequestBody.create(p.file, MediaType.get(p.mime)));
        }
        Request.Builder b = new Request.Builder().url(baseUrl + path).header("Accept", "application/json");
        String token = tokens.read();
        // A null or empty token sends the request without an Authorization header rather than with
        // an empty Bearer value.
        if (token != null && !token.isEmpty()) b.header("Authorization", "Bearer " + token);
        try (Response response = http.newCall(b.post(body.build()).build()).execute()) {
            // A missing body is read as an empty object, which has no ok flag and therefore fails
            // the check below.
            String raw = response.body() == null ? "{}" : response.body().string();
            final JSONObject payload;
            try {
                payload = new JSONObject(raw);
            } catch (JSONException exception) {
                // A body that is not JSON, such as an HTML error page, becomes an INVALID_RESPONSE
                // ApiException carrying the HTTP code instead of surfacing as a JSONException.
                throw invalidResponse(response.code(), exception);
            }
            // A 2xx response whose ok is missing or false still fails. The server's code and error
            // fields fill the exception, with fallbacks when they are absent, and the whole
            // payload is kept as details.
            if (!response.isSuccessful() || !payload.optBoolean("ok", false))
                throw new ApiException(response.code(), payload.optString("code", "API_ERROR"), payload.optString("error", "Saathi upload failed"), payload);
            // A missing or non-object data field yields an empty object, so callers can read it
            // with opt methods without null checks.
            return payload.optJSONObject("data") == null ? new JSONObject() : payload.getJSONObject("data");
        }
    }

    /**
     * Pairs a file with the content type used for its multipart part.
     */
    public static final class FilePart {
        public final File file;
        public final String mime;
        public FilePart(File file, String mime) { this.file = file; this.mime = mime; }
    }

    public File download(String path, File destination) throws Exception {
        Request.Builder b = new Request.Builder().url(baseUrl + path).header("Accept", "application/octet-stream");
        String token = tokens.read();
        if (token != null && !token.isEmpty()) b.header("Authorization", "Bearer " + token);
        try (Response response = http.newCall(b.get().build()).execute()) {
            // A non-2xx status is rejected before the destination stream opens, so in that case an
            // existing file at that path is left untouched.
            if (!response.isSuccessful() || response.body() == null)
                throw new IOException("Saathi file download failed (" + response.code() + ")");
            try (InputStream input = response.body().byteStream();
                 FileOutputStream output = new FileOutputStream(destination)) {
                // Copies the body in 16 KB chunks. The destination is opened fresh, so any earlier
                // contents are replaced.
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            return destination;
        }
    }

    /**
     * Shared by get and post. Any method other than POST gets no body and is sent as a GET, and a
     * null POST body is sent as {}.
     */
    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        Request.Builder b = new Request.Builder().url(baseUrl + path).header("Accept", "application/json");
        String token = tokens.read();
        if (token != null && !token.isEmpty()) b.header("Authorization", "Bearer " + token);
        if ("POST".equals(method)) b.post(RequestBody.create(body == null ? "{}" : body.toString(), JSON));
        try (Response response = http.newCall(b.build()).execute()) {
            String raw = response.body() != null ? response.body().string() : "{}";
            final JSONObject payload;
            try {
                payload = new JSONObject(raw);
            } catch (JSONException exception) {
                throw invalidResponse(response.code(), exception);
            }
            if (!response.isSuccessful() || !payload.optBoolean("ok", false)) {
                throw new ApiException(response.code(), payload.optString("code", "API_ERROR"),
                        payload.optString("error", "Saathi request failed"), payload);
            }
            return payload.optJSONObject("data") == null ? new JSONObject() : payload.getJSONObject("data");
        }
    }

    /**
     * Uses an empty details object because an unparseable body leaves no payload to attach.
     */
    private static ApiException invalidResponse(int httpCode, Exception cause) {
        JSONObject details = new JSONObject();
        return new ApiException(
            httpCode,
            "INVALID_RESPONSE",
            "Saathi received an invalid server response (HTTP " + httpCode + "). Please retry; support may need to check the API response.",
            details
        );
    }

    /**
     * Carries the HTTP status, the server's error code (or API_ERROR or INVALID_RESPONSE), and the
     * payload. Extending IOException lets it travel through throws clauses meant for I/O failures.
     */
    public static final class ApiException extends IOException {
        public final int httpCode;
        public final String apiCode;
        public final JSONObject details;
        ApiException(int httpCode, String apiCode, String message, JSONObject details) {
            super(message);
            this.httpCode = httpCode;
            this.apiCode = apiCode;
            this.details = details;
        }
    }
}
