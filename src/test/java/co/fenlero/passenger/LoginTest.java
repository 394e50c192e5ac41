/*
 * Tests the phone login flow, where LoginActivity stacks fragments: PhoneRegistration, then
 * InputUserData for an unknown number, then ReceiverCode. After a correct code, MainActivity is
 * started and the login screen finishes. Accounts that should already exist are made with plain
 * HTTP calls to the server, and codes are read with otpSentTo. Steps repeat view ids, so every
 * lookup goes through the top fragment. tap() checks that a view is enabled before clicking it,
 * and started() drains the activity's started intents until it finds the wanted class.
 */
package co.fenlero.passenger;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.LoginActivity;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.InputUserData;
import co.fenlero.passenger.ui.fragments.PhoneRegistration;
import co.fenlero.passenger.ui.fragments.ReceiverCode;
import co.fenlero.passenger.utils.AccountTookxi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    @Test
    public void signInByPhone() throws Exception {
        String phone = newPhone();
        // The avatar URL points at the local server, so the stored URL can be compared exactly.
        String avatar = "http://127.0.0.1:" + server.port() + "/media/images/7.jpg";
        signUpAtServer(phone, "Sokha Chan", "sokha@example.com", avatar);
        LoginActivity login = launch().get();

        // A number already known to the server goes straight to code entry and skips the user-data
        // step.
        ReceiverCode receiver = requestCode(login, phone, ReceiverCode.class);
        type(receiver, R.id.code, otpSentTo(phone));
        tap(receiver, R.id.next);

        // openMain also checks that the login screen finished.
        MainActivity main = openMain(login);
        assertEquals("Sokha Chan", AccountTookxi.get().getName());
        assertEquals("sokha@example.com", AccountTookxi.get().getEmail());
        assertEquals(avatar, AccountTookxi.get().getAvatarUrl());
        assertEquals("Sokha Chan", header(main, R.id.name));
        assertEquals("sokha@example.com", header(main, R.id.email));
    }

    @Test
    public void signUpByPhone() throws Exception {
        String phone = newPhone();
        LoginActivity login = launch().get();

        // A number unknown to the server gets the user-data step before the code.
        InputUserData input = requestCode(login, phone, InputUserData.class);
        // The padded name with spaces inside is saved as "Sok Dara": trimmed, with inner runs of
        // spaces collapsed to one.
        type(input, R.id.userName, "  Sok   Dara ");
        type(input, R.id.email, "dara@example.com");
        tap(input, R.id.next);
        waitFor("the code screen", () -> top(login) instanceof ReceiverCode);
        ReceiverCode receiver = (ReceiverCode) top(login);
        type(receiver, R.id.code, otpSentTo(phone));
        tap(receiver, R.id.next);

        MainActivity main = openMain(login);
        assertEquals("Sok Dara", header(main, R.id.name));
        assertEquals("dara@example.com", header(main, R.id.email));
        // The account is found at the server by the id stored on the device, which shows that both
        // sides hold the same account.
        JsonObject account = accountAtServer(AccountTookxi.get().getId());
        assertEquals("Sok Dara", account.get("name").getAsString());
        assertEquals("dara@example.com", account.get("email").getAsString());
        assertEquals(phone, account.get("phone").getAsString());
    }

    @Test
    public void phoneAndCodeErrorsKeepTheUserOnTheStep() throws Exception {
        String phone = newPhone();
        signUpAtServer(phone, "Vanna", "", "");
        LoginActivity login = launch().get();
        click(login, R.id.btn_mobile);
        waitFor("the phone screen", () -> top(login) instanceof PhoneRegistration);
        Fragment registration = top(login);

        // Five digits keep Next disabled, while six are enough to enable it.
        type(registration, R.id.phone, "12345");
        assertFalse("Next waits for a plausible number", in(registration, R.id.next).isEnabled());

        type(registration, R.id.phone, "123456");
        tap(registration, R.id.next);
        // The waits compare against string resources, so each of these errors is matched by its
        // exact text.
        waitFor("the invalid number", () -> text(registration, R.id.text_error).equals(login.getString(R.string.invalidPhone)));

        // Editing the number empties the error text, and this number gets the cant_send_otp error
        // while the step stays the same.
        type(registration, R.id.phone, "1800123456");
        assertEquals("editing clears the error", "", text(registration, R.id.text_error));
        tap(registration, R.id.next);
        waitFor("the number no SMS reaches", () -> text(registration, R.id.text_error).equals(login.getString(R.string.cant_send_otp)));
        assertTrue(top(login) == registration);

        ReceiverCode receiver = requestCode(login, phone, ReceiverCode.class);
        String code = otpSentTo(phone);
        // A wrong four-digit code is the real code plus one, wrapped at 10000 and zero-padded. For
        // example, "0420" becomes "0421" and "9999" becomes "0000", so it never matches.
        type(receiver, R.id.code, String.format(Locale.US, "%04d", (Integer.parseInt(code) + 1) % 10000));
        tap(receiver, R.id.next);
        waitFor("the wrong code", () -> text(receiver, R.id.text_error).equals(login.getString(R.string.receiver_code_wrong)));
        assertTrue(top(login) == receiver);
        assertNull(shadowOf(login).getNextStartedActivity());
        // After a wrong code, no activity is started and the stored token stays empty.
        assertEquals("", AccountTookxi.get().getToken());
    }

    @Test
    public void theStepsGoOnWhenTheScreenIsRecreated() throws Exception {
        String phone = newPhone();
        signUpAtServer(phone, "Vanna", "vanna@example.com", "");
        ActivityController<LoginActivity> controller = launch();
        click(controller.get(), R.id.btn_mobile);
        waitFor("the phone screen", () -> top(controller.get()) instanceof PhoneRegistration);
        // substring(4) drops the four characters of the "+855" prefix, which the phone screen
        // already fills in.
        type(top(controller.get()), R.id.phone, phone.substring(4));
        // performClick without the idle in tap() lets the recreation happen before the reply to
        // the code request is handled.
        in(top(controller.get()), R.id.next).performClick();
        // A configuration change before the code is sent: the old screen's answer is dropped.
        LoginActivity login = controller.recreate().get();
        // The reply for the destroyed screen must not move the new screen on, so it stays on
        // PhoneRegistration.
        idle(1000);
        assertTrue(top(login) instanceof PhoneRegistration);

        tap(top(login), R.id.next);
        waitFor("the code screen", () -> top(login) instanceof ReceiverCode);
        // Recreating at the code step keeps ReceiverCode on top, and the code entered there still
        // signs in.
        LoginActivity again = controller.recreate().get();
        type(top(again), R.id.code, otpSentTo(phone));
        tap(top(again), R.id.next);
        openMain(again);
        assertEquals("Vanna", AccountTookxi.get().getName());
    }

    @Test
    public void userDataNeedsANameOf2To49AndAnEmptyOrValidEmail() throws Exception {
        LoginActivity login = launch().get();
        InputUserData input = requestCode(login, newPhone(), InputUserData.class);
        View next = in(input, R.id.next);

        type(input, R.id.userName, "D");
        assertFalse(next.isEnabled());
        type(input, R.id.userName, " Da ");
        assertTrue(next.isEnabled());
        type(input, R.id.userName, repeat('n', 49));
        assertTrue(next.isEnabled());
        type(input, R.id.userName, repeat('n', 50));
        assertFalse(next.isEnabled());

        type(input, R.id.userName, "Dara");
        type(input, R.id.email, "dara@");
        assertEquals(login.getString(R.string.invalidEmail), text(input, R.id.text_error));
        assertFalse(next.isEnabled());
        type(input, R.id.email, "dara@example.com");
        assertEquals("", text(input, R.id.text_error));
        assertTrue(next.isEnabled());
        type(input, R.id.email, "dara@");
        // Emptying an email that was invalid clears the error and enables Next again.
        type(input, R.id.email, "");
        assertEquals("", text(input, R.id.text_error));
        assertTrue(next.isEnabled());
    }

    @Test
    public void aRejectedTokenLeadsBackToLoginWithoutTheAccount() throws Exception {
        String token = signedIn("Dara", "dara@example.com");
        // The number is changed on another phone, which makes the server drop this token.
        String other = newPhone();
        // Changing the phone number at the server with the old token makes the server drop that
        // token.
        post("/api/one_time_password/", "{\"phone\":\"" + other + "\"}", null);
        post("/api/passenger/change_phone/", "{\"phone\":\"" + other + "\",\"otp_code\":\"" + otpSentTo(other) + "\"}", token);

        LoginActivity login = launch().get();
        MainActivity main = follow(login, MainActivity.class).get();
        // MainActivity, opened with the dropped token, starts LoginActivity and finishes itself.
        LoginActivity again = started(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        // The stored token is emptied once the server rejects it.
        assertEquals("", AccountTookxi.get().getToken());

        // After the intro, the mobile button shows and no MainActivity is started.
        idleMainFor(3500);
        assertTrue(shown(again, R.id.btn_mobile));
        assertNull(nextStarted(again, MainActivity.class));
    }

    /** An account made at the server as another phone would have, not stored on this device. */
    private void signUpAtServer(String phone, String name, String email, String avatar) throws Exception {
        // The values are pasted into the JSON unescaped, so they must not contain quotes or
        // backslashes.
        post("/api/one_time_password/", "{\"phone\":\"" + phone + "\"}", null);
        post("/api/passenger/phone_auth/", "{\"phone\":\"" + phone + "\",\"otp_code\":\"" + otpSentTo(phone)
                + "\",\"user_info\":{\"name\":\"" + name + "\",\"email\":\"" + email + "\",\"avatar_url\":\"" + avatar + "\"}}", null);
    }

    private JsonObject accountAtServer(String id) throws Exception {
        // A linear scan of the server's accounts; a missing id fails with an AssertionError.
        for (JsonElement a : control("/control/state").getAsJsonArray("accounts"))
            if (a.getAsJsonObject().get("id").getAsString().equals(id))
                return a.getAsJsonObject();
        throw new AssertionError("no account " + id);
    }

    /** Mobile button, the number after the prefilled +855, Next: the step that follows. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T requestCode(LoginActivity login, String phone, Class<T> next) throws Exception {
        click(login, R.id.btn_mobile);
        waitFor("the phone screen", () -> top(login) instanceof PhoneRegistration);
        Fragment registration = top(login);
        assertEquals("+855", text(registration, R.id.code));
        type(registration, R.id.phone, phone.substring(4));
        tap(registration, R.id.next);
        // The wait checks next.isInstance, so the unchecked cast on return is backed by that
        // check.
        waitFor(next.getSimpleName(), () -> next.isInstance(top(login)));
        return (T) top(login);
    }

    private static MainActivity openMain(LoginActivity login) throws Exception {
        MainActivity main = started(login, MainActivity.class);
        assertTrue(login.isFinishing());
        return main;
    }

    /** Waits for the activity started from the given one, past MainActivity's permission requests. */
    private static <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
        // The single-item array lets the lambda hand the found intent back out.
        Intent[] found = {null};
        waitFor(type.getSimpleName(), () -> (found[0] = nextStarted(from, type)) != null);
        // The intent that was found is used to build and set up the real activity.
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    private static Intent nextStarted(Activity from, Class<?> type) {
        // Started intents are taken off one by one and any of another class are thrown away, so a
        // later call cannot see them.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
                return next;
        return null;
    }

    private static String header(MainActivity main, int id) {
        // The name and email fields are looked up inside the edit_profile view only.
        return ((TextView) main.findViewById(R.id.edit_profile).findViewById(id)).getText().toString();
    }

    /** The login steps are added on top of each other, so ids repeat: views are looked up per step. */
    private static Fragment top(LoginActivity login) {
        List<Fragment> fragments = login.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the step on top; with no fragments
        // the result is null.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    private static View in(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) in(fragment, id)).getText().toString();
    }

    private static void type(Fragment fragment, int id, String text) {
        ((TextView) in(fragment, id)).setText(text);
        // A 10 ms idle runs the work posted in response to the new text, such as enabling Next or
        // setting the error.
        idleMainFor(10);
    }

    /** A tap reaches only an enabled view. */
    private static void tap(Fragment fragment, int id) {
        View view = in(fragment, id);
        assertTrue("tapped a disabled view", view.isEnabled());
        view.performClick();
        // A 10 ms idle after the click lets the work posted by the click run before the test moves
        // on.
        idleMainFor(10);
    }

    private static String repeat(char c, int n) {
        // The new char array is filled with '\0', which replace turns into c, so 'n' with n = 3
        // gives "nnn".
        return new String(new char[n]).replace('\0', c);
    }
}
