/*
 * The host that starts the app here in place of a phone: Robolectric plays Android. It starts the API
 * stand-in (SaathiApiServer), points the app at it (saathi.api.base), registers the keystore stand-in,
 * launches the launcher's activity as the launcher does and prints what each screen shows. The user
 * allows microphone and camera. Calls on the web app's bridge, as the page's script would make them,
 * go in -Dsaathi.bridge, separated by ';', e.g. "saveToken tok-arjun; startCall P1002 AUDIO".
 * Start: mvn -q test -Dtest=SaathiHost [-Dsaathi.bridge="..."]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class SaathiHost {
    private static SaathiApiServer server;

    /** Starts the API stand-in once and registers the keystore stand-in; the caller points the app at an address. */
    public static synchronized SaathiApiServer standIns() throws IOException {
        if (server == null) server = new SaathiApiServer(0, Path.of("stubs/standin/users.tsv"));
        AndroidKeyStoreProvider.install();
        return server;
    }

    @Test public void run() throws Exception {
        System.setProperty("saathi.api.base", standIns().baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launch);
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf(web).getJavascriptInterface("SaathiNative");
        for (String command : System.getProperty("saathi.bridge", "").split(";")) {
            String[] words = command.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            System.out.println("> SaathiNative." + words[0] + Arrays.toString(Arrays.copyOfRange(words, 1, words.length)));
            for (Method method : bridge.getClass().getDeclaredMethods())
                if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                    method.setAccessible(true);
                    method.invoke(bridge, (Object[]) Arrays.copyOfRange(words, 1, words.length));
                }
            Intent next = null;
            for (int i = 0; i < 15 && next == null; i++) { settle(); next = shadowOf(screen).getNextStartedActivity(); }
            if (next != null) screen = open(next); else show(screen);
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        show(screen);
        return screen;
    }

    private static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(40); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    private static void show(Activity screen) {
        StringBuilder out = new StringBuilder(screen.getClass().getSimpleName() + ":");
        describe(screen.getWindow().getDecorView(), out);
        if (ShadowToast.getTextOfLatestToast() != null) out.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
        System.out.println(out);
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) out.append("\n  web page: ").append(shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof TextView) out.append("\n  ").append(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
    }
}
