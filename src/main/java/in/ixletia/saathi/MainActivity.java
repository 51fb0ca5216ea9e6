package in.ixletia.saathi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Launcher screen: shows the Saathi web app and is its bridge to the native parts. */
public final class MainActivity extends Activity {
    /** The conversation the web app has on screen, or null when no chat is open. */
    private static volatile String activeChat;
    /** True between onResume and onPause. */
    private static volatile boolean resumed;
    /** Call starts are network I/O, so they run off the UI thread. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "SaathiNative");
        setContentView(web);
        web.loadUrl(BuildConfig.SAATHI_WEB_URL);
    }

    @Override protected void onResume() { super.onResume(); resumed = true; }

    @Override protected void onPause() { resumed = false; super.onPause(); }

    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }

    /** True only while this screen is resumed and the web app shows that conversation. */
    public static boolean isChatForeground(String conversationId) {
        String open = activeChat;
        return resumed && open != null && open.equals(conversationId);
    }

    /** The object that the web app's script reaches as SaathiNative. */
    final class Bridge {
        /** Sign-in: keeps the bearer token that every API request then carries. */
        @JavascriptInterface public void saveToken(String token) throws Exception {
            new SecureTokenStore(MainActivity.this).save(token);
        }

        /** Sign-out: later requests go out without a bearer token. */
        @JavascriptInterface public void clearToken() throws Exception {
            new SecureTokenStore(MainActivity.this).clear();
        }

        /** Null or empty means that no chat is open. */
        @JavascriptInterface public void setActiveChat(String conversationId) {
            activeChat = conversationId == null || conversationId.isEmpty() ? null : conversationId;
        }

        /** Starts a call on the server, then opens the call screen as the caller. */
        @JavascriptInterface public void startCall(String profileId, String callType) {
            io.execute(() -> {
                try {
                    ApiClient api = new ApiClient(BuildConfig.API_BASE_URL, new SecureTokenStore(MainActivity.this));
                    JSONObject call = new NativeCallApi(api).start(profileId, callType);
                    Intent callScreen = new Intent(MainActivity.this, NativeCallActivity.class)
                        .putExtra("is_caller", true)
                        .putExtra("call_id", call.optLong("call_id"))
                        .putExtra("call_type", call.optString("call_type", callType));
                    for (String key : new String[]{"peer_name", "peer_avatar", "peer_gender", "my_avatar", "my_gender"})
                        callScreen.putExtra(key, call.optString(key, null));
                    runOnUiThread(() -> startActivity(callScreen));
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        e.getMessage() == null ? "Call could not start" : e.getMessage(), Toast.LENGTH_LONG).show());
                }
            });
        }
    }
}
