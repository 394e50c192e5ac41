package co.fenlero.passenger;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.MainActivity;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

/**
 * The menu, profile and push tests: a signed-in passenger's MainActivity, the screen stacked over
 * Booking, its fields, and the passenger as the server keeps it.
 */
abstract class ProfileTestCase extends AppTestCase {

    protected MainActivity main;

    protected MainActivity startMain() throws Exception {
        signedIn("Dara", "dara@example.com");
        return main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static String get(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void put(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
        idleMainFor(10);
    }

    protected static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idleMainFor(10);
    }

    /** The passenger as the server keeps it. */
    protected JsonObject account() {
        try {
            return control("/control/state").getAsJsonArray("accounts").get(0).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
