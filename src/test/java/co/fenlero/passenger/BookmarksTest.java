/*
 * Tests the Bookmarks screen reached from the menu. A signed-in account gets its bookmarks posted
 * straight to the server, then the list is checked for swapping a row's ends, booking a row back
 * on the Booking screen, and deleting the checked rows or all of them in remove mode. Counts read
 * back from the account confirm what each delete stored.
 */
package co.fenlero.passenger;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.Bookmarks;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BookmarksTest extends MenuTestCase {

    @Test
    public void aBookmarkSwappedIsBookedWithRouteAndFare() throws Exception {
        // Four places make two bookmarks, paired in the order given.
        MainActivity main = bookmarksOf("pp_royal_palace", "pp_central_market", "pp_aeon_mall", "pp_airport");
        ListView list = list(main);
        assertEquals("Royal Palace", text(row(list, 0), R.id.pickUp));
        assertEquals("Central Market", text(row(list, 0), R.id.dropOff));

        // The inverse button swaps row 1's two ends in place, without leaving the list.
        row(list, 1).findViewById(R.id.inverse).performClick();
        idleMainFor(100);
        assertEquals("Phnom Penh International Airport", text(row(list, 1), R.id.pickUp));
        assertEquals("Aeon Mall Phnom Penh", text(row(list, 1), R.id.dropOff));

        row(list, 1).findViewById(R.id.book_trip).performClick();
        idleMainFor(500);
        // Booking a row closes Bookmarks, leaving no fragment on top. The main container's
        // fragment then shows the swapped ends.
        assertNull("back on Booking", top(main));
        View booking = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container).getView();
        assertEquals("Phnom Penh International Airport", text(booking, R.id.pickUp));
        assertEquals("Aeon Mall Phnom Penh", text(booking, R.id.dropOff));
        waitFor("the fare", () -> booking.findViewById(R.id.bookNow).isEnabled());
        // The route is some 10 km: more than the minimum fare, and more with the usual waiting.
        String[] fare = text(booking, R.id.fare).replace(" USD", "").split(" ~ ");
        // The fare text itself is the failure message. Only ranges are checked: above 3 at the low
        // end, and a higher high end.
        assertTrue(text(booking, R.id.fare), Double.parseDouble(fare[0]) > 3 && Double.parseDouble(fare[1]) > Double.parseDouble(fare[0]));
    }

    @Test
    public void removeModeDeletesTheCheckedRowsOrAllAfterConfirming() throws Exception {
        MainActivity main = bookmarksOf("pp_royal_palace", "pp_central_market", "pp_aeon_mall", "pp_airport",
                "pp_wat_phnom", "pp_tuol_sleng");
        final ListView list = list(main);
        View screen = top(main).getView();

        // Remove mode shows the check-all bar. Done stays hidden until at least one row is
        // checked.
        screen.findViewById(R.id.remove).performClick();
        idleMainFor(500);
        assertTrue(screen.findViewById(R.id.viewCheckAll).isShown());
        assertFalse(screen.findViewById(R.id.done).isShown());
        // Checks the second row, the bookmark made from the third and fourth places.
        list.performItemClick(row(list, 1), 1, 1);
        idleMainFor(500);
        assertTrue(screen.findViewById(R.id.done).isShown());

        // Cancelling the dialog keeps everything.
        screen.findViewById(R.id.done).performClick();
        confirm(false);
        // The idle lets any delete request that was sent reach the server before the count is
        // read. Three means nothing was removed.
        idle(300);
        assertEquals(3, account().get("bookmarks").getAsInt());

        screen.findViewById(R.id.done).performClick();
        confirm(true);
        // The list shrinking to two shows the reply was handled. The middle bookmark is gone and
        // the others keep their order.
        waitFor("one row deleted", () -> rows(list) == 2);
        assertEquals(2, account().get("bookmarks").getAsInt());
        assertEquals("Royal Palace", text(row(list, 0), R.id.pickUp));
        assertEquals("Wat Phnom", text(row(list, 1), R.id.pickUp));
        assertTrue("still in remove mode", screen.findViewById(R.id.viewCheckAll).isShown());

        // The check-all text acts as a toggle. With every row checked it offers uncheck all
        // instead.
        screen.findViewById(R.id.text).performClick();
        idleMainFor(500);
        assertEquals(main.getString(R.string.uncheck_all), text(screen, R.id.text));
        screen.findViewById(R.id.done).performClick();
        confirm(true);
        waitFor("all rows deleted", () -> rows(list) == 0);
        assertEquals(0, account().get("bookmarks").getAsInt());
        idleMainFor(500);
        // With no rows left, remove mode ends and the Remove button returns.
        assertFalse(screen.findViewById(R.id.viewCheckAll).isShown());
        assertTrue(screen.findViewById(R.id.remove).isShown());
    }

    /** Bookmarks made earlier (from History) for each pair of places; opens Bookmarks. */
    private MainActivity bookmarksOf(String... places) throws Exception {
        // The loop steps by two, pairing places[i] with places[i + 1]. An odd count would index
        // past the end of the array.
        String token = signedIn("Dara", "dara@example.com");
        for (int i = 0; i < places.length; i += 2)
            post("/api/passenger/bookmarks/", "{\"location_from\":\"" + places[i] + "\",\"location_to\":\""
                    + places[i + 1] + "\"}", token);
        MainActivity main = startMain();
        openMenuRow(main, 2);
        assertTrue(top(main) instanceof Bookmarks);
        final ListView list = list(main);
        // Waits for both the row count and a readable first row, so the checks that follow see
        // rows that are filled in.
        waitFor("the bookmarks", () -> rows(list) == places.length / 2 && row(list, 0) != null);
        return main;
    }

    private static ListView list(MainActivity main) {
        // Returns the list of whatever fragment is on top, so callers use it only while Bookmarks
        // is showing.
        return (ListView) top(main).getView().findViewById(R.id.list);
    }

    private static void confirm(boolean ok) {
        // The latest dialog must be showing, so the click never lands on one that is already
        // closed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMainFor(100);
    }
}
