/*
 * Full-screen ringing screen for one incoming call, built in code from intent extras, with a
 * default for any missing value. On create it rings and vibrates, prefetches ICE servers on a
 * background pool, and polls the server's incoming-call list every 2.5 s so it closes itself once
 * the call leaves that list. Accept or Decline posts a single response, and the responding flag
 * stops further polling and repeat taps. On success, accepting opens NativeCallActivity with the
 * peer details and any prefetched ICE servers. A failed response clears the flag, restarts the
 * ring and polling, and shows the error.
 */
package in.ixletia.saathi;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native full-screen incoming-call UI with Saathi avatars. */
public final class IncomingCallActivity extends Activity {
    /**
     * Two worker threads for network calls, so the ICE prefetch can run at the same time as a poll
     * or a response. The pool is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Created while the activity is being constructed on the main thread, so posted polls run
     * there. Removing its callbacks ends the poll chain.
     */
    private final Handler handler = new Handler();
    private Ringtone ringtone; private Vibrator vibrator;
    /**
     * Set on the first Accept or Decline tap and read by the poll loop and respond. It is read and
     * written only on the UI thread.
     */
    private boolean responding;
    private long callId; private String type = "AUDIO";
    private String peerName = "Saathi member";
    private String avatarCode = "M01";
    private String myAvatar = "M01";
    private String peerGender = "male";
    private String myGender = "female";
    private int incomingNotificationId;
    /**
     * Written by a pool thread and read on the UI thread in respond, hence volatile. It stays null
     * if the prefetch failed or has not finished yet.
     */
    private volatile JSONObject warmedIceServers;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Light system bars with dark icons; show over the lock screen and keep it on.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().setStatusBarColor(Color.rgb(252, 247, 251));
        getWindow().setNavigationBarColor(Color.rgb(252, 247, 251));
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // A missing call_id gives 0. The poll compares this value against each listed call's
        // call_id.
        callId = getIntent().getLongExtra("call_id", 0);
        incomingNotificationId = getIntent().getIntExtra("notification_id", 0);
        type = getIntent().getStringExtra("call_type");
        peerName = getIntent().getStringExtra("peer_name");
        avatarCode = getIntent().getStringExtra("peer_avatar");
        myAvatar = getIntent().getStringExtra("my_avatar");
        peerGender = getIntent().getStringExtra("peer_gender");
        myGender = getIntent().getStringExtra("my_gender");
        // Any extra can be absent, so null values (and, for the type, blank ones) fall back to
        // defaults before build reads them.
        if (type == null || type.trim().isEmpty()) type = "AUDIO";
        if (peerName == null) peerName = "Saathi member";
        if (avatarCode == null) avatarCode = "M01";
        if (myAvatar == null) myAvatar = "M01";
        if (peerGender == null) peerGender = "male";
        if (myGender == null) myGender = "female";
        build();
        // Ringing starts before any network work. The ICE fetch runs alongside it so that
        // accepting can pass the result on if it has arrived in time.
        startRing(); warmIceServers();
        // While this screen is open, poll the incoming-call queue and close
        // automatically once this call is no longer listed there.
        handler.postDelayed(this::pollIncomingState, 2500L);
    }

    /** Fetch ICE servers in the background so the call screen can reuse them. */
    private void warmIceServers() {
        io.execute(() -> {
            try {
                // Failures are ignored, which leaves warmedIceServers null so the call screen gets
                // no ice_servers_json extra.
                ApiClient api = new ApiClient(BuildConfig.API_BASE_URL, new SecureTokenStore(this));
                warmedIceServers = new NativeCallApi(api).iceServers();
            } catch (Exception ignored) {}
        });
    }

    /** Close the screen once the server no longer lists this call as incoming. */
    private void pollIncomingState() {
        // Ends the poll chain once a response is under way or the screen is closing or destroyed.
        if (responding || isFinishing() || isDestroyed()) return;
        io.execute(() -> {
            try {
                ApiClient api = new ApiClient(BuildConfig.API_BASE_URL, new SecureTokenStore(this));
                // Expects a calls array in the response's data. A missing array counts as no
                // pending call, which closes the screen.
                JSONArray rows = api.get("call-incoming.php").optJSONArray("calls");
                boolean pending = false;
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.optJSONObject(i);
                        // Matches rows by call_id, and the first match ends the scan.
                        if (row != null && row.optLong("call_id") == callId) { pending = true; break; }
                    }
                }
                final boolean stillPending = pending;
                runOnUiThread(() -> {
                    // Checked again on the UI thread, because the user may have tapped a button or
                    // the activity may have started finishing while the request ran.
                    if (responding || isFinishing()) return;
                    // When the call is no longer listed, the ring stops and its notification is
                    // removed before the screen closes.
                    if (!stillPending) {
                        stopRing();
                        clearCallNotification();
                        finish();
                    } else {
                        handler.postDelayed(this::pollIncomingState, 2500L);
                    }
                });
            } catch (Exception ignored) {
                // Network or API errors keep the screen open and retry after a longer 5 s delay
                // instead of closing it.
                handler.postDelayed(this::pollIncomingState, 5000L);
            }
        });
    }

    private void clearCallNotification() {
        // Zero or less means no id was passed or it was already cleared, so repeated calls from
        // the poll, respond and onDestroy do nothing.
        if (incomingNotificationId <= 0) return;
        try {
            NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(incomingNotificationId);
        } catch (Exception ignored) { /* best-effort cleanup */ }
        // Reset so that later calls skip the cancel.
        incomingNotificationId = 0;
    }

    private void build() {
        // The match ignores case. Any other type, including AUDIO, gets the audio layout.
        boolean video = "VIDEO".equalsIgnoreCase(type);
        // Light background for audio; dark with a faint peer avatar backdrop for video.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(video ? Color.rgb(31, 30, 43) : Color.rgb(255, 247, 251));
        if (video) {
            ImageView backdrop = new ImageView(this);
            // Avatar assets are named by code; for example, M01 loads avatars/M01.webp. A missing
            // asset leaves the backdrop empty.
            try (InputStream in = getAssets().open("avatars/" + avatarCode + ".webp")) {
                backdrop.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception ignored) {}
            backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backdrop.setAlpha(0.24f);
            root.addView(backdrop, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            View scrim = new View(this);
            // A translucent dark layer over the faint backdrop, under the white video text.
            scrim.setBackgroundColor(Color.argb(150, 19, 18, 31));
            root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(24), dp(24), dp(24), dp(24));
        content.setBackground(video ? null
            : new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(255,242,248), Color.rgb(242,244,255), Color.rgb(255,248,244)}));
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        TextView brand = label("Saathi", 20, video ? Color.WHITE : Color.rgb(56,63,103), true);
        content.addView(brand);
        TextView call = label(video ? "INCOMING VIDEO CALL" : "INCOMING AUDIO CALL", 13,
            Color.rgb(200,69,119), true);
        call.setGravity(Gravity.CENTER);
        call.setPadding(dp(15), dp(8), dp(15), dp(8));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(Color.rgb(255,231,241)); pill.setCornerRadius(dp(22));
        call.setBackground(pill);
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
        pillLp.topMargin = dp(10); content.addView(call, pillLp);

        FrameLayout ring = new FrameLayout(this);
        GradientDrawable ringBg = new GradientDrawable();
        ringBg.setShape(GradientDrawable.OVAL); ringBg.setColor(Color.WHITE);
        ringBg.setStroke(dp(4), Color.rgb(232,167,194));
        ring.setBackground(ringBg); ring.setPadding(dp(5), dp(5), dp(5), dp(5));
        ImageView avatar = new ImageView(this);
        try (InputStream in = getAssets().open("avatars/" + avatarCode + ".webp")) { avatar.setImageBitmap(BitmapFactory.decodeStream(in)); } catch (Exception ignored) {}
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setShape(GradientDrawable.OVAL);
        placeholder.setColor(Color.rgb(245,237,244));
        avatar.setBackground(placeholder);
        // Clipping to the oval background's outline crops the square avatar image into a circle.
        avatar.setClipToOutline(true);
        ring.addView(avatar,
            new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dp(154), dp(154));
        avatarLp.topMargin = dp(54); content.addView(ring, avatarLp);

        TextView name = label(peerName, 29, video ? Color.WHITE : Color.rgb(42,49,83), true);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        nameLp.topMargin = dp(22); content.addView(name, nameLp);
        content.addView(label(video ? "Saathi is inviting you to a video call" : "Saathi is calling you…", 15,
            video ? Color.rgb(232,224,240) : Color.rgb(111,113,140), false));

        View spacer = new LinearLayout(this);
        // Zero height with weight 1 takes all the leftover vertical space, which pushes the action
        // row to the bottom.
        content.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        Button reject = action("Decline", Color.rgb(225,67,91));
        Button accept = action(video ? "Accept video" : "Accept call", Color.rgb(42,177,112));
        // Equal weights split the row between the two buttons, with a 14 dp gap before Accept.
        actions.addView(reject, new LinearLayout.LayoutParams(0, dp(62), 1));
        LinearLayout.LayoutParams acceptLp = new LinearLayout.LayoutParams(0, dp(62), 1);
        acceptLp.leftMargin = dp(14); actions.addView(accept, acceptLp);
        content.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
        // Both buttons go through respond, which ignores every tap after the first until a failure
        // resets it.
        reject.setOnClickListener(v -> respond(false));
        accept.setOnClickListener(v -> respond(true));
    }

    private TextView label(String value, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(value); t.setTextColor(color); t.setTextSize(sp);
        t.setGravity(Gravity.CENTER); t.setTypeface(Typeface.create("sans-serif-rounded", bold ? Typeface.BOLD : Typeface.NORMAL));
        return t;
    }

    private Button action(String label, int color) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(Color.WHITE);
        b.setTextSize(15f); b.setTypeface(Typeface.create("sans-serif-rounded", Typeface.BOLD)); b.setMinHeight(dp(58));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(color); bg.setCornerRadius(dp(30)); b.setBackground(bg);
        b.setElevation(dp(3));
        return b;
    }

    private void startRing() {
        try {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                // Looping is only available from API 28. On older versions the ringtone plays once
                // while the vibration keeps repeating.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
                ringtone.play();
            }
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Timings in ms, starting with "off": wait 0, vibrate 650, pause 350, vibrate 650,
                // pause 900. Repeat index 0 loops the whole pattern until cancel.
                long[] pattern = {0,650,350,650,900};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            }
        } catch (Exception ignored) {}
    }
    private void stopRing() {
        try { if (ringtone != null && ringtone.isPlaying()) ringtone.stop(); if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {}
    }

    private void respond(boolean accepted) {
        // Guards against double taps. Removing the handler's callbacks drops the pending poll so
        // it cannot close the screen mid-response, and the ring stops before the request goes out.
        if (responding) return; responding = true; handler.removeCallbacksAndMessages(null); stopRing();
        clearCallNotification();
        io.execute(() -> {
            try {
                ApiClient api = new ApiClient(BuildConfig.API_BASE_URL, new SecureTokenStore(this));
                // Posted directly with recording_consent set to false alongside the accept or
                // reject response.
                api.post("call-respond.php", new JSONObject()
                    .put("call_id", callId)
                    .put("response", accepted ? "accept" : "reject")
                    .put("recording_consent", false));
                runOnUiThread(() -> {
                    if (accepted) {
                        Intent callScreen = new Intent(this, NativeCallActivity.class);
                        // Added only if the prefetch finished before the response succeeded.
                        if (warmedIceServers != null)
                            callScreen.putExtra("ice_servers_json", warmedIceServers.toString());
                        callScreen.putExtra("call_id", callId).putExtra("call_type", type).putExtra("is_caller", false);
                        callScreen.putExtra("my_avatar", myAvatar);
                        callScreen.putExtra("my_gender", myGender);
                        callScreen.putExtra("peer_name", peerName);
                        callScreen.putExtra("peer_avatar", avatarCode);
                        callScreen.putExtra("peer_gender", peerGender);
                        startActivity(callScreen);
                    }
                    // After a successful response, both accept and decline close this screen.
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // Undoes the guard and resumes ringing and polling so the user can tap again.
                    // The notification stays cleared.
                    responding = false; startRing(); handler.postDelayed(this::pollIncomingState, 2500L);
                    // Shows the exception's message, or a fallback text when it has none.
                    Toast.makeText(this, e.getMessage() == null ? "Call response failed" : e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Tears down everything onCreate started: the poll chain, the ring and vibration, the
     * notification and the worker pool.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); stopRing(); clearCallNotification(); io.shutdownNow(); super.onDestroy(); }
    /**
     * Converts dp to pixels, rounding to the nearest whole pixel. For example, 3 dp at density
     * 2.625 gives 7.875 + 0.5 = 8.375, which truncates to 8.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
}
