/*
 * Tests the trip history screen against the local server, end to end. trips() first puts past
 * trips on the server: each one is booked over a WebSocket and then moved on through the control
 * endpoints. Only after that does each test start MainActivity and open History from the menu row
 * at position 1. The first test checks the paging, the status badges, route bookmarks, the promo
 * details and the report form. The second test checks a canceled trip with a coupon, a bookmark
 * saved before the app starts, and the booking time set on the server's trip object through
 * reflection.
 */
package co.fenlero.passenger;

import android.view.View;
import android.widget.ListView;

import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.History;
import co.fenlero.passenger.ui.fragments.HistoryDetails;
import co.fenlero.passenger.ui.fragments.Report;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends MenuTestCase {

    @Test
    public void tripsPageInWithBadgesBookmarksDetailsAndReport() throws Exception {
        String token = signedIn("Dara", "dara@example.com");
        // Oldest first: a promo trip, a trip the driver canceled, then ten plain ones.
        trips(token, "pp_national_museum pp_wat_phnom WELCOME finished", "pp_aeon_mall pp_russian_market - canceled");
        for (int i = 0; i < 10; i++)
            trips(token, "pp_royal_palace pp_central_market - finished");

        MainActivity main = startMain();
        openMenuRow(main, 1);
        assertTrue(top(main) instanceof History);
        final ListView list = (ListView) top(main).getView().findViewById(R.id.list);
        // The first page holds ten rows, so the other two trips are still not loaded.
        waitFor("the first page", () -> rows(list) == 10);
        idle(300);
        // The 300 ms idle gives an unwanted load of the next page time to show up before the count
        // is checked.
        assertEquals("no second page before scrolling", 10, rows(list));

        // Selecting the last loaded row asks for the next page, which brings in the two oldest
        // trips and makes 12 rows.
        list.setSelection(9);
        waitFor("the second page", () -> rows(list) == 12);
        list.setSelection(11);
        // The extra idle after reaching the end shows that no third page is added once all 12
        // trips are in.
        idle(500);
        assertEquals(12, rows(list));
        View canceled = row(list, 10), promo = row(list, 11);
        assertTrue(canceled.findViewById(R.id.status).isShown());
        assertEquals(main.getString(R.string.cancelled), text(canceled, R.id.status));
        assertEquals(main.getString(R.string.promo), text(promo, R.id.status));
        // The drop-off shows the place name of pp_wat_phnom as the server's place details give it.
        assertEquals("Wat Phnom", text(promo, R.id.dropOff));

        // The bookmark icon on one plain trip bookmarks its route, so every trip on it shows it.
        list.setSelection(0);
        idleMainFor(100);
        // Row 0 is a plain finished trip with no coupon, so it shows no status badge.
        assertFalse(row(list, 0).findViewById(R.id.status).isShown());
        // The icon on row 2 is clicked, but the wait checks rows 0 and 1: the bookmark belongs to
        // the shared royal palace to central market route, not to a single row.
        row(list, 2).findViewById(R.id.btn_bookmark).performClick();
        waitFor("the bookmark", () -> bookmarked(row(list, 0)) && bookmarked(row(list, 1)));
        // One bookmark at the server for all ten trips shows that the route was saved once.
        assertEquals(1, account().get("bookmarks").getAsInt());
        // Removing the bookmark from a different row of the same route must clear it on row 2 too.
        row(list, 0).findViewById(R.id.btn_bookmark).performClick();
        waitFor("the bookmark removed", () -> !bookmarked(row(list, 2)));
        assertEquals(0, account().get("bookmarks").getAsInt());

        // The promo trip's details: the fare, the code and what it saved.
        list.setSelection(11);
        idleMainFor(100);
        // Position 11 is the promo trip, the oldest one, which is also the trip at index 0 of the
        // server's state.
        list.performItemClick(row(list, 11), 11, 11);
        idleMainFor(500);
        assertTrue(top(main) instanceof HistoryDetails);
        View details = top(main).getView();
        JsonObject trip = stateOfTrip(0);
        // The saving is the difference between the two values. For example, a cost of 5.0 and a
        // charge of 4.0 give text_promo " - " plus the usd string of "1.00".
        double cost = trip.get("real_cost").getAsDouble(), charged = trip.get("real_discount_cost").getAsDouble();
        assertEquals(main.getString(R.string.usd, money(cost)), text(details, R.id.text_fare));
        assertEquals(main.getString(R.string.usd, money(charged)), text(details, R.id.text_charge));
        assertEquals(main.getString(R.string.promo_code) + " - WELCOME", text(details, R.id.promoCode));
        assertEquals(" - " + main.getString(R.string.usd, money(cost - charged)), text(details, R.id.text_promo));
        assertFalse(details.findViewById(R.id.cancelled).isShown());

        // Report: a feedback type must be chosen before it is sent.
        details.findViewById(R.id.report).performClick();
        idleMainFor(500);
        assertTrue(top(main) instanceof Report);
        View report = top(main).getView();
        final ListView types = (ListView) report.findViewById(R.id.list);
        // The report list is filled asynchronously, so the test waits until all six feedback types
        // are there.
        waitFor("the feedback types", () -> types.getAdapter().getCount() == 6);
        assertFalse(report.findViewById(R.id.send).isEnabled());
        // A click on the disabled Send must not post anything, and the check after the idle
        // confirms that the trip's feedback array is still empty.
        report.findViewById(R.id.send).performClick();
        idle(300);
        assertEquals(0, stateOfTrip(0).getAsJsonArray("feedback").size());
        assertEquals("Fare problem", text(types.getChildAt(2), android.R.id.text1));
        // The view made for position 0 is passed back as the convertView for position 2. The
        // adapter must write the new type's text into the recycled row and not keep the old one.
        assertEquals("a row drawn again for another type", "Fare problem",
                text(types.getAdapter().getView(2, types.getAdapter().getView(0, null, types), types), android.R.id.text1));
        // Choosing the row at position 2 ("Fare problem") enables Send, and the feedback reaches
        // the server with feedback_type "3".
        types.performItemClick(types.getChildAt(2), 2, 2);
        assertTrue(report.findViewById(R.id.send).isEnabled());
        ((android.widget.EditText) report.findViewById(R.id.comment)).setText(" Charged twice ");
        // The padded comment " Charged twice " is saved on the server trimmed, as checked below.
        report.findViewById(R.id.send).performClick();
        // The toast is the only sign in the app that the report has been sent.
        waitFor("the report sent", () -> main.getString(R.string.report_sent).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject feedback = stateOfTrip(0).getAsJsonArray("feedback").get(0).getAsJsonObject();
        assertEquals("3", feedback.get("feedback_type").getAsString());
        assertEquals("Charged twice", feedback.get("comment").getAsString());
        idleMainFor(500);
        // After sending, the report screen closes and the trip's details are on top again.
        assertTrue(top(main) instanceof HistoryDetails);
    }

    @Test
    public void aCanceledTripShowsNoFareAndAnEarlierBookmarkIsRemoved() throws Exception {
        String token = signedIn("Dara", "dara@example.com");
        trips(token, "pp_aeon_mall pp_russian_market HALFPRICE canceled");
        post("/api/passenger/bookmarks/", "{\"location_from\":\"pp_aeon_mall\",\"location_to\":\"pp_russian_market\"}", token);
        // Booked at 09:30:00.999 UTC: the server sends the fraction as microseconds.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The expected time is formatted in the JVM default zone. The .999 fraction tests how the
        // server's microsecond fraction is read: read as milliseconds, 999000 ms would add 16 min
        // 39 s and change the minute shown.
        Date booked = utc.parse("2025-01-05 09:30:00.999");
        // Reflection reaches the server's trip store, takes its "trips" list and sets the first
        // trip's "created" time to the known millisecond value.
        Object trip = ((List<?>) field(field(server, "trips"), "trips")).get(0);
        Field created = trip.getClass().getDeclaredField("created");
        created.setAccessible(true);
        created.setLong(trip, booked.getTime());

        MainActivity main = startMain();
        openMenuRow(main, 1);
        final ListView list = (ListView) top(main).getView().findViewById(R.id.list);
        waitFor("the trip", () -> rows(list) == 1 && row(list, 0) != null);
        assertEquals(new SimpleDateFormat("hh:mm a,", Locale.US).format(booked), text(row(list, 0), R.id.time));
        // A tap on the footer below the last trip opens nothing.
        list.performItemClick(null, 1, 0);
        idleMainFor(500);
        assertTrue(top(main) instanceof History);
        // Canceled wins over the promo code it was booked with.
        assertEquals(main.getString(R.string.cancelled), text(row(list, 0), R.id.status));
        // The bookmark saved at the server before the start shows up on the row.
        assertTrue(bookmarked(row(list, 0)));
        row(list, 0).findViewById(R.id.btn_bookmark).performClick();
        waitFor("the bookmark removed", () -> !bookmarked(row(list, 0)));
        assertEquals(0, account().get("bookmarks").getAsInt());

        list.performItemClick(row(list, 0), 0, 0);
        idleMainFor(500);
        View details = top(main).getView();
        assertTrue(details.findViewById(R.id.cancelled).isShown());
        // A canceled trip shows an estimated fare of 0.00 in place of a real fare.
        assertEquals(main.getString(R.string.usd, "0.00"), text(details, R.id.estimated_fare_text));
        // The fare, charge, rating and promo code views are all hidden for a canceled trip.
        for (int hidden : new int[]{R.id.text_fare, R.id.charge, R.id.you_rated, R.id.promoCode})
            assertFalse(details.findViewById(hidden).isShown());
    }

    private static boolean bookmarked(View row) {
        // A row counts as bookmarked only when its icon was created from ic_bookmark_activated.
        // Any other drawable, including the inactive icon, reads as not bookmarked.
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.btn_bookmark)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_bookmark_activated;
    }

    private static String money(double value) {
        // The US locale keeps a dot as the decimal sign under any default locale, so 4.5 gives
        // "4.50".
        return String.format(Locale.US, "%.2f", value);
    }

    private JsonObject stateOfTrip(int index) throws Exception {
        // This is a fresh read of the server's state on every call, and the index follows the
        // order in which trips were created.
        return control("/control/state").getAsJsonArray("trips").get(index).getAsJsonObject();
    }

    /**
     * Trips taken earlier, each "from to coupon-or-dash end": booked on the passenger's socket as
     * the app books it, taken by the nearest driver, then moved on through the control surface as
     * the driver's app would, to "finished" or to "canceled" (by the driver).
     */
    private void trips(String token, String... trips) throws Exception {
        // The OkHttp listener thread fills this queue, and the test thread drains it with timed
        // polls.
        final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
        OkHttpClient client = new OkHttpClient();
        WebSocket socket = client.newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + server.port() + "/ws/api/").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        frames.add(new JsonParser().parse(text).getAsJsonObject());
                    }
                });
        try {
            for (String trip : trips) {
                // The fields are t[0] pickup place id, t[1] drop-off place id, t[2] coupon or "-",
                // and t[3] the end state.
                String[] t = trip.split(" ");
                JsonObject data = new JsonObject();
                data.add("location_start", location(t[0]));
                data.add("location_end", location(t[1]));
                // A dash is sent as a JSON null coupon_code and not as the string "-".
                data.addProperty("coupon_code", t[2].equals("-") ? null : t[2]);
                // The token and data are spliced straight into the frame, and every frame uses id
                // 1.
                socket.send("{\"id\":1,\"type\":\"trip_create\",\"token\":\"" + token + "\",\"data\":" + data + "}");
                String id = null;
                // Unrelated frames are skipped until passenger_trip_lookup_success gives the trip
                // id. Each poll waits up to 10 s, and a null result fails the test.
                while (id == null) {
                    JsonObject f = frames.poll(10, TimeUnit.SECONDS);
                    assertNotNull("a driver for the trip", f);
                    if (f.get("type").getAsString().equals("passenger_trip_lookup_success"))
                        id = f.getAsJsonObject("data").get("id").getAsString();
                }
                // A canceled trip takes the single step "canceled". Any other end state goes
                // through arrived, started and finished, in that order.
                for (String step : t[3].equals("canceled") ? new String[]{"canceled"} : new String[]{"arrived", "started", "finished"})
                    control("/control/trip/" + step + "?trip=" + id);
            }
        } finally {
            // Close code 1000 is the normal WebSocket closure.
            socket.close(1000, null);
            // Shutting down the dispatcher's executor stops the client's threads from outliving
            // the test.
            client.dispatcher().executorService().shutdown();
        }
    }

    /** A place of the stand-in's data as the app sends it (its Google place details). */
    private JsonObject location(String placeId) throws Exception {
        // The place details come from the local server's maps endpoint, with a fixed key and
        // English names.
        JsonObject result = control("/maps/api/place/details/json?placeid=" + placeId + "&key=k&language=en")
                .getAsJsonObject("result");
        JsonObject point = new JsonObject();
        // The place's lat and lng are copied into the latitude and longitude fields of the booking
        // request.
        point.add("latitude", result.getAsJsonObject("geometry").getAsJsonObject("location").get("lat"));
        point.add("longitude", result.getAsJsonObject("geometry").getAsJsonObject("location").get("lng"));
        JsonObject location = new JsonObject();
        location.addProperty("google_id", placeId);
        location.add("name", result.get("name"));
        location.add("address", result.get("formatted_address"));
        location.add("point", point);
        return location;
    }
}
