/*
 * Tests the screen the callee sees while a call rings. Each test has the caller's own client start
 * a call through ApiFront, signs the app in as the callee, and opens the screen with the call id
 * and the id of an alert posted beforehand. The tests check accepting, declining, closing once the
 * call stops pending, recovery from a failed answer, and that a destroyed screen stops polling.
 */
package in.ixletia.saathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private NativeCallApi arjun;
    private long callId;
    private ActivityController<IncomingCallActivity> controller;

    /**
     * reset runs before any client is made; the app signs in only after the call starts, so it
     * acts as the callee while the caller keeps its own token.
     */
    @Before public void setUp() throws Exception {
        ApiFront.reset();
        arjun = ApiFront.as("tok-arjun");
        callId = arjun.start("P1002", "AUDIO").getLong("call_id");
        ApiFront.signIn("tok-asha");
    }

    private IncomingCallActivity open() {
        // Posting needs a channel; the alert posted as id 42 is the one the screen gets through
        // notification_id, so a test can see it cancelled.
        notifications.createNotificationChannel(new NotificationChannel("calls", "Calls", NotificationManager.IMPORTANCE_HIGH));
        notifications.notify(42, new Notification.Builder(app, "calls").setSmallIcon(R.drawable.ic_saathi_notification).build());
        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("call_id", callId).putExtra("notification_id", 42)
            .putExtra("peer_name", "Arjun").putExtra("peer_gender", "male").putExtra("my_gender", "female");
        controller = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Ringing is observed through the vibrator, so stopping the ring means stopping vibration.
     */
    private boolean ringing() { return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating(); }

    @Test public void showsTheCallerRingsAndAcceptOpensTheCallScreen() throws Exception {
        IncomingCallActivity screen = open();
        assertNotNull(ApiFront.view(screen, "Arjun"));
        assertTrue(ringing());
        ApiFront.view(screen, "Accept call").performClick();
        // The screen does not finish within the click, so the test runs the main looper until it
        // does.
        ApiFront.await(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(NativeCallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(callId, next.getLongExtra("call_id", 0));
        // Defaults to true so that a missing extra fails the check.
        assertFalse(next.getBooleanExtra("is_caller", true));
        assertEquals("Arjun female", next.getStringExtra("peer_name") + " " + next.getStringExtra("my_gender"));
        assertEquals("accepted", arjun.status(callId).getString("call_status"));
        assertFalse(ringing());
    }

    /**
     * Nothing is clicked: ending the call on the server alone must make the screen finish, cancel
     * alert 42 and stop ringing.
     */
    @Test public void closesAndCancelsItsAlertOnceTheCallIsNoLongerPending() throws Exception {
        IncomingCallActivity screen = open();
        arjun.end(callId);
        ApiFront.await(screen::isFinishing);
        assertEquals(0, notifications.getActiveNotifications().length);
        assertFalse(ringing());
    }

    /**
     * A canned 503 with an error envelope makes the accept fail; the screen must show the server's
     * message, keep ringing, stay open and poll again.
     */
    @Test public void failedAnswerRearmsRingingAndPollingAndShowsTheMessage() throws Exception {
        ApiFront.answers.put("call-respond.php", new MockResponse().setResponseCode(503)
            .setBody("{\"ok\":false,\"code\":\"BUSY\",\"error\":\"Server busy, try again\"}"));
        IncomingCallActivity screen = open();
        ApiFront.view(screen, "Accept call").performClick();
        ApiFront.await(() -> "Server busy, try again".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ringing());
        assertFalse(screen.isFinishing());
        int polls = ApiFront.sent("call-incoming.php").size();
        ApiFront.await(() -> ApiFront.sent("call-incoming.php").size() > polls);

        // With the canned answer cleared, the decline reaches the server and the call becomes
        // rejected.
        ApiFront.answers.clear();
        ApiFront.view(screen, "Decline").performClick();
        ApiFront.await(screen::isFinishing);
        assertEquals("rejected", arjun.status(callId).getString("call_status"));
    }

    @Test public void aScreenDestroyedWithoutFinishingMidPollPollsNoMore() throws Exception {
        open();
        // Only the request that hung is counted; none follow it even after ten seconds of the
        // screen's clock.
        assertEquals(1, ApiFront.destroyMidRequest(controller, "call-incoming.php"));
    }
}
