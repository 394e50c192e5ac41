/*
 * Checks the main activity's navigation drawer: its header shows the signed-in account's name,
 * email and an avatar fetched over HTTP from the local server, and its menu rows switch screens.
 * Rows 1 to 5 each open one screen on top of the Booking base, and the back stack stays at exactly
 * one entry however many rows are tapped in a row. Row 0 empties the stack back to Booking,
 * including when a screen has opened a second, nested one.
 */
package co.fenlero.passenger;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.About;
import co.fenlero.passenger.ui.fragments.Booking;
import co.fenlero.passenger.ui.fragments.Bookmarks;
import co.fenlero.passenger.ui.fragments.History;
import co.fenlero.passenger.ui.fragments.Notifications;
import co.fenlero.passenger.ui.fragments.Support;
import co.fenlero.passenger.utils.AccountTookxi;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DrawerTest extends MenuTestCase {

    @Test
    public void headerShowsTheAccountAndEachRowOpensItsScreen() throws Exception {
        signedIn("Dara Sok", "dara@example.com");
        // A picture chosen earlier in EditProfile; the stand-in serves it.
        AccountTookxi.get().setAvatarUrl("http://127.0.0.1:" + server.port() + "/media/drivers/1.png");
        MainActivity main = startMain();

        assertEquals("Dara Sok", text(main, R.id.name));
        assertEquals("dara@example.com", text(main, R.id.email));
        final ImageView avatar = (ImageView) main.findViewById(R.id.avatar);
        // The picture arrives over HTTP after start, so the view is polled until it holds a
        // decoded BitmapDrawable instead of being checked at once.
        waitFor("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);

        Class<?>[] screens = {History.class, Bookmarks.class, Notifications.class, Support.class, About.class};
        // Row numbers are one ahead of the array: row 3 must put screens[2], Notifications, on
        // top. The back-stack count of 1 after every row shows that each row replaces the screen
        // the previous row opened instead of stacking on it.
        for (int row = 1; row <= screens.length; row++) {
            openMenuRow(main, row);
            assertTrue(screens[row - 1].getSimpleName(), screens[row - 1].isInstance(top(main)));
            assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        }

        // Row 0 leaves no fragment on top, and the main container still holds the Booking fragment
        // underneath.
        openMenuRow(main, 0);
        assertNull(top(main));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container) instanceof Booking);
    }

    @Test
    public void bookingRowReturnsToBookingFromANestedScreen() throws Exception {
        signedIn("Dara", "dara@example.com");
        MainActivity main = startMain();
        // Row 5 is About; its terms-of-use link opens a second screen above it, giving the two
        // back-stack entries checked below.
        openMenuRow(main, 5);
        top(main).getView().findViewById(R.id.terms_of_use).performClick();
        idleMainFor(500);
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());

        // From two entries deep, row 0 must pop both of them, not just the top one.
        openMenuRow(main, 0);
        assertNull(top(main));
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }
}
