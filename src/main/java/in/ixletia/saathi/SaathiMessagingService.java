/*
 * Receives push messages and push-token refreshes from Firebase Cloud Messaging. A refreshed push
 * token is sent to the server's device endpoint, but only while a bearer token is stored in
 * SecureTokenStore. Each incoming data message becomes a system notification. Incoming-call events
 * open IncomingCallActivity full screen on a silent call channel. Other events open MainActivity
 * on a message channel with the default notification sound, and chat messages for the conversation
 * already on screen are dropped. The channel is ensured before the notification is posted, since
 * posting to it needs it to exist.
 */
package in.ixletia.saathi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public final class SaathiMessagingService extends FirebaseMessagingService {
    private static final String MESSAGES = "saathi_chat_alerts_v2";
    private static final String CALLS = "saathi_incoming_calls_v2";

    /**
     * Runs on its own thread because the request is network I/O. Any failure is swallowed, so the
     * server keeps the previous token until the next refresh.
     */
    @Override public void onNewToken(String token) {
        new Thread(() -> {
            try {
                SecureTokenStore store = new SecureTokenStore(this);
                // No stored bearer token means no signed-in user, so nothing is registered.
                if (store.read() == null) return;
                new ApiClient(BuildConfig.API_BASE_URL, store)
                    .post("push-device.php", new JSONObject().put("token", token).put("platform", "ANDROID"));
            } catch (Exception ignored) {}
        }).start();
    }

    @Override public void onMessageReceived(RemoteMessage remote) {
        String event = value(remote, "event");
        String title = value(remote, "title");
        String body = value(remote, "body");
        // Event types are compared exactly. A missing event arrives as an empty string and is
        // handled as an ordinary message.
        boolean call = "INCOMING_CALL".equals(event);
        boolean chat = "CHAT_MESSAGE".equals(event);
        // Foreground chat stays in the conversation; closed chat alerts only.
        if (!call && chat && MainActivity.isChatForeground(value(remote, "conversation_id"))) return;
        String channel = call ? CALLS : MESSAGES;
        ensureChannel(channel, call);
        Intent tap;
        if (call) {
            tap = new Intent(this, IncomingCallActivity.class);
            // A missing or non-numeric call_id arrives as 0.
            tap.putExtra("call_id", parseLong(value(remote, "call_id")));
            tap.putExtra("call_type", value(remote, "call_type"));
            tap.putExtra("peer_name", value(remote, "peer_name"));
            tap.putExtra("peer_avatar", value(remote, "peer_avatar"));
            tap.putExtra("peer_gender", value(remote, "peer_gender"));
            tap.putExtra("my_avatar", value(remote, "my_avatar"));
            tap.putExtra("my_gender", value(remote, "my_gender"));
            tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            tap = new Intent(this, MainActivity.class);
            tap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // Masking clears the sign bit, so the id is never negative. The same value is both the
        // notification id and the PendingIntent request code, so each notification gets its own
        // PendingIntent and FLAG_UPDATE_CURRENT does not overwrite an earlier one's extras. Two
        // messages within the same millisecond share an id.
        int id = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
        if (call) tap.putExtra("notification_id", id);
        PendingIntent open = PendingIntent.getActivity(this, id, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notice = new NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_saathi_notification)
            .setContentTitle(title.isEmpty() ? (call ? "Incoming Saathi call" : "Saathi message") : title)
            .setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(call ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(call ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(!call).setContentIntent(open);
        // Call notifications are neither auto-cancelled nor swipeable while ongoing, so they stay
        // until cancelled by id, which is why the call intent carries notification_id.
        if (call) notice.setFullScreenIntent(open, true).setOngoing(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notice.build());
    }

    private void ensureChannel(String id, boolean call) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // An existing channel is returned early and never reconfigured, so changing its sound or
        // importance here only takes effect under a new channel id.
        if (manager.getNotificationChannel(id) != null) return;
        NotificationChannel channel = new NotificationChannel(id, call ? "Incoming calls" : "Messages",
            NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(call ? "Saathi call alerts" : "Saathi message alerts");
        channel.enableVibration(true);
        if (call) {
            channel.setBypassDnd(false);
            channel.setSound(null, null);
        } else {
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        }
        manager.createNotificationChannel(channel);
    }
    /**
     * Missing keys become an empty string, so callers never handle null.
     */
    private static String value(RemoteMessage remote, String key) {
        String result = remote.getData().get(key); return result == null ? "" : result;
    }
    private static long parseLong(String value) {
        try { return Long.parseLong(value); } catch (Exception ignored) { return 0; }
    }
}
