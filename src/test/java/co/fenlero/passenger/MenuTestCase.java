package co.fenlero.passenger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.MainActivity;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The menu screens' tests: MainActivity started for a signed-in passenger, the drawer opened with
 * the menu button and a row tapped, as the user does.
 */
abstract class MenuTestCase extends AppTestCase {

    protected ActivityController<MainActivity> controller;

    /** Starts MainActivity in touch mode: the user works the screen with a finger, not keys. */
    protected MainActivity startMain() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Opens the drawer (with the menu button on Booking; menu screens cover it, so there by a swipe
     * from the edge), taps the row and waits until the drawer has closed again.
     */
    protected static void openMenuRow(MainActivity main, int row) throws InterruptedException {
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        if (top(main) == null)
            click(main, R.id.menu);
        else
            drawer.openDrawer(Gravity.START);
        waitFor("the drawer open", () -> drawn(main) && drawer.isDrawerOpen(Gravity.START));
        ListView menu = (ListView) main.findViewById(R.id.list_main_menu);
        menu.performItemClick(menu.getChildAt(row), row, row);
        waitFor("the drawer closed", () -> drawn(main) && !drawer.isDrawerOpen(Gravity.START));
    }

    /**
     * Draws the screen as the display does every frame (Robolectric draws nothing by itself); the
     * drawer slides only while it is drawn.
     */
    protected static boolean drawn(MainActivity main) {
        View screen = main.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** The screen stacked over Booking, or null. */
    protected static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The list's rows, without its footers. */
    protected static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The row shown at that position, or null while it is scrolled off. */
    protected static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The signed-in passenger's account at the stand-in. */
    protected JsonObject account() throws Exception {
        return control("/control/state").getAsJsonArray("accounts").get(0).getAsJsonObject();
    }
}
