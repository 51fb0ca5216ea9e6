/*
 * Foreground service that keeps an ongoing, low-importance notification up while a call is in
 * progress, naming the peer from the start intent. onCreate registers the channel that
 * onStartCommand posts to. On Android Q and later, the declared foreground type adds camera to
 * microphone for video calls.
 */
package in.ixletia.saathi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class CallService extends Service {
  private static final String CHANNEL = "saathi_active_call";

  @Override
  public void onCreate() {
    super.onCreate();
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
      new NotificationChannel(CHANNEL, "Saathi call", NotificationManager.IMPORTANCE_LOW));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent falls back to a default name and to audio only. A missing peer_name extra is
    // defaulted in the text below.
    String peer = intent == null ? "Saathi member" : intent.getStringExtra("peer_name");
    boolean video = intent != null && "VIDEO".equalsIgnoreCase(intent.getStringExtra("call_type"));
    Notification.Builder builder = new Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_saathi_notification)
      .setContentTitle("Saathi call in progress")
      .setContentText("Talking with " + (peer == null ? "Saathi member" : peer))
      .setOngoing(true)
      .setCategory(Notification.CATEGORY_CALL);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      int type;
      if (video) type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
      else type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      // Uses the same id 7103 on every start, so a repeated start updates the one notification
      // instead of adding another.
      startForeground(7103, builder.build(), type);
    } else {
      startForeground(7103, builder.build());
    }
    // Not sticky, so the system does not recreate the service after its process is killed.
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
