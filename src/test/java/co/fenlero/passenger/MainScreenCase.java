package co.fenlero.passenger;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.TabLocations;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the booking screen's tests: MainActivity after the login, the map, the address lists. */
abstract class MainScreenCase extends AppTestCase {

    /** Next to the National Museum, the nearest place of the stand-in's data. */
    static final double LAT = 11.5661, LNG = 104.9292;

    protected String token;
    protected ActivityController<MainActivity> controller;

    /** The device's GPS reports this place. */
    protected static void deviceAt(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** A signed-in passenger who allowed the location before starts the app next to the museum. */
    protected MainActivity startAtMuseum() throws Exception {
        token = signedIn("Dara", "dara@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        deviceAt(LAT, LNG);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        waitFor("the pickup at the museum", () -> text(main, R.id.pickUp).equals("National Museum"));
        return main;
    }

    /** The screen stacked over the base screen, or null. */
    protected static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static Fragment base(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container);
    }

    /** The map of a screen holding a SupportMapFragment at R.id.map. */
    protected static GoogleMap map(Fragment screen) {
        final GoogleMap[] map = {null};
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        idleMainFor(10);
        assertTrue("no map", map[0] != null);
        return map[0];
    }

    /** Where the map shows markers (the map keeps them as a real one does, without a getter). */
    protected static List<LatLng> markers(GoogleMap map) {
        List<LatLng> at = new ArrayList<>();
        for (Object marker : shownOn(map, "markers"))
            at.add(((Marker) marker).getPosition());
        return at;
    }

    @SuppressWarnings("unchecked")
    protected static List<Polyline> lines(GoogleMap map) {
        return (List<Polyline>) shownOn(map, "polylines");
    }

    private static List<?> shownOn(GoogleMap map, String name) {
        return new ArrayList<>((List<?>) field(map, name));
    }

    /** As the directions stand-in measures. */
    protected static double metres(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    /** The list of a page (TabLocations, TabFavourites) of the address picker. */
    protected static ListView page(Fragment picker, Class<?> type) {
        for (Fragment f : picker.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return (ListView) f.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The shown texts of a list row as its adapter draws it, joined by " | ". */
    protected static String row(ListView list, int position) {
        StringBuilder text = new StringBuilder();
        collect(list.getAdapter().getView(position, null, list), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    protected static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idleMainFor(10);
    }

    /** Opens the picker of the field and waits for its nearby places. */
    protected static ListView openPicker(MainActivity main, int field) throws InterruptedException {
        click(main, field);
        idleMainFor(500);
        final ListView nearby = page(top(main), TabLocations.class);
        waitFor("nearby places", () -> nearby.getAdapter().getCount() > 0);
        return nearby;
    }
}
