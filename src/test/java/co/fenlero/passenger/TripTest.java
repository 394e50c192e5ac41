/*
 * Follows a booked trip while control calls move the server through its stages. In one case the
 * driver is found, approaches, arrives and starts the ride; in the others the passenger or the
 * driver cancels. The checks read what the Trip fragment draws on its map (markers, polylines, the
 * ETA text) and the intents fired for calling and messaging. They also read the CancelTrip form's
 * rules for enabling Send and the trips the server records. Every case starts the same way: sign
 * in, choose the route, book, then wait for the Trip screen.
 */
package co.fenlero.passenger;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.Booking;
import co.fenlero.passenger.ui.fragments.CancelTrip;
import co.fenlero.passenger.ui.fragments.DriverDetails;
import co.fenlero.passenger.ui.fragments.FindDriver;
import co.fenlero.passenger.ui.fragments.Trip;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripTest extends TripTestCase {

    @Test
    public void driverComesArrivesAndDrivesToTheDropOff() throws Exception {
        MainActivity main = signInAndStart();
        chooseRoute();
        bookNow();
        waitForTrip();
        // Trip is the base screen under any stacked screen, so it stays the source of markers and
        // polylines for the whole case.
        Trip trip = (Trip) base();

        // The position found with the driver: marker, ETA, the way to the pickup.
        idleMainFor(1000);
        // A single polyline means the approach route has been drawn.
        waitFor("the approach route", () -> polylines(trip).size() == 1);
        List<Marker> markers = markers(trip);
        // Index 1 holds the driver's marker. The last marker is checked against the drop-off
        // later.
        Marker driver = markers.get(1);
        assertEquals(new LatLng(11.5651, 104.9262), driver.getPosition());
        assertEquals("1 min", eta(trip));
        List<LatLng> approach = polylines(trip).get(0).getPoints();
        assertEquals(new LatLng(PALACE[0], PALACE[1]), approach.get(0));
        // The approach runs from the pickup (PALACE) to the driver, so its last point is the
        // marker's position.
        assertEquals(driver.getPosition(), approach.get(approach.size() - 1));

        // The control call moves the driver on the server and returns the new coordinates. The
        // marker must reach them, and the ETA must follow down to 0 min.
        JsonObject moved = control("/control/trip/position").getAsJsonObject("driver_coords");
        LatLng now = new LatLng(moved.get("latitude").getAsDouble(), moved.get("longitude").getAsDouble());
        waitFor("the marker moved", () -> now.equals(driver.getPosition()));
        assertEquals("0 min", eta(trip));

        click(main, R.id.btn_call);
        // Each tap starts an activity, and they are read back in order from the application's
        // started-activity queue. The first is a dial intent, the second an sms view intent for
        // the same number.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+85512345601", dial.getDataString());
        click(main, R.id.btn_message);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+85512345601", sms.getDataString());

        control("/control/trip/arrived");
        waitFor("arrived", () -> "Driver arrived".equals(main.title.getText().toString()));

        control("/control/trip/started");
        // Once started, there is still one polyline, now the ride from pickup to drop-off. The
        // last marker sits on the drop-off.
        waitFor("started", () -> "In transit".equals(main.title.getText().toString()));
        List<Polyline> lines = polylines(trip);
        assertEquals(1, lines.size());
        List<LatLng> route = lines.get(0).getPoints();
        assertEquals(new LatLng(PALACE[0], PALACE[1]), route.get(0));
        assertEquals(new LatLng(MARKET[0], MARKET[1]), route.get(route.size() - 1));
        assertEquals(new LatLng(MARKET[0], MARKET[1]), markers.get(markers.size() - 1).getPosition());
    }

    @Test
    public void cancelNeedsAReasonAndOthersNeedsText() throws Exception {
        MainActivity main = signInAndStart();
        chooseRoute();
        bookNow();
        waitForTrip();
        main.mDriverDialog.dismiss();

        click(main, R.id.driver_info);
        assertTrue(top() instanceof DriverDetails);
        assertEquals("Sok Dara", textOnTop(R.id.name));
        onTop(R.id.cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the confirmation dialog opens CancelTrip.
        idleMainFor(10);
        assertTrue(top() instanceof CancelTrip);

        ListView reasons = (ListView) onTop(R.id.list);
        assertFalse("a reason is required", onTop(R.id.send).isEnabled());
        pick(reasons, 2);
        assertTrue(onTop(R.id.send).isEnabled());
        // A second pick of row 2 clears it and disables Send again.
        pick(reasons, 2);
        assertFalse(onTop(R.id.send).isEnabled());
        // Row 5 is Others. It shows a text field, and Send stays disabled until that field holds
        // non-blank text, so two spaces keep it off.
        pick(reasons, 5);
        assertTrue(shown(main, R.id.others));
        assertFalse("others needs text", onTop(R.id.send).isEnabled());
        type(main, R.id.others, "  ");
        assertFalse(onTop(R.id.send).isEnabled());
        type(main, R.id.others, "Wrong address");
        assertTrue(onTop(R.id.send).isEnabled());

        click(main, R.id.send);
        // The server's last trip must record the cancel as the passenger's, with the reason label
        // Others and the typed comment.
        waitFor("the cancel", () -> "trip_canceled".equals(lastTrip().get("status").getAsString()));
        JsonObject trip = lastTrip();
        assertEquals("passenger", trip.get("canceled_by").getAsString());
        assertEquals("Others", trip.get("cancel_reason").getAsString());
        assertEquals("Wrong address", trip.get("cancel_comment").getAsString());
        // After the cancel nothing is stacked and Booking is the base screen.
        assertNull(top());
        assertTrue(base() instanceof Booking);
    }

    @Test
    public void driverCancelsThenSearchAgainOrBackToBooking() throws Exception {
        MainActivity main = signInAndStart();
        chooseRoute();
        bookNow();
        waitForTrip();

        // A driver cancel shows an AlertDialog and hides the driver dialog. Its positive button
        // searches again with the same pickup and drop-off.
        control("/control/trip/canceled");
        waitFor("the dialog", () -> alert() != null);
        AlertDialog dialog = alert();
        assertFalse(main.mDriverDialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainFor(1000);
        assertTrue(top() instanceof FindDriver);
        assertEquals("Royal Palace", textOnTop(R.id.pickUp));
        assertEquals("Central Market", textOnTop(R.id.dropOff));
        // Four seconds of idling let the new search run, after which the server holds two trips.
        idleMainFor(4000);
        waitFor("the new trip", () -> trips().size() == 2);
        waitForTrip();

        control("/control/trip/canceled");
        // The driver's card of the new trip is the latest dialog until the cancel's one shows.
        waitFor("the dialog again", () -> alert() != null);
        // The negative button goes back to Booking without a new search, so the trip count stays
        // at 2.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMainFor(100);
        assertTrue(base() instanceof Booking);
        assertNull(top());
        assertEquals(2, trips().size());
    }

    /** The latest dialog if it is a showing AlertDialog. */
    private static AlertDialog alert() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Returns null while the latest dialog is of another type or hidden, which lets waitFor
        // poll until the cancel dialog appears.
        return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
    }

    private static String eta(Trip trip) {
        // Reads the ETA by reflection from the Trip fragment's TextView held in its field named
        // time.
        return ((TextView) field(trip, "time")).getText().toString();
    }

    private static void pick(ListView list, int position) {
        // The row is bound through the adapter with no convertView and passed to performItemClick.
        // The short idle lets the form update Send.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idleMainFor(10);
    }
}
