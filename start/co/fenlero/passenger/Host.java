package co.fenlero.passenger;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out, shared by the start command and the tests: the
 * stand-in server, the app's settings pointing at it, and the VM name that libraries read to know
 * they run on Android (Retrofit then calls back on the main thread, as it does on a device).
 */
public final class Host {

    private static StandInServer server;

    private Host() {
    }

    /**
     * Starts a fresh stand-in server (stopping the one before) and points the app's settings at it.
     */
    public static StandInServer prepare() throws ClassNotFoundException {
        if (server != null)
            server.stop();
        server = StandInServer.start();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Host.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        Context context = RuntimeEnvironment.getApplication();
        String base = "127.0.0.1:" + server.port() + "/";
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("backend_url", "http://" + base)
                .putString("google_url", "http://" + base)
                .putString("socket_url", "ws://" + base + "ws/api/")
                .commit();
        return server;
    }

    /**
     * Runs the main looper, as the device would, until the condition holds or the time is up.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
    }
}
