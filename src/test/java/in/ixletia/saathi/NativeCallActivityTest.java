/*
 * Tests the in-call screen with the app signed in as one side and the other side played by its own
 * NativeCallApi client through ApiFront. Tests drive the call from outside with responses, signals
 * and presence, and observe the screen through shown text, toasts, the requests it sent and
 * private fields read with ApiFront.field. Covered are the caller path up to a meter refusal, the
 * callee path with an early ICE candidate, closing on rejection and on the peer's hangup, a denied
 * permission, and a destroyed screen.
 */
package in.ixletia.saathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeCallActivityTest {
    /**
     * A minimal SDP with one audio media line and CRLF line ends, sent as the peer's answer or as
     * the start of its offer.
     */
    private static final String AUDIO_SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";
    private final Context app = RuntimeEnvironment.getApplication();
    private NativeCallApi arjun, asha;
    private ActivityController<NativeCallActivity> controller;

    @Before public void setUp() throws Exception {
        ApiFront.reset();
        arjun = ApiFront.as("tok-arjun");
        asha = ApiFront.as("tok-asha");
        // Both permissions are granted up front so the screen need not ask; the denied-permission
        // test overrides this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /** The app, signed in as one side of the call, on its call screen. */
    private NativeCallActivity open(String me, long id, boolean caller, String type, String peer, String myGender, String peerGender) throws Exception {
        // The app's token is set before the screen is built, so the screen's requests are made as
        // this side.
        ApiFront.signIn(me);
        Intent intent = new Intent(app, NativeCallActivity.class).putExtra("call_id", id).putExtra("is_caller", caller)
            .putExtra("call_type", type).putExtra("peer_name", peer).putExtra("my_gender", myGender).putExtra("peer_gender", peerGender);
        controller = Robolectric.buildActivity(NativeCallActivity.class, intent).setup();
        return controller.get();
    }

    /** The payload of the first signal of this type that the screen sent. */
    private static JSONObject sentSignal(String type) throws Exception {
        RecordedRequest[] found = new RecordedRequest[1];
        // Waits until a call-signal.php request whose body names this signal type has been sent;
        // bodies are cloned so reading them leaves the recorded request intact.
        ApiFront.await(() -> (found[0] = ApiFront.sent("call-signal.php").stream()
            .filter(r -> ApiFront.body(r).contains("\"signal_type\":\"" + type + "\"")).findFirst().orElse(null)) != null);
        return new JSONObject(ApiFront.body(found[0])).getJSONObject("payload");
    }

    private static void awaitText(NativeCallActivity screen, String text) throws InterruptedException {
        ApiFront.await(() -> ApiFront.view(screen, text) != null);
    }

    @Test public void callerConnectsShowsTimerAndMeterThenAnUnpaidMinuteEndsTheCall() throws Exception {
        long id = arjun.start("P1002", "AUDIO").getLong("call_id");
        NativeCallActivity screen = open("tok-arjun", id, true, "AUDIO", "Asha", "male", "female");
        // The callee accepts only after the screen is open; the screen's offer must then appear
        // and describe audio.
        asha.respond(id, true);
        assertTrue(sentSignal("offer").getString("sdp").contains("m=audio"));
        asha.sendSignal(id, "answer", new JSONObject().put("type", "answer").put("sdp", AUDIO_SDP));
        // The callee's answer and presence are what let the screen report the connection.
        asha.presence(id);
        awaitText(screen, "Connected with Asha");
        TextView timer = (TextView) ApiFront.field(screen, "timerView");
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The timer shows minutes and seconds as two digits each.
        assertTrue(timer.getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(((TextView) ApiFront.field(screen, "meterView")).getText().toString().contains("TO Asha\n−10 tokens/min"));
        ApiFront.view(screen, "♩  Mic").performClick();
        assertNotNull(ApiFront.view(screen, "Unmute"));

        // No more input is given: after exactly one meter request the screen ends the call with a
        // zero summary, explains why in a toast and finishes, and the server marks the call ended.
        awaitText(screen, "Call ended · 0 min · 0 tokens charged");
        assertEquals("Call ended because there were not enough tokens for the next billed minute.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(1, ApiFront.sent("call-meter.php").size());
        assertEquals("ended", asha.status(id).getString("call_status"));
    }

    @Test public void calleeAnswersAfterApplyingEarlyCandidatesFlipsTheCameraAndShowsItsEarnings() throws Exception {
        long id = arjun.start("P1002", "VIDEO").getLong("call_id");
        asha.respond(id, true);
        // The caller's candidate and offer are both sent before the screen opens, so the candidate
        // is already there when the offer is handled; it is held in the peer's remoteCandidates,
        // and the answer must still carry video.
        arjun.sendSignal(id, "ice", new JSONObject().put("candidate", "candidate:9 1 udp 1 127.0.0.1 5000 typ host").put("sdpMid", "0"));
        arjun.sendSignal(id, "offer", new JSONObject().put("type", "offer").put("sdp", AUDIO_SDP + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"));
        NativeCallActivity screen = open("tok-asha", id, false, "VIDEO", "Arjun", "female", "male");
        assertTrue(sentSignal("answer").getString("sdp").contains("m=video"));
        assertEquals(1, ((List<?>) ApiFront.field(ApiFront.field(screen, "peer"), "remoteCandidates")).size());
        View identity = (View) ApiFront.field(screen, "identityView"), self = (View) ApiFront.field(screen, "localView");
        ApiFront.await(() -> identity.getVisibility() == View.GONE);
        // The local view starts mirrored, scaleX -1, and Flip sets it to 1.
        assertEquals(-1f, self.getScaleX(), 0);
        ApiFront.view(screen, "↻  Flip").performClick();
        ApiFront.await(() -> self.getScaleX() == 1f);

        // Back ends the call from the callee side: an earnings summary, finishing, and a hangup
        // signal sent.
        screen.onBackPressed();
        awaitText(screen, "Call ended · ₹0.00 earned from Arjun");
        assertTrue(screen.isFinishing());
        sentSignal("hangup");
    }

    @Test public void theScreenClosesOnARejectedCallAndOnThePeersHangup() throws Exception {
        long rejected = arjun.start("P1002", "AUDIO").getLong("call_id");
        NativeCallActivity first = open("tok-arjun", rejected, true, "AUDIO", "Asha", "male", "female");
        // A rejection alone makes the caller's screen say so and finish.
        asha.respond(rejected, false);
        awaitText(first, "Call rejected");
        assertTrue(first.isFinishing());

        long hungUp = arjun.start("P1002", "AUDIO").getLong("call_id");
        NativeCallActivity second = open("tok-arjun", hungUp, true, "AUDIO", "Asha", "male", "female");
        asha.respond(hungUp, true);
        asha.sendSignal(hungUp, "hangup", new JSONObject());
        awaitText(second, "The other person ended the call.");
        assertTrue(second.isFinishing());
        // Neither client sends call-end.php in this test, so an empty list shows the screen did
        // not send it after the peer hung up.
        assertTrue(ApiFront.sent("call-end.php").isEmpty());
    }

    /**
     * Permissions are denied, so the screen asks for them with request code 7201; the reply grants
     * the microphone but denies the camera, which is enough to end the call.
     */
    @Test public void aDeniedPermissionEndsTheCall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        long id = arjun.start("P1002", "VIDEO").getLong("call_id");
        NativeCallActivity screen = open("tok-arjun", id, true, "VIDEO", "Asha", "male", "female");
        assertEquals(7201, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(7201, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Microphone/camera permission is needed for calls.", ShadowToast.getTextOfLatestToast());
        ApiFront.await(screen::isFinishing);
        assertEquals("ended", arjun.status(id).getString("call_status"));
    }

    @Test public void aScreenDestroyedWithoutFinishingMidPollPollsNoMore() throws Exception {
        open("tok-arjun", arjun.start("P1002", "AUDIO").getLong("call_id"), true, "AUDIO", "Asha", "male", "female");
        // Only the hung poll is counted; the destroyed screen sends no further poll.
        assertEquals(1, ApiFront.destroyMidRequest(controller, "call-poll.php"));
    }
}
