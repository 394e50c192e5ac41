/*
 * Books a trip, pauses and stops the activity, then starts MainActivity again to check that the
 * screen for the trip's current stage comes back. In the first case a slow dispatch keeps the trip
 * searching, shown by FindDriver with the same pickup and drop-off. In the second, the server
 * moves the trip through arrived, started and finished, with a restart after booking, arrival and
 * start. Each time the test checks the title, the driver dialog, the route and the end screen.
 */
package co.fenlero.passenger;

import android.view.View;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.EndTrip;
import co.fenlero.passenger.ui.fragments.FindDriver;
import co.fenlero.passenger.ui.fragments.Trip;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RestoreTripTest extends TripTestCase {

    @Test
    public void restartWhileLookingOpensTheSearch() throws Exception {
        // A slow dispatcher: the search takes ten minutes.
        JsonObject dispatch = field(field(server, "data"), "dispatch");
        // 600000 ms keeps the dispatch lookup running past the restart, so the trip is still
        // searching when MainActivity comes back.
        dispatch.addProperty("lookup_delay_ms", 600000);
        signInAndStart();
        chooseRoute();
        bookNow();

        MainActivity main = restart();
        waitFor("FindDriver", () -> top() instanceof FindDriver);
        assertTrue(onTop(R.id.text_finding).isShown());
        assertEquals("Royal Palace", textOnTop(R.id.pickUp));
        assertEquals("Central Market", textOnTop(R.id.dropOff));
    }

    @Test
    public void restartDuringTheTripOpensTripInItsState() throws Exception {
        signInAndStart();
        chooseRoute();
        bookNow();
        waitForTrip();

        MainActivity main = restart();
        waitForTrip();
        // Before the driver arrives, the restored screen must show the on-the-way title and the
        // driver dialog.
        assertEquals("Driver on the way", main.title.getText().toString());
        assertTrue(main.mDriverDialog.isShowing());

        control("/control/trip/arrived");
        main = restart();
        waitForTrip();
        // The title is read after a short extra idle on top of waitForTrip.
        idleMainFor(100);
        assertEquals("Driver arrived", main.title.getText().toString());

        control("/control/trip/started");
        main = restart();
        waitForTrip();
        idleMainFor(100);
        assertEquals("In transit", main.title.getText().toString());
        List<LatLng> route = polylines(base()).get(0).getPoints();
        // After the start, the route's last point is the drop-off at MARKET.
        assertEquals(new LatLng(MARKET[0], MARKET[1]), route.get(route.size() - 1));

        // No cancelling once started.
        click(main, R.id.driver_info);
        assertEquals("In transit", textOnTop(R.id.title));
        assertEquals(View.GONE, onTop(R.id.cancel).getVisibility());
        // Back closes the details, so the finish is seen from the trip screen.
        onTop(R.id.back).performClick();
        idleMainFor(10);

        // The end of a restored trip: no promo line, the fare charged.
        control("/control/trip/finished");
        waitFor("EndTrip", () -> top() instanceof EndTrip);
        assertEquals(View.GONE, onTop(R.id.promoCode).getVisibility());
        assertEquals(textOnTop(R.id.text_fare), textOnTop(R.id.text_charge));
        click(main, R.id.more_details);
        // The details dialog opened from EndTrip is the latest dialog, and its pickup must still
        // read Royal Palace after three restarts.
        assertEquals("Royal Palace", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pickUp)).getText().toString());
    }

    /** The app sent away and its process ended, then started again from MainActivity. */
    private MainActivity restart() {
        // Only pause and stop run on the old activity; startMain then supplies the activity the
        // rest of the test uses.
        controller.pause().stop();
        return startMain();
    }
}
