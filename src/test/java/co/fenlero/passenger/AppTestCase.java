package co.fenlero.passenger;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import co.fenlero.passenger.models.account.UserInfo;
import co.fenlero.passenger.ui.activities.LoginActivity;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.WebSocketClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandInServer;

import static org.junit.Assert.assertTrue;

/**
 * Base of the job tests: a fresh stand-in server per test with the app pointed at it, the app's
 * singletons dropped between tests (Robolectric gives each test a new Application, AccountManager
 * and preferences, but keeps static fields), and helpers that act as the user and as the other
 * machines (the SMS gateway, the driver's app) through the server's control surface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

    private static final Random RANDOM = new Random();

    protected StandInServer server;

    @Before
    public void startHost() throws Exception {
        // Again here: a socket watchdog left by a test that stopped MainActivity may have picked
        // the last test's account store up after it was dropped.
        setStatic(AccountTookxi.class, "accountTookxi", null);
        setStatic(AccountTookxi.class, "account", null);
        server = Host.prepare();
    }

    @After
    public void dropSingletons() throws Exception {
        Field socket = WebSocketClient.class.getDeclaredField("instance");
        socket.setAccessible(true);
        WebSocketClient client = (WebSocketClient) socket.get(null);
        if (client != null)
            client.close();
        setStatic(RestHelper.class, "instance", null);
        setStatic(AccountTookxi.class, "accountTookxi", null);
        setStatic(AccountTookxi.class, "account", null);
        setStatic(Class.forName("co.fenlero.passenger.utils.LocaleHelper"), "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A private field of an app, stand-in or server object, as a test sees inside it. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A Cambodian mobile number no other test uses. */
    protected static String newPhone() {
        return "+85512" + (100000 + RANDOM.nextInt(900000));
    }

    /** Runs the main looper until the condition holds; fails the test after forty-five seconds (a loaded machine). */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue("waited for " + what, Host.waitFor(condition, 45000));
    }

    /** Lets the main looper and the network run for the given time. */
    protected static void idle(long millis) throws InterruptedException {
        Host.waitFor(() -> false, millis);
    }

    protected static void idleMainFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Starts the launcher activity and lets the three-second intro run. */
    protected static ActivityController<LoginActivity> launch() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idleMainFor(3500);
        return controller;
    }

    /** Follows the activity that the given one started, as Android would. */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from, next != null);
        return Robolectric.buildActivity(type, next).setup();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no view " + id, view != null);
        view.performClick();
        idleMainFor(10);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idleMainFor(10);
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The other machines, through the stand-in's control surface.

    /** Calls the control surface (or any path of the server) and returns the JSON reply. */
    protected JsonObject control(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + pathAndQuery).openConnection();
        return read(c);
    }

    protected JsonObject post(String path, String json, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null)
            c.setRequestProperty("Authorization", "Token " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static JsonObject read(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        String body = bytes.toString("UTF-8").trim();
        JsonObject json = body.startsWith("{") ? new JsonParser().parse(body).getAsJsonObject() : new JsonObject();
        json.addProperty("http_status", code);
        return json;
    }

    /** The last code the stand-in "sent" to the phone by SMS. */
    protected String otpSentTo(String phone) throws Exception {
        return control("/control/otp?phone=" + URLEncoder.encode(phone, "UTF-8")).get("code").getAsString();
    }

    /**
     * Signs a new account up at the stand-in (as the app once did on this device) and stores it
     * on the device through the app's own account store; returns the token.
     */
    protected String signedIn(String name, String email) throws Exception {
        JsonObject token = Host.signUp(newPhone(), name, email);
        final boolean[] stored = {false};
        AccountTookxi.get().setAccount(null, token.get("user").getAsString(), new UserInfo(name, email, ""),
                token.get("token").getAsString(), "phone", new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        stored[0] = true;
                    }
                });
        assertTrue(stored[0]);
        return token.get("token").getAsString();
    }
}
