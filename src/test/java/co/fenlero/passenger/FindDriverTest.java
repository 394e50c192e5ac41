/*
 * Checks the driver search that follows Book now. Tapping it starts a countdown that sends
 * nothing, then a trip is created and an accepting driver is shown. A search that finds no driver
 * is retried after 30 s, and leaving at each stage sends nothing, skips the retry or cancels the
 * trip. A trip already active elsewhere is refused with a toast. The app's clock advances only
 * through idleMainFor, while the server runs in real time, so settle() sleeps briefly before
 * server-side counts are read. Drivers are moved and the trip pushed through control(), and
 * results are read back with trips() and lastTrip().
 */
package co.fenlero.passenger;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.Booking;
import co.fenlero.passenger.ui.fragments.FindDriver;
import co.fenlero.passenger.views.TukTukView;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FindDriverTest extends TripTestCase {

    @Test
    public void bookNowCountsDownThenFindsADriver() throws Exception {
        MainActivity main = signInAndStart();
        chooseRoute();

        click(main, R.id.bookNow);
        assertTrue(top() instanceof FindDriver);
        assertEquals("Central Market", textOnTop(R.id.dropOff));
        // Two seconds into the countdown the cancel label shows the seconds left; any of 1 to 4 is
        // accepted.
        idleMainFor(2000);
        assertTrue(textOnTop(R.id.cancel), textOnTop(R.id.cancel).matches("Cancel \\([1-4]\\)"));
        assertEquals("nothing is sent during the countdown", 0, trips().size());

        // Three more seconds end the countdown, after which the app creates exactly one trip.
        idleMainFor(3000);
        waitFor("the trip created", () -> trips().size() == 1);
        waitForTrip();
        assertNull("FindDriver is closed", top());
        JsonObject trip = lastTrip();
        assertEquals("driver_in_a_way", trip.get("status").getAsString());
        assertEquals(1, trip.get("driver").getAsInt());
        // Once a driver accepts, the trip is driver_in_a_way with driver 1, the activity's driver
        // dialog shows that driver's name, and the title reads "Driver on the way".
        Dialog accepted = main.mDriverDialog;
        assertTrue(accepted.isShowing());
        assertEquals("Sok Dara", ((TextView) accepted.findViewById(R.id.name)).getText().toString());
        assertEquals("Driver on the way", main.title.getText().toString());
    }

    @Test
    public void theSearchAnimationStartedBeforeLayoutRunsOnOneAnimator() {
        TukTukView tuk = new TukTukView(RuntimeEnvironment.getApplication());
        // start() before any measure creates an animator. Measuring at an exact width of 720
        // replaces it, and only the new animator may be running.
        tuk.start();
        ValueAnimator early = field(tuk, "valueAnimator");
        tuk.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertFalse(early.isStarted());
        assertTrue(((ValueAnimator) field(tuk, "valueAnimator")).isStarted());
    }

    @Test
    public void noDriverSearchesAgainAfterThirtySecondsWiderAround() throws Exception {
        driversAway();
        MainActivity main = signInAndStart();
        chooseRoute();
        bookNow();

        // With every driver out of reach, the first search ends as driver_not_found and the retry
        // view shows.
        waitFor("the search failed", () -> shown(main, R.id.view_refinding));
        assertEquals("driver_not_found", lastTrip().get("status").getAsString());
        // At 29 s of app time, plus a real second for any frame to reach the server, there is
        // still only the first trip.
        idleMainFor(29000);
        settle();
        assertEquals("no new search before 30 s", 1, trips().size());

        // The 30th second brings the second trip, which finds driver 1 about 4 km away.
        idleMainFor(1000);
        waitFor("the second search", () -> trips().size() == 2);
        // Found 4 km away: the second attempt searches farther.
        waitForTrip();
        assertEquals(1, lastTrip().get("driver").getAsInt());
    }

    @Test
    public void leavingTheSearchSendsNothingOrCancelsIt() throws Exception {
        driversAway();
        MainActivity main = signInAndStart();
        chooseRoute();

        // During the countdown: no trip at all.
        click(main, R.id.bookNow);
        idleMainFor(2000);
        click(main, R.id.cancel);
        // Idling 4 s past the cancel takes the clock beyond where the countdown would have ended;
        // still no trip may exist.
        idleMainFor(4000);
        settle();
        assertNull(top());
        assertTrue(base() instanceof Booking);
        assertEquals(0, trips().size());

        // While waiting to search again: no next search.
        bookNow();
        waitFor("the search failed", () -> shown(main, R.id.view_refinding));
        click(main, R.id.cancel);
        assertNull(top());
        // 31 s passes the 30 s retry point, yet the trip count stays at the first search's one.
        idleMainFor(31000);
        settle();
        assertEquals(1, trips().size());

        // While searching: the trip is cancelled.
        JsonObject dispatch = field(field(server, "data"), "dispatch");
        // Reads the server's dispatch settings by reflection and delays its lookup by 600000 ms,
        // so the next search stays pending while the test backs out.
        dispatch.addProperty("lookup_delay_ms", 600000);
        bookNow();
        // Waits until FindDriver holds the trip's id, so backing out cancels that trip. The cancel
        // is recorded as passenger_cancel_search.
        waitFor("the app told of the trip", () -> field(top(), "tripId") != null);
        main.onBackPressed();
        waitFor("the cancel", () -> "trip_canceled".equals(lastTrip().get("status").getAsString()));
        assertEquals("passenger_cancel_search", lastTrip().get("cancel_reason").getAsString());
        assertTrue(base() instanceof Booking);
    }

    @Test
    public void anActiveTripElsewhereGivesItsToast() throws Exception {
        MainActivity main = signInAndStart();
        bookOnAnotherDevice();
        chooseRoute();
        click(main, R.id.bookNow);
        idleMainFor(5000);
        waitFor("the toast", () -> "You already have a trip in progress.".equals(ShadowToast.getTextOfLatestToast()));
        // Only the other device's trip exists: the app's own booking was refused with the toast
        // and created none.
        assertEquals(1, trips().size());
    }

    /** The same passenger books a trip on another device, through a socket of its own. */
    private void bookOnAnotherDevice() throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        // java.net.http's default listener requests one message on open, and onText asks for no
        // more. So only the first text frame, which is expected to be the server's reply,
        // completes `reply`.
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
                URI.create("ws://127.0.0.1:" + server.port() + "/ws/api/"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        reply.complete(data.toString());
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        // Sends a trip_create with the same token, from PALACE to MARKET. The reply must report
        // the trip as driver_looking, meaning it is active before the app books.
        socket.sendText("{\"id\":1,\"type\":\"trip_create\",\"token\":\"" + token + "\",\"data\":{"
                + "\"location_start\":{\"point\":{\"latitude\":" + PALACE[0] + ",\"longitude\":" + PALACE[1] + "}},"
                + "\"location_end\":{\"point\":{\"latitude\":" + MARKET[0] + ",\"longitude\":" + MARKET[1] + "}}}}", true);
        assertTrue(reply.get(10, TimeUnit.SECONDS).contains("driver_looking"));
    }

    /** Gives a frame the app may have sent the time to reach the server, the app's clock standing still. */
    private static void settle() throws InterruptedException {
        // Sleeps in real time; the app's clock does not move.
        Thread.sleep(1000);
    }

    /** Every driver about 4 km north of the pickup: out of the first search's reach. */
    private void driversAway() throws Exception {
        // Driver ids 1 to 5 are placed 0.037 to 0.041 degrees of latitude north of the pickup, at
        // its longitude. At about 111 km per degree, that is roughly 4.1 to 4.6 km away.
        for (int id = 1; id <= 5; id++)
            control("/control/driver?id=" + id + "&lat=" + (PALACE[0] + 0.036 + id * 0.001) + "&lng=" + PALACE[1]);
    }
}
