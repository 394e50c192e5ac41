package co.fenlero.passenger;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import co.fenlero.passenger.models.PlacesNearby;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.Trip;
import co.fenlero.passenger.utils.events.EventSelectAddress;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared steps of the booking and trip tests: MainActivity after sign-in, a route chosen as the
 * address pickers hand it over, Book now, and a look at what a screen's map shows.
 */
abstract class TripTestCase extends AppTestCase {

    static final double[] PALACE = {11.5637, 104.9310};
    static final double[] MARKET = {11.5697, 104.9211};

    protected String token;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    /** MainActivity started as after login, with a stored account. */
    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idleMainFor(100);
        return main;
    }

    protected MainActivity signInAndStart() throws Exception {
        token = signedIn("Dara", "dara@example.com");
        return startMain();
    }

    /** Royal Palace to Central Market, chosen one after the other as the pickers post them; waits for the fare. */
    protected void chooseRoute() throws InterruptedException {
        EventBus.getDefault().post(new EventSelectAddress("pp_royal_palace", "Royal Palace",
                "Samdach Sothearos Blvd, Daun Penh, Phnom Penh", new PlacesNearby.Place.Geometry.Location(PALACE[0], PALACE[1])));
        EventBus.getDefault().post(new EventSelectAddress("pp_central_market", "Central Market",
                "Calmette St, Daun Penh, Phnom Penh", new PlacesNearby.Place.Geometry.Location(MARKET[0], MARKET[1])));
        waitFor("the fare", () -> main.findViewById(R.id.bookNow).isEnabled());
    }

    /** Book now and the countdown run out: waits until the server has the trip. */
    protected void bookNow() throws Exception {
        int before = trips().size();
        click(main, R.id.bookNow);
        idleMainFor(5000);
        waitFor("the trip created", () -> trips().size() > before);
    }

    protected void waitForTrip() throws InterruptedException {
        waitFor("the Trip screen", () -> base() instanceof Trip);
    }

    /** The trips the server holds, oldest first. */
    protected JsonArray trips() {
        try {
            return control("/control/state").getAsJsonArray("trips");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected JsonObject lastTrip() {
        JsonArray trips = trips();
        return trips.get(trips.size() - 1).getAsJsonObject();
    }

    /** The screen stacked over the base one. */
    protected Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Booking or Trip. */
    protected Fragment base() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container);
    }

    /** A view of the screen stacked on top (its ids recur in the screens under it). */
    protected View onTop(int id) {
        return top().getView().findViewById(id);
    }

    protected String textOnTop(int id) {
        return ((TextView) onTop(id)).getText().toString();
    }

    protected static List<Marker> markers(Fragment screen) {
        return field(map(screen), "markers");
    }

    protected static List<Polyline> polylines(Fragment screen) {
        return field(map(screen), "polylines");
    }

    private static Object map(Fragment screen) {
        return field(screen.getChildFragmentManager().findFragmentById(R.id.map), "map");
    }
}
