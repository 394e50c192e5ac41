/*
 * Tests LoginActivity's intro at launch. Without a stored account, it ends on the mobile sign-in
 * button and starts no other activity. With a stored token, the intro plays first, and then
 * MainActivity is started and the login screen finishes.
 */
package co.fenlero.passenger;

import android.content.Intent;

import co.fenlero.passenger.ui.activities.LoginActivity;
import co.fenlero.passenger.ui.activities.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntroTest extends AppTestCase {

    @Test
    public void introEndsOnTheMobileButtonWithoutAnAccount() {
        LoginActivity login = launch().get();

        assertTrue(shown(login, R.id.btn_mobile));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void introOpensMainWithAStoredToken() throws Exception {
        signedIn("Dara", "dara@example.com");
        LoginActivity login = startLauncher();
        assertFalse("the intro plays first", shown(login, R.id.btn_mobile) || login.isFinishing());

        // 3500 ms of main-looper time is waited so that the intro is over before the started
        // activity is checked.
        idleMainFor(3500);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    private static LoginActivity startLauncher() {
        // setup() takes the activity through create, start and resume, like a normal launch.
        return org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
    }
}
