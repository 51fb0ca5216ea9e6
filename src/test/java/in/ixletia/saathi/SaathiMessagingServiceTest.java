/*
 * Robolectric tests of SaathiMessagingService: push-token registration and the notifications it
 * posts for incoming data messages. Each test starts from a reset ApiFront and a new service.
 * deliver wraps key/value pairs in a Firebase Cloud Messaging receive intent and hands it straight
 * to the service, and the tests then read what the NotificationManager holds.
 */
package in.ixletia.saathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaathiMessagingServiceTest {
    private final NotificationManager notifications =
        (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    private SaathiMessagingService service;

    /**
     * ApiFront is reset first because the token test reads requests.get(0) and expects exactly one
     * recorded request.
     */
    @Before public void setUp() throws Exception {
        ApiFront.reset();
        service = Robolectric.setupService(SaathiMessagingService.class);
    }

    /**
     * Shared counter that gives each delivered message its own google.message_id: m-1, m-2.
     */
    private static int delivered;

    /** Hands a data message to the service as Firebase Cloud Messaging does. */
    private void deliver(String... pairs) {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m-" + ++delivered);
        // Arguments are read as key, value, key, value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) receive.putExtra(pairs[i], pairs[i + 1]);
        service.handleIntent(receive);
    }

    @Test public void newPushTokenIsRegisteredOnlyWhileSignedIn() throws Exception {
        service.onNewToken("push-signed-out");
        // The pause gives a request from the signed-out token time to arrive, so the size check
        // below would catch it.
        Thread.sleep(500);
        ApiFront.signIn("tok-asha");
        service.onNewToken("push-1");
        ApiFront.await(() -> !ApiFront.sent("push-device.php").isEmpty());
        // Once the first push-device.php request is seen, a short wait lets any duplicate land
        // before the count is checked.
        Thread.sleep(200);
        RecordedRequest sent = ApiFront.requests.get(0);
        assertEquals(1, ApiFront.requests.size());
        assertEquals("Bearer tok-asha", sent.getHeader("Authorization"));
        assertEquals("{\"token\":\"push-1\",\"platform\":\"ANDROID\"}", ApiFront.body(sent));
    }

    @Test public void incomingCallAlertOpensTheCallScreenFullScreen() {
        deliver("event", "INCOMING_CALL", "call_id", "77", "call_type", "VIDEO", "peer_name", "Arjun");
        StatusBarNotification posted = notifications.getActiveNotifications()[0];
        Notification notice = posted.getNotification();
        assertEquals("saathi_incoming_calls_v2", notice.getChannelId());
        assertNotNull(notice.fullScreenIntent);
        assertNull(notifications.getNotificationChannel("saathi_incoming_calls_v2").getSound());
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), tap.getComponent().getClassName());
        // call_id is delivered as the string "77" yet must reach the activity as a long extra; a
        // string extra would read as the default 0.
        assertEquals(77, tap.getLongExtra("call_id", 0));
        assertEquals(posted.getId(), tap.getIntExtra("notification_id", 0));
    }

    @Test public void chatAlertIsDroppedOnlyForTheOpenConversation() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is the content root's first child; its "SaathiNative" bridge, fetched
        // through the Robolectric shadow, marks c1 as the open chat.
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("SaathiNative")).setActiveChat("c1");
        deliver("event", "CHAT_MESSAGE", "conversation_id", "c1", "body", "Hi");
        // A message for the open conversation c1 posts nothing, which is also why index 0 below is
        // the c2 notification.
        assertEquals(0, notifications.getActiveNotifications().length);
        deliver("event", "CHAT_MESSAGE", "conversation_id", "c2", "title", "Asha", "body", "Hello");
        Notification notice = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("saathi_chat_alerts_v2", notice.getChannelId());
        assertNull(notice.fullScreenIntent);
        assertEquals("Asha", notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName().endsWith("MainActivity"));
    }
}
