/*
 * Drives the main screen's booking form as a passenger would and checks the results against the
 * test server's data. Each test picks places from the address picker by their row in the nearby
 * list. It then waits on the main looper for the network-driven result: the route on the map, the
 * fare text, the Book Now button's state, the promo dialog's replies or the driver markers. The
 * expected fare is recomputed here from the drawn route with the server's tariff, so a route and
 * an estimate that come from different paths make the test fail.
 */
package co.fenlero.passenger;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.MainActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BookingTest extends MainScreenCase {

    /** Rows of the nearby list at the museum: 2 is the Central Market, 5 the Aeon Mall. */
    private static final int CENTRAL_MARKET = 2, AEON_MALL = 5;

    @Test
    public void bothEndsDrawTheRouteShowTheFareAndEnableBooking() throws Exception {
        final MainActivity main = startAtMuseum();
        GoogleMap map = map(base(main));
        // Before any drop-off is chosen, booking must start disabled.
        assertFalse(main.findViewById(R.id.bookNow).isEnabled());

        tapRow(openPicker(main, R.id.dropOff), CENTRAL_MARKET);
        waitFor("booking enabled", () -> main.findViewById(R.id.bookNow).isEnabled());
        // Exactly one route line may be on the map. Its first and last points must each lie within
        // a metre of the expected coordinates of the two ends.
        assertEquals(1, lines(map).size());
        List<LatLng> route = lines(map).get(0).getPoints();
        assertTrue(metres(route.get(0), new LatLng(11.5660, 104.9293)) < 1);
        assertTrue(metres(route.get(route.size() - 1), new LatLng(11.5697, 104.9211)) < 1);
        // The fare text must equal the one fareFor derives from the very points drawn.
        assertEquals(fareFor(route), text(main, R.id.fare));

        // The same place at both ends: no route, no fare, no booking.
        tapRow(openPicker(main, R.id.pickUp), CENTRAL_MARKET);
        // The pickup text changing signals that the second choice was handled. Only then are the
        // removed route, the hidden fare and the disabled button checked.
        waitFor("the pickup", () -> text(main, R.id.pickUp).equals("Central Market"));
        assertFalse(main.findViewById(R.id.bookNow).isEnabled());
        assertFalse(shown(main, R.id.fare));
        assertTrue(lines(map).isEmpty());
    }

    @Test
    public void promoCodeIsCheckedConfirmedAndCancelled() throws Exception {
        final MainActivity main = startAtMuseum();
        tapRow(openPicker(main, R.id.dropOff), CENTRAL_MARKET);
        waitFor("the fare", () -> main.findViewById(R.id.bookNow).isEnabled());
        String fare = text(main, R.id.fare);
        // cost is the lower end of the range, the text before the first space: for example 1.50
        // from "1.50 ~ 1.84 USD".
        double cost = Double.parseDouble(fare.split(" ")[0]);

        final AlertDialog dialog = promoDialog(main);
        final TextView message = (TextView) dialog.findViewById(R.id.text_error);
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        enter(dialog, "NOPE");
        waitFor("the invalid-code text", () -> message.getText().toString().equals(main.getString(R.string.invalidPromoCode)));
        // An invalid code leaves the positive button labelled Check, so another code can be tried
        // in the same dialog.
        assertEquals("Check", positive.getText().toString());

        // WELCOME takes 20 % off.
        enter(dialog, "WELCOME");
        // The saving is the lower fare minus that fare at 80 %, rounded to cents. For a cost of
        // 2.35, Math.round(188.0) / 100.0 = 1.88, so the text must read "Valid code: 0.47 USD
        // off".
        final String saving = String.format(Locale.US, "Valid code: %.2f USD off", cost - Math.round(cost * 80) / 100.0);
        waitFor("the saving", () -> message.getText().toString().equals(saving));
        assertEquals("Confirm", positive.getText().toString());
        // Once the code is valid the button reads Confirm. Pressing it closes the dialog, shows
        // the code and its cancel button, and leaves the fare text unchanged.
        positive.performClick();
        idleMainFor(10);
        assertFalse(dialog.isShowing());
        assertEquals("WELCOME", text(main, R.id.promoCode));
        assertTrue(shown(main, R.id.cancelPromoCode));
        assertEquals(fare, text(main, R.id.fare));
        // The applied code is what the dialog starts with.
        AlertDialog again = promoDialog(main);
        assertEquals("WELCOME", ((EditText) again.findViewById(R.id.text_promo_code)).getText().toString());
        // Dismissed with the negative button, so the next step starts with no dialog open.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMainFor(10);

        click(main, R.id.cancelPromoCode);
        assertEquals(main.getString(R.string.promo_code), text(main, R.id.promoCode));
        assertFalse(shown(main, R.id.cancelPromoCode));
        // After cancelling, a freshly opened dialog starts empty, so the cleared code is not
        // offered again.
        assertEquals("", ((EditText) promoDialog(main).findViewById(R.id.text_promo_code)).getText().toString());
    }

    @Test
    public void aCheckedCodeLeftUnconfirmedIsNotAppliedAndTheNextFareShows() throws Exception {
        final MainActivity main = startAtMuseum();
        GoogleMap map = map(base(main));
        tapRow(openPicker(main, R.id.dropOff), CENTRAL_MARKET);
        waitFor("the fare", () -> main.findViewById(R.id.bookNow).isEnabled());
        final String first = text(main, R.id.fare);

        final AlertDialog dialog = promoDialog(main);
        final TextView message = (TextView) dialog.findViewById(R.id.text_error);
        enter(dialog, "WELCOME");
        waitFor("the saving", () -> message.getText().toString().startsWith("Valid code"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMainFor(10);
        // Cancelling after a successful check leaves the promo field at its default label: only
        // Confirm applies a code.
        assertEquals(main.getString(R.string.promo_code), text(main, R.id.promoCode));

        // A new drop-off: its estimate is the fare again, not a code check's reply.
        tapRow(openPicker(main, R.id.dropOff), AEON_MALL);
        // The test waits for any change of the fare text and then compares it with fareFor. This
        // shows the new drop-off's estimate took the old one's place, not a code check's reply.
        waitFor("the new fare", () -> !text(main, R.id.fare).equals(first));
        assertEquals(fareFor(lines(map).get(0).getPoints()), text(main, R.id.fare));
        assertTrue(main.findViewById(R.id.bookNow).isEnabled());
    }

    @Test
    public void freeDriversInViewShowWhenTheCameraStops() throws Exception {
        final MainActivity main = startAtMuseum();
        final GoogleMap map = map(base(main));
        // The server's full driver list, with ids and positions, is read once. Markers and the
        // visible region are both matched against it.
        final JsonArray drivers = control("/control/state").getAsJsonArray("drivers");
        // Waits until some drivers lie in view and the marked set equals the in-view set, so
        // markers stand exactly on the drivers in view.
        waitFor("the drivers around the museum", () -> !drivers(map, drivers, false).isEmpty()
                && drivers(map, drivers, true).equals(drivers(map, drivers, false)));
        // Fewer in view than in total means some drivers lie outside the view, so the equality
        // above really tested the region.
        assertTrue(drivers(map, drivers, false).size() < drivers.size());

        // The passenger moves the map to the airport: the drivers there replace the others.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(11.5470, 104.8500)));
        waitFor("the driver at the airport", () -> drivers(map, drivers, true).equals(drivers(map, drivers, false)));
        // TreeSet keeps the ids sorted, so the string form is stable. After the move only the
        // driver with id 5 is both in view and marked.
        assertEquals("[5]", drivers(map, drivers, false).toString());
    }

    /** The stand-in's tariff (data.json): 1.00 + 0.40 a km, at least 1.50; 7 paid waiting minutes at 0.05. */
    private static String fareFor(List<LatLng> route) {
        // Example: legs summing to 1234.4 m round to 1234, so ride = 1 + 0.4 * 1234 / 1000 =
        // 1.4936. The low end is max(1.5, 1.4936) = 1.50 and the high end is 1.4936 + 0.35 =
        // 1.8436, giving "1.50 ~ 1.84 USD".
        double metres = 0;
        // Sums the straight lengths between consecutive points. A route of a single point gives 0
        // m and so the minimum fare at both ends.
        for (int i = 1; i < route.size(); i++)
            metres += metres(route.get(i - 1), route.get(i));
        double ride = 1 + 0.4 * Math.round(metres) / 1000;
        // The 0.35 is the seven paid waiting minutes at 0.05. Both ends are floored at 1.50 before
        // rounding to cents.
        return String.format(Locale.US, "%.2f ~ %.2f USD", money(Math.max(1.5, ride)), money(Math.max(1.5, ride + 0.35)));
    }

    private static double money(double value) {
        // Rounds to cents by scaling: 1.8436 becomes 184.36, rounds to 184 and returns 1.84.
        return Math.round(value * 100) / 100.0;
    }

    private static AlertDialog promoDialog(MainActivity main) {
        click(main, R.id.promoCode);
        // Robolectric's latest dialog is the one the click on the promo field just showed.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void enter(AlertDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.text_promo_code)).setText(code);
        // The positive button is pressed right after typing, whatever its label reads at that
        // moment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainFor(10);
    }

    /** Ids of the drivers the map shows a marker at (marked), or of those in its visible region. */
    private static Set<Integer> drivers(GoogleMap map, JsonArray drivers, boolean marked) {
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        List<LatLng> markers = markers(map);
        Set<Integer> ids = new TreeSet<>();
        for (JsonElement e : drivers) {
            JsonObject d = e.getAsJsonObject();
            LatLng at = new LatLng(d.get("latitude").getAsDouble(), d.get("longitude").getAsDouble());
            // markers.contains relies on LatLng equality, so a driver counts as marked only when a
            // marker sits at exactly its coordinates. The region test is inclusive, so a driver on
            // the edge counts as in view.
            if (marked ? markers.contains(at) : at.latitude >= view.southwest.latitude && at.latitude <= view.northeast.latitude
                    && at.longitude >= view.southwest.longitude && at.longitude <= view.northeast.longitude)
                ids.add(d.get("id").getAsInt());
        }
        return ids;
    }
}
