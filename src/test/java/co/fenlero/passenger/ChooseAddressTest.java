/*
 * Tests the address picker opened from the pickup or drop-off field. It covers the nearby list
 * sorted by distance, search as the passenger types, and the favourites page with home and work
 * first and stars that add or remove a favourite at the server. It also covers a star whose answer
 * arrives after the screen is recreated, and the map dialog that names the place at its centre.
 * Each choice is checked by the field it fills and by the picker closing, and favourite counts are
 * read back from the server's state.
 */
package co.fenlero.passenger;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.fenlero.passenger.models.Address;
import co.fenlero.passenger.models.PlacesNearby;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.TabFavourites;
import co.fenlero.passenger.ui.fragments.TabLocations;
import co.fenlero.passenger.utils.AccountTookxi;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChooseAddressTest extends MainScreenCase {

    @Test
    public void pickersListNearbyPlacesSearchAsYouTypeAndFillTheField() throws Exception {
        final MainActivity main = startAtMuseum();

        final ListView list = openPicker(main, R.id.dropOff);
        assertEquals(main.getString(R.string.choose_dropoff), ((EditText) main.findViewById(R.id.input)).getHint().toString());
        // Nearby rows read "distance | name | address". The first row is the starting point
        // itself, at 0.0 km.
        assertEquals("0.0 km | National Museum | Street 13, Daun Penh, Phnom Penh", row(list, 0));
        assertEquals("0.3 km | Royal Palace | Samdach Sothearos Blvd, Daun Penh, Phnom Penh", row(list, 1));
        // Every later row must be under 2 km, shown with one decimal, and no nearer than the row
        // before. Comparing the first three characters as text works because each has the form
        // d.d, so "0.3" sorts before "1.2".
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            assertTrue("nearest first, within 2 km", row(list, i).matches("[01]\\.\\d km \\| .*")
                    && row(list, i - 1).substring(0, 3).compareTo(row(list, i).substring(0, 3)) <= 0);
        final int nearby = list.getAdapter().getCount();

        type(main, R.id.input, "market");
        // Search rows drop the distance and read "name | address". "market" matches two places.
        waitFor("the matches", () -> list.getAdapter().getCount() == 2);
        assertEquals("Russian Market | Russian Market, Street 155, Boeng Keng Kang, Phnom Penh", row(list, 1));
        // Blank input brings the nearby places back.
        type(main, R.id.input, "  ");
        // Input of only spaces counts as blank: the full nearby list returns, nearest first.
        waitFor("the nearby places", () -> list.getAdapter().getCount() == nearby && row(list, 0).startsWith("0.0 km"));
        type(main, R.id.input, "russian market");
        waitFor("one match", () -> list.getAdapter().getCount() == 1);
        tapRow(list, 0);
        waitFor("the drop-off filled", () -> text(main, R.id.dropOff).equals("Russian Market"));
        idleMainFor(500);
        // Picking a row closes the picker, leaving no fragment on top.
        assertNull("the picker closes", top(main));

        // Row 1 of a freshly opened picker is again the place 0.3 km away, now used as the pickup.
        // The drop-off is left as it was.
        tapRow(openPicker(main, R.id.pickUp), 1);
        waitFor("the pickup filled", () -> text(main, R.id.pickUp).equals("Royal Palace"));
        assertEquals("Russian Market", text(main, R.id.dropOff));
    }

    @Test
    public void favouritesShowHomeAndWorkFirstAndTheStarAddsOrRemovesOne() throws Exception {
        final MainActivity main = startAtMuseum();
        // Saved earlier on this device (EditProfile) and at the server (another favourite).
        AccountTookxi.get().setHomeAddress(new Address("7", "pp_wat_phnom",
                new PlacesNearby.Place.Geometry.Location(11.5762, 104.9230), "", "Wat Phnom", "Norodom Blvd", true));
        // Home and work are stored on the device through the account store. The third favourite is
        // posted to the server with the account's token.
        AccountTookxi.get().setWorkAddress(new Address("8", "pp_aeon_mall",
                new PlacesNearby.Place.Geometry.Location(11.5504, 104.9336), "", "Aeon Mall", "Sothearos Blvd", true));
        post("/api/passenger/favorite-addresses/", "{\"type\":\"other\",\"location\":{\"google_id\":\"pp_airport\","
                + "\"name\":\"Airport\",\"address\":\"Pou Senchey\",\"point\":{\"latitude\":11.5466,\"longitude\":104.8441}}}", token);

        final ListView nearby = openPicker(main, R.id.pickUp);
        final ListView favourites = page(top(main), TabFavourites.class);
        // Three rows are expected: home, work, then the server's favourite, in that order.
        waitFor("the favourites", () -> favourites.getAdapter().getCount() == 3);
        assertEquals("Wat Phnom | Norodom Blvd", row(favourites, 0));
        assertEquals("Aeon Mall | Sothearos Blvd", row(favourites, 1));
        assertEquals("Airport | Pou Senchey", row(favourites, 2));
        // Row 1 is work and shows no star, while the server favourite in row 2 does.
        assertEquals("home and work have no star", View.GONE, star(favourites, 1).getVisibility());
        assertEquals(View.VISIBLE, star(favourites, 2).getVisibility());

        // Refused by the server (a token it no longer takes): no star, and the wait ends.
        AccountTookxi.get().invalidateToken("stale");
        // With a token the server refuses, the star click fails: the latest dialog closes and the
        // place stays unmarked. The real token is restored before the next step.
        star(nearby, 1).performClick();
        waitFor("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((Address) nearby.getAdapter().getItem(1)).isFavourites());
        AccountTookxi.get().invalidateToken(token);

        // The star of a nearby place adds it; the favourites page shows it after the saved ones.
        star(nearby, 1).performClick();
        // A nearby place's star grows the favourites page to four rows, after the saved three, and
        // raises the server count to two.
        waitFor("the added favourite", () -> favourites.getAdapter().getCount() == 4);
        assertEquals("Royal Palace | Samdach Sothearos Blvd, Daun Penh, Phnom Penh", row(favourites, 3));
        assertTrue(((Address) nearby.getAdapter().getItem(1)).isFavourites());
        assertEquals(2, favouritesAtServer());

        // Its star on the favourites page removes it, also from the nearby page.
        star(favourites, 3).performClick();
        // Removing from the favourites page must also unmark the same place on the nearby page and
        // lower the server count to one.
        waitFor("the removed favourite", () -> favourites.getAdapter().getCount() == 3);
        assertFalse(((Address) nearby.getAdapter().getItem(1)).isFavourites());
        assertEquals(1, favouritesAtServer());

        // A favourite row is picked like a place.
        tapRow(favourites, 1);
        // A favourite row fills the field just as a nearby row does.
        waitFor("the pickup filled", () -> text(main, R.id.pickUp).equals("Aeon Mall"));
    }

    @Test
    public void aStarAnsweredAfterTheScreenIsRecreatedIsDropped() throws Exception {
        final ListView nearby = openPicker(startAtMuseum(), R.id.pickUp);
        star(nearby, 1).performClick();
        waitFor("the added favourite", () -> ((Address) nearby.getAdapter().getItem(1)).isFavourites());
        // Removed, then a configuration change before the answer.
        star(nearby, 1).performClick();
        // The activity is replaced while the removal's reply is pending. After a second the server
        // holds no favourite, and the late reply must not fail against the old views.
        MainActivity main = controller.recreate().get();
        idle(1000);
        assertEquals(0, favouritesAtServer());

        // Added with the network down, then a configuration change before the failure.
        final ListView again = page(top(main), TabLocations.class);
        // Waits on the rebuilt picker's nearby page until its places have loaded again.
        waitFor("nearby places", () -> again.getAdapter().getCount() > 0);
        // The server is stopped so the add fails. With no assertion after it, the test passes as
        // long as the late failure, arriving after the recreate, throws nothing while idling.
        server.stop();
        star(again, 1).performClick();
        controller.recreate();
        idle(1000);
    }

    @Test
    public void mapDialogPicksTheAddressAtItsCentre() throws Exception {
        final MainActivity main = startAtMuseum();
        openPicker(main, R.id.dropOff);
        Fragment picker = top(main);
        click(main, R.id.set);
        idleMainFor(100);
        // The map dialog lives in the picker's child fragment manager under the tag
        // "choseAddress", so it closes along with the picker.
        DialogFragment dialog = (DialogFragment) picker.getChildFragmentManager().findFragmentByTag("choseAddress");
        final View view = dialog.getView();
        final TextView name = (TextView) view.findViewById(R.id.name);
        assertEquals(main.getString(R.string.choose_dropoff), ((TextView) view.findViewById(R.id.title)).getText().toString());

        // It opens where the passenger is.
        waitFor("the place at the centre", () -> name.getText().toString().equals("National Museum"));
        // Confirm is enabled once the place at the centre has been named.
        assertTrue(view.findViewById(R.id.confirm).isEnabled());

        // Moved to the Russian Market: the address follows when the map stops.
        map(dialog).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(11.5390, 104.9187)));
        idleMainFor(10);
        // Moving the camera disables Confirm until the address for the new centre comes back.
        assertFalse("confirm waits for the address", view.findViewById(R.id.confirm).isEnabled());
        waitFor("the new place", () -> name.getText().toString().equals("Russian Market"));
        assertEquals("Street 155, Boeng Keng Kang, Phnom Penh", ((TextView) view.findViewById(R.id.fullName)).getText().toString());

        view.findViewById(R.id.confirm).performClick();
        waitFor("the drop-off filled", () -> text(main, R.id.dropOff).equals("Russian Market"));
        idleMainFor(500);
        // Confirming fills the drop-off and closes both the dialog and the picker.
        assertNull("the picker closes with the dialog", top(main));
    }

    private int favouritesAtServer() throws Exception {
        // Reads the first account's favourite count from the server's control state.
        return control("/control/state").getAsJsonArray("accounts").get(0).getAsJsonObject().get("favorites").getAsInt();
    }

    private static View star(ListView list, int position) {
        // Builds a fresh row view for the position instead of the one on screen. Clicking its star
        // runs the adapter's handler for that item.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.img_favourites);
    }
}
