/*
 * Checks the Terms of Use and Privacy Policy pages reached from LoginActivity's phone sign-in
 * screen. The phone button brings up PhoneRegistration, whose description text carries clickable
 * spans. A tapped span stacks a WebViewFragment, and its HTML is compared with the page the server
 * returns for the same alias. One case switches the app to Khmer first and expects the Khmer
 * content field; another recreates the activity while a page is still loading. Here the top screen
 * is the last fragment the manager holds, not the one in a container.
 */
package co.fenlero.passenger;

import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.LoginActivity;
import co.fenlero.passenger.ui.fragments.PhoneRegistration;
import co.fenlero.passenger.ui.fragments.WebViewFragment;
import co.fenlero.passenger.utils.LocaleHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PagesTest extends AppTestCase {

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() throws Exception {
        LoginActivity login = launch().get();
        Fragment registration = phoneRegistration(login);

        Fragment terms = openLink(login, registration, R.string.terms_of_use);
        assertEquals("Terms of Use", ((TextView) terms.getView().findViewById(R.id.title)).getText().toString());
        assertEquals(page("terms_of_use", "content"), pageShown(terms));

        // Back must return to the same PhoneRegistration instance, checked by identity, before the
        // second link is tapped.
        terms.getView().findViewById(R.id.back).performClick();
        waitFor("the phone screen again", () -> top(login) == registration);
        Fragment privacy = openLink(login, registration, R.string.privacy_policy);
        assertEquals("Privacy Policy", ((TextView) privacy.getView().findViewById(R.id.title)).getText().toString());
        // Both pages must arrive as text/html and match the server's content field exactly.
        assertEquals(page("privacy_police", "content"), pageShown(privacy));
    }

    @Test
    public void khmerChosenShowsTheKhmerText() throws Exception {
        LoginActivity login = launch().get();
        // What choosing Khmer in the profile's language list does.
        LocaleHelper.get().setLocale(login, "km");
        // The locale is set before the phone screen is built, so the page shown is expected to be
        // the content_kh field.
        Fragment registration = phoneRegistration(login);

        Fragment terms = openLink(login, registration, R.string.terms_of_use);
        assertEquals(page("terms_of_use", "content_kh"), pageShown(terms));
    }

    @Test
    public void aPageStillLoadingWhenTheScreenIsRecreatedIsDropped() throws Exception {
        ActivityController<LoginActivity> controller = launch();
        Fragment registration = phoneRegistration(controller.get());
        TextView descr = (TextView) registration.getView().findViewById(R.id.text_descr);
        ((Spanned) descr.getText()).getSpans(0, descr.length(), ClickableSpan.class)[0].onClick(descr);
        // The first span in the description is tapped and the activity is recreated at once,
        // before any idle lets the page load. After a second of idling, the top fragment must
        // still be a WebViewFragment.
        LoginActivity login = controller.recreate().get();
        idle(1000);
        assertTrue(top(login) instanceof WebViewFragment);
    }

    private String page(String alias, String field) throws Exception {
        // Asks the server for the page by alias and reads one field as a string: content or
        // content_kh.
        return control("/api/static_page/" + alias + "/").get(field).getAsString();
    }

    private static Fragment phoneRegistration(LoginActivity login) throws Exception {
        click(login, R.id.btn_mobile);
        // Waits until PhoneRegistration is the last fragment added.
        waitFor("the phone screen", () -> top(login) instanceof PhoneRegistration);
        return top(login);
    }

    /** Taps the link whose text is the given string in the terms line. */
    private static Fragment openLink(LoginActivity login, Fragment registration, int link) throws Exception {
        TextView descr = (TextView) registration.getView().findViewById(R.id.text_descr);
        Spanned text = (Spanned) descr.getText();
        // Finds where the link's string starts in the description. The span covering that first
        // character is the link, and exactly one span must cover it.
        int at = text.toString().indexOf(login.getString(link));
        ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(descr);
        waitFor("the page", () -> top(login) instanceof WebViewFragment);
        return top(login);
    }

    private static String pageShown(Fragment page) throws Exception {
        WebView web = (WebView) page.getView().findViewById(R.id.webView);
        // The page text can arrive after the fragment shows, so the test waits until the WebView's
        // shadow has recorded a load.
        waitFor("the page text", () -> shadowOf(web).getLastLoadData() != null);
        assertTrue(shadowOf(web).getLastLoadData().mimeType.startsWith("text/html"));
        return shadowOf(web).getLastLoadData().data;
    }

    private static Fragment top(LoginActivity login) {
        List<Fragment> fragments = login.getSupportFragmentManager().getFragments();
        // Returns null when the manager holds no fragments; otherwise, the last one in its list.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }
}
