/*
 * Books a trip with a promo code and has the local server's control endpoints move it through
 * arrival, start and finish. It then checks the end screen against the trip the server recorded:
 * time, fare, charge and discount, and the details dialog. Finally it rates the trip with a
 * comment and finds that rating in the trip's history entry. applyPromoCode goes through the promo
 * dialog's two-step check-then-confirm button, and usd formats amounts the way the screen shows
 * them.
 */
package co.fenlero.passenger;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.Booking;
import co.fenlero.passenger.ui.fragments.EndTrip;
import co.fenlero.passenger.ui.fragments.HistoryDetails;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EndTripTest extends TripTestCase {

    @Test
    public void finishedTripShowsTheFareAndIsRated() throws Exception {
        MainActivity main = signInAndStart();
        chooseRoute();
        applyPromoCode("WELCOME");
        bookNow();
        waitForTrip();
        control("/control/trip/arrived");
        // Each control call moves the trip's state on the server, which pushes it to the app.
        control("/control/trip/started");
        // Finished in the middle of a second: the end time's fraction, sent in microseconds, read
        // as milliseconds would move the time shown on by some nine minutes.
        while (System.currentTimeMillis() % 1000 < 500 || System.currentTimeMillis() % 1000 > 600)
            Thread.sleep(1);
        Date before = new Date();
        control("/control/trip/finished");
        // before and after bracket the finish, so the minute shown matches one of them even if the
        // clock turns over to the next minute in between. The pattern's trailing comma is part of
        // the shown text.
        Date after = new Date();
        waitFor("EndTrip", () -> top() instanceof EndTrip);
        SimpleDateFormat time = new SimpleDateFormat("hh:mm a,", Locale.US);
        assertTrue(Arrays.asList(time.format(before), time.format(after)).contains(text(main, R.id.time)));

        JsonObject trip = lastTrip();
        double cost = trip.get("real_cost").getAsDouble();
        // real_cost is the full fare and real_discount_cost what is charged after the promo. The
        // promo line shows their difference negated: for example 5.0 and 4.0 give "-1.00 USD".
        double charged = trip.get("real_discount_cost").getAsDouble();
        assertEquals(usd(cost), text(main, R.id.text_fare));
        assertEquals(usd(charged), text(main, R.id.text_charge));
        assertEquals("Promo code - WELCOME", textOnTop(R.id.promoCode));
        assertEquals("-" + usd(cost - charged), text(main, R.id.text_promo));

        click(main, R.id.more_details);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(trip.get("id").getAsString(), ((TextView) details.findViewById(R.id.booking_id)).getText().toString());
        assertEquals("Royal Palace", ((TextView) details.findViewById(R.id.pickUp)).getText().toString());
        assertEquals("Central Market", ((TextView) details.findViewById(R.id.dropOff)).getText().toString());
        details.dismiss();

        // Send stays disabled until a rating is set. Rating 4 enables it and shows the comment
        // field.
        assertFalse(main.findViewById(R.id.send).isEnabled());
        ((AppCompatRatingBar) main.findViewById(R.id.ratingBar)).setRating(4);
        assertTrue(main.findViewById(R.id.send).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.thoughts).getVisibility());
        type(main, R.id.thoughts, "Friendly driver ");
        click(main, R.id.send);
        // The end screen closes back to Booking. The server keeps rating 4 and the comment with
        // its trailing space trimmed.
        waitFor("back at booking", () -> top() == null);
        assertTrue(base() instanceof Booking);
        assertEquals(4, lastTrip().get("rating").getAsInt());
        assertEquals("Friendly driver", lastTrip().get("rating_comment").getAsString());

        ListView menu = (ListView) main.findViewById(R.id.list_main_menu);
        // Row 1 of the drawer menu is History; the row's real view is passed so the click acts
        // like a tap on it.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        idleMainFor(100);
        ListView history = (ListView) onTop(R.id.list);
        waitFor("the history", () -> history.getAdapter().getCount() > 1);
        // Opens the entry at position 0, whose details must show rating 4.
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        idleMainFor(100);
        assertTrue(top() instanceof HistoryDetails);
        assertEquals("You rated 4", textOnTop(R.id.you_rated));
    }

    /**
     * Tapping the positive button first sends the code for checking; once it is accepted the
     * button reads "Confirm", and a second tap applies the code. A short idle lets the dialog
     * close before the booking screen's promo field is read.
     */
    private void applyPromoCode(String code) throws InterruptedException {
        click(main, R.id.promoCode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.text_promo_code)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the code checked", () -> "Confirm".equals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainFor(10);
        assertEquals(code, text(main, R.id.promoCode));
    }

    private static String usd(double amount) {
        // Locale.US keeps the decimal point a dot whatever the default locale; 3.5 becomes "3.50
        // USD".
        return String.format(Locale.US, "%.2f USD", amount);
    }
}
