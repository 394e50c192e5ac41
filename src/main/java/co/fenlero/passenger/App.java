/*
 * Keeps one process-wide reference to the application object and wraps the default shared
 * preferences in typed getters and setters for a status string, a back-press flag, a
 * device-registration flag, an app-open flag and a growing set of notification strings. onCreate
 * must run before any accessor, because it fills both the static instance and the preferences
 * field. Each setter writes through commit, so the value is already stored when the call returns.
 */
package co.fenlero.passenger;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.fenlero.passenger.utils.LocaleHelper;

import java.util.HashSet;

public class App extends Application {
    private static final String DEVICE = "device";
    private static final String STATUS = "status";
    private static final String NOTIFICATION = "notification";
    private static final String IS_OPEN = "isopen";
    private static final String BACK_PRESSED = "backPressed";

    private static App instance;
    private SharedPreferences preferences;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that App.get() returns this object from here on; before onCreate runs,
        // get() returns null.
        instance = this;
        LocaleHelper.get().onCreate(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public void setStatus(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(STATUS, value);
        editor.commit();
    }

    public String getStatus() {
        return preferences.getString(STATUS, "");
    }

    public void setBackPressedEnabled(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(BACK_PRESSED, enabled);
        editor.commit();
    }

    public boolean isBackPressedEnabled() {
        return preferences.getBoolean(BACK_PRESSED, true);
    }

    public void setRegisterDevice(boolean isRegistered) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DEVICE, isRegistered);
        editor.commit();
    }

    public boolean isRegisterDevice() {
        return preferences.getBoolean(DEVICE, false);
    }

    public HashSet<String> getNotification() {
        // Returns a copy because the set handed back by getStringSet must not be modified in
        // place, so callers may change the copy freely.
        return new HashSet<>(preferences.getStringSet(NOTIFICATION, new HashSet<String>()));
    }

    public void setNotification(String value) {
        // Reads the stored set, adds the value and writes it back, so existing entries are kept;
        // adding a value that is already present leaves the stored set unchanged.
        HashSet<String> notifications = getNotification();
        notifications.add(value);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(NOTIFICATION, notifications);
        editor.commit();
    }

    public boolean isOpenApp() {
        return preferences.getBoolean(IS_OPEN, false);
    }

    public void setOpenApp(boolean isOpen) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_OPEN, isOpen);
        editor.commit();
    }

}
