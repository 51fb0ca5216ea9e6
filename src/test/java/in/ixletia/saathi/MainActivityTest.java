/*
 * Tests MainActivity through its WebView and the SaathiNative object fetched from it, so bridge
 * methods are called just as the web app's script would call them, with requests going through
 * ApiFront.
 */
package in.ixletia.saathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private WebView web;
    private MainActivity.Bridge bridge;

    @Before public void setUp() throws Exception {
        ApiFront.reset();
        // Launches as the system would, from the package's launcher intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The registered object is the Bridge itself, so its methods can be called directly.
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("SaathiNative");
    }

    @Test public void launcherOpensTheWebApp() {
        assertEquals(MainActivity.class.getName(),
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        assertEquals(BuildConfig.SAATHI_WEB_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test public void signInTokenIsSentUntilSignOut() throws Exception {
        // Built before sign-in and kept across sign-out; its requests still follow the token that
        // the bridge saves and then clears.
        ApiClient api = new ApiClient(BuildConfig.API_BASE_URL, new SecureTokenStore(app));
        bridge.saveToken("tok-asha");
        api.get("call-incoming.php");
        bridge.clearToken();
        assertEquals(401, assertThrows(ApiClient.ApiException.class, () -> api.get("call-incoming.php")).httpCode);
        // setUp's reset cleared the recorded requests, so these are this test's two calls in
        // order.
        assertEquals("Bearer tok-asha", ApiFront.requests.get(0).getHeader("Authorization"));
        assertNull(ApiFront.requests.get(1).getHeader("Authorization"));
    }

    @Test public void startCallOpensTheCallScreenAsCallerOrShowsTheFailure() throws Exception {
        bridge.saveToken("tok-arjun");
        // startCall returns at once and works on the screen's background thread; the await runs
        // the main looper so the posted startActivity takes place.
        bridge.startCall("P1002", "VIDEO");
        // A one-element array lets the lambda keep the intent it found.
        Intent[] next = new Intent[1];
        ApiFront.await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(NativeCallActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("is_caller", false));
        assertTrue(next[0].getLongExtra("call_id", 0) > 1000);
        assertEquals("VIDEO Asha female male", next[0].getStringExtra("call_type") + " " + next[0].getStringExtra("peer_name")
            + " " + next[0].getStringExtra("peer_gender") + " " + next[0].getStringExtra("my_gender"));

        // An unknown profile makes the start fail, and the exception's message is shown as a
        // toast.
        bridge.startCall("P9999", "AUDIO");
        ApiFront.await(() -> "That member could not be found.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
