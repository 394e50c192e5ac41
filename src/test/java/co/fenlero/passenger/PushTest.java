/*
 * Feeds push messages to FcmService and a token refresh to InstanceIDService, then checks the
 * results. Those are the notifications posted through the system NotificationManager and the
 * device id registered with the server. Each push is an intent whose extras are the message data,
 * run through a newly built service that is created, started once and destroyed. Coded type 1
 * messages map to string resources and are read from notification id 0; free-text type 2 messages
 * are read from id 1. Whether a notification carries a tap intent depends on whether MainActivity
 * is in the foreground.
 */
package co.fenlero.passenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import co.fenlero.passenger.services.FcmService;
import co.fenlero.passenger.services.InstanceIDService;
import co.fenlero.passenger.ui.activities.LoginActivity;
import co.fenlero.passenger.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends ProfileTestCase {

    @Test
    public void codedTripNoticesAndFreeTextNoticesAreShown() throws Exception {
        ShadowNotificationManager shown = shadowOf((NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE));
        String[] codes = {"TRIP_SEARCH_FAIL", "TRIP_SEARCH_SUCCESS", "DRIVER_ARRIVED_5_MIN", "DRIVER_ARRIVED", "TRIP_CANCEL_BY_DRIVER"};
        int[] texts = {R.string.TRIP_SEARCH_FAIL, R.string.TRIP_SEARCH_SUCCESS, R.string.DRIVER_ARRIVED_5_MIN,
                R.string.DRIVER_ARRIVED, R.string.TRIP_CANCEL_BY_DRIVER};
        // Each code is pushed and read back from id 0. The title must be the app name and the text
        // the string resource named after the code.
        for (int i = 0; i < codes.length; i++) {
            push("type", "1", "code", codes[i]);
            ShadowNotification notice = shadowOf(shown.getNotification(0));
            assertEquals(App.get().getString(R.string.app_name), notice.getContentTitle().toString());
            assertEquals(App.get().getString(texts[i]), notice.getContentText().toString());
        }
        // Five pushes leave one notification, because each coded push reuses id 0.
        assertEquals("a coded notice replaces the one before", 1, shown.size());

        push("type", "2", "text", "Rides are half price this weekend");
        Notification free = shown.getNotification(1);
        assertEquals("Rides are half price this weekend", shadowOf(free).getContentText().toString());
        // With no activity running, a tap on the free-text notice opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(free.contentIntent).getSavedIntent().getComponent().getClassName());

        signedIn("Dara", "dara@example.com");
        // setup() brings MainActivity to the resumed state, so the app counts as open for the next
        // push.
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        push("type", "1", "code", "DRIVER_ARRIVED");
        assertNull("the app is open: a tap opens nothing", shown.getNotification(0).contentIntent);
        // After pause and stop the app is in the background again, and the next notice gets its
        // tap intent back.
        open.pause().stop();
        push("type", "2", "text", "Welcome back");
        assertTrue(shown.getNotification(1).contentIntent != null);
    }

    @Test
    public void aTokenRefreshRegistersTheDeviceAgain() throws Exception {
        signedIn("Dara", "dara@example.com");
        // The refresh event is sent after sign-in; the service is created and given one start
        // command.
        Robolectric.buildService(InstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        waitFor("the device registered", () -> App.get().isRegisterDevice());
        // The first device entry the server holds must be this device's ANDROID_ID.
        assertEquals(Settings.Secure.getString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID), account().getAsJsonArray("devices").get(0).getAsString());
    }

    /** A push as the messaging service receives it: its data as the intent's string extras. */
    private static void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // data holds key, value pairs. An odd count would read past the end of the array.
        for (int i = 0; i < data.length; i += 2)
            intent.putExtra(data[i], data[i + 1]);
        // destroy ends each service, so every push runs on a new instance.
        Robolectric.buildService(FcmService.class, intent).create().startCommand(0, 1).destroy();
    }
}
