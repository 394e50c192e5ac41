package co.fenlero.passenger;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
        // Every device has an id of its own, which the app registers for push.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(Double.doubleToLongBits(Math.random())));
        String base = "127.0.0.1:" + server.port() + "/";
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("backend_url", "http://" + base)
                .putString("google_url", "http://" + base)
                .putString("socket_url", "ws://" + base + "ws/api/")
                .commit();
        return server;
    }

    /**
     * Signs a new phone account up at the stand-in server, as the app would, reading the code the
     * server "sent" from its control surface. Returns the reply: "token" and "user".
     */
    public static JsonObject signUp(String phone, String name, String email) throws IOException {
        call("/api/one_time_password/", "{\"phone\":\"" + phone + "\"}");
        String code = call("/control/otp?phone=" + URLEncoder.encode(phone, "UTF-8"), null).get("code").getAsString();
        return call("/api/passenger/phone_auth/", "{\"phone\":\"" + phone + "\",\"otp_code\":\"" + code
                + "\",\"user_info\":{\"name\":\"" + name + "\",\"email\":\"" + email + "\",\"avatar_url\":\"\"}}");
    }

    /**
     * A GET, or a POST of the JSON body when there is one, to the stand-in server.
     */
    public static JsonObject call(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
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
