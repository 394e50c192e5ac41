/*
 * Opens the Support and About screens from the drawer of a signed-in MainActivity. Support is
 * checked against the server's record of the passenger. A blank message adds nothing to its
 * support list, while a real one is stored, confirmed by a toast and cleared from the field. About
 * shows the build's version name and opens its two pages as WebViewFragments, with back returning
 * to About in between.
 */
package co.fenlero.passenger;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import co.fenlero.passenger.ui.fragments.About;
import co.fenlero.passenger.ui.fragments.Support;
import co.fenlero.passenger.ui.fragments.WebViewFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportAboutTest extends ProfileTestCase {

    @Test
    public void supportSendsAMessageButNotABlankOne() throws Exception {
        View support = openMenuRow(4, Support.class);
        // Spaces and a newline only, which count as blank.
        put(support, R.id.message, "  \n ");
        tap(support, R.id.send);
        // Half a second of idling gives any request time to reach the server before the empty list
        // is checked.
        idle(500);
        assertEquals(0, account().getAsJsonArray("support").size());

        put(support, R.id.message, "The driver was very kind");
        tap(support, R.id.send);
        waitFor("the sent toast", () -> main.getString(R.string.support_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("The driver was very kind", account().getAsJsonArray("support").get(0).getAsJsonObject().get("text").getAsString());
        // The field is emptied once the message has been sent.
        assertEquals("", get(support, R.id.message));
    }

    @Test
    public void aboutShowsTheVersionAndThePages() throws Exception {
        View about = openMenuRow(5, About.class);
        assertEquals("Version " + BuildConfig.VERSION_NAME, get(about, R.id.version));
        tap(about, R.id.terms_of_use);
        assertPage(R.string.terms_of_use, "Please read these terms");
        // Back from the page leaves About on top again, so the view held in about still takes the
        // next tap.
        main.onBackPressed();
        idleMainFor(500);
        assertTrue(top() instanceof About);
        tap(about, R.id.privacy_policy);
        assertPage(R.string.privacy_policy, "We keep your phone number");
    }

    private void assertPage(int title, String content) throws InterruptedException {
        idleMainFor(500);
        assertTrue(top() instanceof WebViewFragment);
        assertEquals(main.getString(title), get(top().getView(), R.id.title));
        WebView web = top().getView().findViewById(R.id.webView);
        // The page's HTML arrives after the fragment, so the test waits for the WebView's first
        // recorded load.
        waitFor("the page", () -> shadowOf(web).getLastLoadData() != null);
        assertTrue(shadowOf(web).getLastLoadData().data.contains(content));
    }

    private View openMenuRow(int row, Class<?> screen) throws Exception {
        // Signs in and starts MainActivity, then opens the drawer with the menu button. It taps
        // the row without waiting for the drawer to finish opening; rows 4 and 5 open Support and
        // About.
        startMain();
        click(main, R.id.menu);
        ListView menu = main.findViewById(R.id.list_main_menu);
        menu.performItemClick(menu.getChildAt(row), row, row);
        idleMainFor(500);
        assertTrue(screen.isInstance(top()));
        return top().getView();
    }
}
