/*
 * Drives the Notifications menu screen of a signed-in passenger from start to finish. Extra
 * notices are appended to the server's notice list before MainActivity starts. The screen is
 * opened from the drawer and scrolled to pull in its second page, and a row is opened in
 * NotificationDetails and closed again. The app is then torn down and rebuilt to check which rows
 * count as read. Rows are read through the adapter's own getView, and read state is judged by the
 * title's typeface, which read() also checks against the unread marker.
 */
package co.fenlero.passenger;

import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.NotificationDetails;
import co.fenlero.passenger.ui.fragments.Notifications;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends MenuTestCase {

    @Test
    public void typeTwoNoticesPageInAndStayReadAfterARestart() throws Exception {
        signedIn("Dara", "dara@example.com");
        // Thirty newer notices than the stand-in's six, every third one of type 1 (trip notices).
        JsonArray notices = notices();
        // Ids run from 101 to 130. i % 3 == 0 gives type 1 to ten of them (3, 6, ... 30) and type
        // 2 to the other twenty. The created stamps rise with i, so a higher i is a newer notice.
        for (int i = 1; i <= 30; i++) {
            JsonObject n = new JsonObject();
            n.addProperty("id", 100 + i);
            n.addProperty("type", i % 3 == 0 ? 1 : 2);
            n.addProperty("title", "Notice " + i);
            n.addProperty("content", "<p>Notice <b>" + i + "</b></p>");
            n.addProperty("created", String.format(Locale.US, "2025-01-%02dT09:30:00.000000+0000", i));
            notices.add(n);
        }

        MainActivity main = startMain();
        ListView list = openNotices(main);
        List<String> titles = new ArrayList<>();
        for (int i : new int[]{0, 19, 20, 21, 22, 23})
            titles.add(text(bound(list, i), R.id.title));
        // These titles are expected if only type 2 notices are listed, newest first. The twenty
        // new ones run from Notice 29 at position 0 (Notice 30 is type 1) down to Notice 1 at
        // position 19, and four older notices fill positions 20 to 23.
        assertEquals("[Notice 29, Notice 1, Water Festival, Airport rides, Khmer New Year, Welcome aboard]", titles.toString());
        list.setSelection(23);
        idle(500);
        // After scrolling to the last row the count stays at 24, so no third page is loaded.
        assertEquals("no more pages", 24, rows(list));
        // A tap on the footer below the last notice opens nothing.
        list.performItemClick(null, 24, 0);
        // rows() leaves out footers, so position 24 belongs to the footer. Notifications must
        // still be on top after the tap.
        idleMainFor(500);
        assertTrue(top(main) instanceof Notifications);

        View welcome = row(list, 23);
        // The oldest notice starts unread, so its marker shows before it is opened.
        assertTrue(welcome.findViewById(R.id.unread).isShown());
        list.performItemClick(welcome, 23, 23);
        idleMainFor(500);
        assertTrue(top(main) instanceof NotificationDetails);
        View details = top(main).getView();
        SimpleDateFormat sent = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        sent.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("Welcome aboard", text(details, R.id.title));
        // The source time is parsed as UTC, but the expected text is formatted in the JVM's
        // default zone. So the screen is expected to show the sent time in the device's zone.
        assertEquals(new SimpleDateFormat("d MMMM yyyy, hh:mm a", Locale.US).format(sent.parse("2024-03-01 08:00")),
                text(details, R.id.date));
        WebView web = (WebView) details.findViewById(R.id.webView);
        // The content reaches the WebView through loadData, so its HTML markup is compared as
        // plain text.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Use <b>WELCOME</b> for 20% off"));
        details.findViewById(R.id.back).performClick();
        idleMainFor(500);
        // Back on the list, only the opened row has lost its bold title; its neighbour is still
        // unread.
        assertTrue(read(list, 23));
        assertFalse(read(list, 22));

        // The app closed and started again: that notice is still read, the others are not.
        controller.pause().stop().destroy();
        // Destroying the activity and dropping singletons leaves only what the app stored. The
        // read mark on position 23 must therefore come from that stored state.
        dropSingletons();
        list = openNotices(startMain());
        assertTrue(read(list, 23));
        assertFalse(read(list, 22) || read(list, 0));
    }

    /** Opens Notifications and scrolls to the end of the first page, which brings the second. */
    private static ListView openNotices(MainActivity main) throws InterruptedException {
        // Row 3 of the drawer opens Notifications.
        openMenuRow(main, 3);
        assertTrue(top(main) instanceof Notifications);
        final ListView list = (ListView) top(main).getView().findViewById(R.id.list);
        // A first page holds 20 rows. The idle that follows checks that the second page does not
        // load before the list is scrolled.
        waitFor("the first page", () -> rows(list) == 20);
        idle(300);
        assertEquals("no second page before scrolling", 20, rows(list));
        // Selecting position 19, the last row of the first page, triggers the next load. Reaching
        // 24 rows means four more arrived.
        list.setSelection(19);
        waitFor("the second page", () -> rows(list) == 24);
        return list;
    }

    /** The stand-in's notices (its data file's list), to which an operator's new ones are added. */
    private JsonArray notices() throws Exception {
        // Reaches the server's notice list through its data object's fields, looked up by name.
        Object data = field(server, "data");
        return (JsonArray) field(data, "notifications");
    }

    /** A row as the list's adapter draws it. */
    private static View bound(ListView list, int position) {
        // With a null convertView the adapter inflates and binds a new row, so positions outside
        // the visible range can be checked too.
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean read(ListView list, int position) {
        View row = bound(list, position);
        // A bold title means unread. The assert fails the test on any row where the unread marker
        // and the bold style disagree.
        boolean bold = (((TextView) row.findViewById(R.id.title)).getTypefaceStyle() & Typeface.BOLD) != 0;
        assertEquals("marker and bold title agree", bold, row.findViewById(R.id.unread).getVisibility() == View.VISIBLE);
        // True when the row is read.
        return !bold;
    }
}
