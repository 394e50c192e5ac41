/*
 * Tests how MainActivity deals with location at start: the permission request and its answer,
 * coarse-only permission, and location switched off, which leads to the system settings. Each test
 * signs a passenger in first and then waits for the pickup field to show the reverse-geocoded
 * "National Museum". The first test also starts the activity a second time to check that the
 * permission is not asked for again and that the device registration flag stays on.
 */
package co.fenlero.passenger;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.MainActivity;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainStartTest extends MainScreenCase {

    @Test
    public void firstStartAsksForTheLocationGoesThereAndRegistersTheDeviceOnce() throws Exception {
        signedIn("Dara", "dara@example.com");
        deviceAt(LAT, LNG);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = first.get();

        // The request that MainActivity made during setup is read back, both its code and the
        // permissions it asked for.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(MainActivity.LOCATION_REQUEST_CODE, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(asked.requestedPermissions));
        // The passenger allows it; Android then answers the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Both permissions are granted here, in the order they were asked for.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        waitFor("the reverse-geocoded pickup", () -> text(main, R.id.pickUp).equals("National Museum"));
        LatLng camera = map(base(main)).getCameraPosition().target;
        // The camera must come within 50 metres of the reported location.
        assertTrue("camera at " + camera, metres(camera, new LatLng(LAT, LNG)) < 50);
        waitFor("the device registered", () -> App.get().isRegisterDevice());

        // The next start asks for nothing again; a second registration would be answered 200
        // (device known), which turns the stored flag off.
        first.pause().stop().destroy();
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permission was granted during the first start, so the second start makes no request.
        assertNull(shadowOf(again).getLastRequestedPermission());
        waitFor("the pickup again", () -> text(again, R.id.pickUp).equals("National Museum"));
        idle(300);
        // The 300 ms idle leaves time for a second registration reply, and the flag must still be
        // on afterwards.
        assertTrue(App.get().isRegisterDevice());
    }

    @Test
    public void theApproximateLocationAloneIsEnough() throws Exception {
        signedIn("Dara", "dara@example.com");
        deviceAt(LAT, LNG);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Only coarse location is granted, and the result array follows the order of the request:
        // fine denied, coarse granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        waitFor("the reverse-geocoded pickup", () -> text(main, R.id.pickUp).equals("National Museum"));
        // The map's myLocationEnabled field is read by reflection, because it has no getter.
        assertTrue((Boolean) field(map(base(main)), "myLocationEnabled"));
    }

    @Test
    public void locationSwitchedOffOffersTheSettingsAndIsUsedOnReturn() throws Exception {
        signedIn("Dara", "dara@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers off, the app shows the location-off dialog.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.location_off_message), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainFor(10);
        // The positive button opens the location source settings for a result.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Turned on there; whatever the settings screen answers, the app asks again.
        deviceAt(LAT, LNG);
        // A RESULT_CANCELED answer still makes the app check the providers again, and it then
        // finds the location.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitFor("the pickup", () -> text(main, R.id.pickUp).equals("National Museum"));
    }
}
