package in.ixletia.saathi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.SaathiApiServer;
import standin.SaathiHost;

/**
 * The app's API address for the whole test run: records each request, answers it from {@link #answers}
 * when a test set one for its endpoint, else hands it to the API stand-in.
 */
final class ApiFront extends Dispatcher {
    static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    static final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private static final OkHttpClient http = new OkHttpClient();
    private static String standIn;

    /** Starts the front and the stand-in once, before the app reads its API address; clears the last test's state. */
    static synchronized void reset() throws Exception {
        SaathiApiServer server = SaathiHost.standIns();
        if (standIn == null) {
            standIn = server.baseUrl().replace("/api/v1/", "");
            MockWebServer front = new MockWebServer();
            front.setDispatcher(new ApiFront());
            front.start();
            System.setProperty("saathi.api.base", front.url("/api/v1/").toString());
        }
        requests.clear();
        answers.clear();
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        MockResponse answer = answers.get(endpoint(request));
        if (answer != null) return answer;
        Request.Builder forward = new Request.Builder().url(standIn + request.getPath());
        if (request.getHeader("Authorization") != null) forward.header("Authorization", request.getHeader("Authorization"));
        if ("POST".equals(request.getMethod()))
            forward.post(RequestBody.create(request.getBody().clone().readByteArray(), MediaType.get("application/json")));
        try (Response response = http.newCall(forward.build()).execute()) {
            return new MockResponse().setResponseCode(response.code()).setBody(response.body().string());
        } catch (Exception e) {
            return new MockResponse().setResponseCode(502);
        }
    }

    static String endpoint(RecordedRequest request) { return request.getRequestUrl().pathSegments().get(2); }

    /** The requests that the app sent to one endpoint. */
    static List<RecordedRequest> sent(String endpoint) {
        return requests.stream().filter(r -> endpoint(r).equals(endpoint)).collect(Collectors.toList());
    }

    static String body(RecordedRequest request) { return request.getBody().clone().readUtf8(); }

    static void signIn(String token) throws Exception { new SecureTokenStore(RuntimeEnvironment.getApplication()).save(token); }

    /** The other party of a call: the app's own API classes, signed in with their own preferences. */
    static NativeCallApi as(String token) throws Exception {
        Context own = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public SharedPreferences getSharedPreferences(String name, int mode) { return super.getSharedPreferences(name + token, mode); }
        };
        SecureTokenStore store = new SecureTokenStore(own);
        store.save(token);
        return new NativeCallApi(new ApiClient(BuildConfig.API_BASE_URL, store));
    }

    /** Runs the main looper, its clock included, until the condition holds; background work runs meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Destroys the screen without finishing it, as a rotation does, while its next request to this endpoint
     * hangs, then runs its clock on; returns how many requests to the endpoint it sent from that one on.
     */
    static int destroyMidRequest(ActivityController<? extends Activity> screen, String endpoint) throws Exception {
        answers.put(endpoint, new MockResponse().setResponseCode(503).setHeadersDelay(1, TimeUnit.SECONDS));
        int before = sent(endpoint).size();
        await(() -> sent(endpoint).size() > before);
        screen.destroy();
        ((ExecutorService) field(screen.get(), "io")).awaitTermination(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return sent(endpoint).size() - before;
    }

    /** The shown TextView or Button whose text is this, or null. */
    static TextView view(Activity screen, String text) { return find(screen.getWindow().getDecorView(), text); }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A private field of a screen, for state that it shows no other way. */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
