package co.fenlero.passenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import co.fenlero.passenger.models.account.UserInfo;
import co.fenlero.passenger.utils.AccountTookxi;

import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): does the host's part only. It starts the stand-in server, points the
 * app's settings at it, launches the manifest's launcher activity as Android would, lets the intro
 * run, and writes what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = Host.prepare();
        Context context = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("start.signedIn")) {
            // What an earlier sign-in leaves on the device: the account with its token.
            JsonObject token = Host.signUp("+85512345678", "Sokha", "sokha@example.com");
            AccountTookxi.get().setAccount(null, token.get("user").getAsString(),
                    new UserInfo("Sokha", "sokha@example.com", ""), token.get("token").getAsString(), "phone", value -> { });
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The intro zooms for three seconds; then the next screen (if any) gets time to load.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        Host.waitFor(() -> false, 3000);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getSimpleName() + "; screen written to target/screen.png");
        server.stop();
    }
}
