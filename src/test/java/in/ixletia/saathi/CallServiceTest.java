/*
 * Starts CallService with a peer name and a call type, then checks the foreground notification it
 * posts and the foreground service type it declares for audio and for video.
 */
package in.ixletia.saathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    /**
     * Creates the service and delivers one start command carrying the extras, with flags 0 and
     * start id 1.
     */
    private CallService start(String type) {
        Intent intent = new Intent().putExtra("peer_name", "Asha").putExtra("call_type", type);
        return Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1).get();
    }

    @Test public void ongoingCallNotificationNamesThePeer() {
        CallService service = start("AUDIO");
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals(7103, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Talking with Asha", notice.extras.getString(Notification.EXTRA_TEXT));
        // The notification must be ongoing, so it cannot be swiped away while the call lasts.
        assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("ic_saathi_notification",
            RuntimeEnvironment.getApplication().getResources().getResourceEntryName(notice.getSmallIcon().getResId()));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
    }

    /**
     * A video call adds the camera type to the microphone type; an audio call, above, declares the
     * microphone alone.
     */
    @Test public void videoCallAsksForCameraAsWellAsMicrophone() {
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
            start("VIDEO").getForegroundServiceType());
    }
}
