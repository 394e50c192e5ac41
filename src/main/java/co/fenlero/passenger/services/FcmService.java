/*
 * Turns incoming Firebase data messages into system notifications. A message whose type is "1"
 * carries a code that is mapped through the Code enum to a localized text and shown with id 0,
 * while any other message shows its own text with id 1. showNotification builds the notification
 * and, only while the app is not open, makes a tap launch LoginActivity.
 */
package co.fenlero.passenger.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.ui.activities.LoginActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {

    private static final String TAG = "fcmService";

    /**
     * Constant names must match the incoming code string exactly, since Code.valueOf throws
     * IllegalArgumentException for any other value and NullPointerException when the code is
     * missing.
     */
    enum Code {TRIP_SEARCH_FAIL,TRIP_SEARCH_SUCCESS, DRIVER_ARRIVED_5_MIN,DRIVER_ARRIVED, TRIP_CANCEL_BY_DRIVER }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        // The raw text is only kept for messages that are not type "1"; the switch below replaces
        // it for each of the five codes.
        String body = data.get("text");

        // A message with no type entry makes this call throw NullPointerException.
        if(data.get("type").equals("1")){

            String title = getString(R.string.app_name);
            switch (Code.valueOf(data.get("code"))) {
                 case TRIP_SEARCH_FAIL:
                    body = getString(R.string.TRIP_SEARCH_FAIL);
                    break;
                 case  TRIP_SEARCH_SUCCESS:
                    body = getString(R.string.TRIP_SEARCH_SUCCESS);  break;
                 case  DRIVER_ARRIVED_5_MIN:
                     body = getString(R.string.DRIVER_ARRIVED_5_MIN);  break;
                 case  DRIVER_ARRIVED:
                     body = getString(R.string.DRIVER_ARRIVED);  break;
                 case  TRIP_CANCEL_BY_DRIVER:
                     body = getString(R.string.TRIP_CANCEL_BY_DRIVER);  break;
            }
            // Coded messages share id 0 and free-text ones id 1, so a new notification replaces a
            // shown one of the same kind, leaving at most one of each on screen.
            showNotification(title, body, 0);

        }else
            showNotification(getString(R.string.app_name), body, 1);
    }


    public void showNotification(String title, String message, int id) {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // CLEAR_TOP clears any activities above an existing LoginActivity in the task instead of
        // stacking another one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once, and request code 0 is reused by
        // every notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

        int color = ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Lights blink in the primary colour, 500 ms on and 500 ms off, and maximum priority asks
        // older Android versions to show the notification as a heads-up.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setColor(color)
                .setSmallIcon(R.drawable.ic_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(color, 500, 500);

        // Tapping opens the app only when it is not already in the foreground
        if (!App.get().isOpenApp())
            notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with an id already on screen updates that notification rather than adding
        // another.
        notificationManager.notify(id, notificationBuilder.build());
    }
}
