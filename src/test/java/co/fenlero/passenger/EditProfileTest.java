/*
 * Drives the profile editor, reached through the drawer header, against the local server. Each
 * test opens it with openEditProfile, which waits until the server's profile has filled the phone
 * field, then types and taps. It checks up to three places: the editor view held in `screen`, the
 * drawer header from drawer(), and the account the server stores, from account(). The tests cover
 * saving and validating name, email and phone, picking an avatar from the gallery or camera,
 * changing the language, home and work addresses, confirming a new phone by code, and signing out.
 * Because the activity can restart, `screen` and `main` are reassigned whenever the editor is
 * opened again.
 */
package co.fenlero.passenger;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.fenlero.passenger.ui.activities.LoginActivity;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.ui.fragments.ChooseHomeWorkAddress;
import co.fenlero.passenger.ui.fragments.EditProfile;
import co.fenlero.passenger.ui.fragments.ReceiverCode;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.imageio.ImageIO;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileTest extends ProfileTestCase {

    /**
     * Root view of the EditProfile fragment currently on top, set only by openedEditProfile. After
     * a restart it must be taken again, since the old view belongs to the finished activity.
     */
    private View screen;

    @Test
    public void nameAndEmailAreSavedWithTheirToastsAndShownInTheDrawer() throws Exception {
        openEditProfile();
        // The leading, trailing and doubled inner spaces are expected to be trimmed and collapsed
        // to single spaces both in the drawer and on the server.
        put(screen, R.id.name, "  Sokha   Dara ");
        put(screen, R.id.email, "sokha@example.com");
        tap(screen, R.id.save);

        // One toast is expected for each changed field. Waiting for exactly 2 also shows that no
        // error toast appeared.
        waitFor("the toasts", () -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.username_updated)));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.email_updated)));
        assertEquals("Sokha Dara", get(drawer(), R.id.name));
        assertEquals("sokha@example.com", get(drawer(), R.id.email));
        assertEquals("Sokha Dara", account().get("name").getAsString());
        assertEquals("sokha@example.com", account().get("email").getAsString());
    }

    @Test
    public void aShortNameABadEmailOrABadNumberIsNotSaved() throws Exception {
        openEditProfile();
        put(screen, R.id.email, "dara@");
        // The error shows while typing, before any save, and the save tapped right after must
        // leave the drawer's email unchanged.
        assertEquals(main.getString(R.string.invalidEmail), get(screen, R.id.text_error));
        tap(screen, R.id.save);
        assertEquals("dara@example.com", get(drawer(), R.id.email));
        put(screen, R.id.email, "");
        assertEquals("a blank email is allowed", "", get(screen, R.id.text_error));
        // One letter after trimming is too short, so the drawer keeps the old name.
        put(screen, R.id.name, " D ");
        tap(screen, R.id.save);
        assertEquals("Dara", get(drawer(), R.id.name));

        put(screen, R.id.name, "Dara");
        // Five digits is below the screen's own limit, so no save goes through. Six digits passes
        // that check but is then refused, which is why the refusal is polled rather than asserted
        // at once.
        put(screen, R.id.phone, "23456");
        tap(screen, R.id.save);
        assertEquals("a short number stops the save", "dara@example.com", get(drawer(), R.id.email));
        put(screen, R.id.phone, "234567");
        // The refused saves above still sent the stored profile: the last of them must not land after this one.
        answered();
        tap(screen, R.id.save);
        waitFor("the number refused", () -> get(screen, R.id.text_error2).equals(main.getString(R.string.invalidPhone)));
        waitFor("the email saved", () -> ShadowToast.showedToast(main.getString(R.string.email_updated)));
        // Only the email toast is shown: the name is unchanged and the refused number gives an
        // error text, not a toast. The blank email is stored on the server as an empty string.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("", account().get("email").getAsString());
    }

    @Test
    public void anAvatarFromTheGalleryOrTheCameraIsCroppedUploadedShownAndDeleted() throws Exception {
        // Registers MediaStoreStandIn under the media store's authority, so the app's queries and
        // calls to MediaStore reach it.
        MediaStoreStandIn media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
        openEditProfile();
        tap(screen, R.id.avatar);
        // With no storage permission, the first tap requests it and shows no source dialog yet.
        assertNull("storage is asked for first", ShadowDialog.getLatestDialog());
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(App.get()).grantPermissions(storage);
        // Grants both permissions and hands the result back to the activity as the system would,
        // which then shows the source dialog.
        main.onRequestPermissionsResult(MainActivity.STORAGE_REQUEST_CODE, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With no avatar there are two sources; index 1 opens the gallery pick whose intent is
        // read next.
        chooseSource(1, 2);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        media.picture = picture(new File(main.getFilesDir(), "beach.jpg"));
        // The returned Uri is the pick's collection Uri with id 7 appended. The provider ignores
        // the id and answers any query with the path of its one picture.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(pick.getData(), 7)));
        waitFor("the picture shown", () -> avatar(screen) instanceof BitmapDrawable);
        tap(screen, R.id.save);
        waitFor("the avatar in the drawer", () -> avatar(drawer()) instanceof BitmapDrawable);
        // The 400x300 picture must reach the server as 200x200, and the camera's picture further
        // down as 100x100.
        assertEquals("200x200", uploaded());

        tap(screen, R.id.avatar);
        // Once an avatar is set the dialog has three rows; index 2 removes the picture. The screen
        // clears it at once, the drawer on save, and the server's avatar_url becomes empty.
        chooseSource(2, 3);
        assertFalse(avatar(screen) instanceof BitmapDrawable);
        tap(screen, R.id.save);
        assertFalse(avatar(drawer()) instanceof BitmapDrawable);
        waitFor("the avatar deleted", () -> account().get("avatar_url").getAsString().isEmpty());

        tap(screen, R.id.avatar);
        // Index 0 of the two rows starts the camera capture.
        chooseSource(0, 2);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        // Writes the landscape JPEG into the provider's current file, doing what the camera would
        // before it answers.
        picture(media.picture);
        // The capture result carries no data Uri, so the app has to find the photo by other means
        // than the result intent.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        tap(screen, R.id.save);
        waitFor("the photo in the drawer", () -> avatar(drawer()) instanceof BitmapDrawable);
        assertEquals("100x100", uploaded());
    }

    @Test
    public void theLanguageRestartsTheScreenInThatLocale() throws Exception {
        openEditProfile();
        AppCompatSpinner language = screen.findViewById(R.id.language);
        assertEquals(0, language.getSelectedItemPosition());
        // Choosing position 1 finishes the activity. follow() then takes the relaunched
        // MainActivity, which must run in the "km" locale.
        language.setSelection(1);
        idleMainFor(100);
        assertTrue(main.isFinishing());
        main = follow(main, MainActivity.class).get();
        assertEquals("km", main.getResources().getConfiguration().locale.getLanguage());

        // The activity is already started, so only the editor is opened again, and `screen` now
        // points into the new activity.
        openedEditProfile();
        language = screen.findViewById(R.id.language);
        assertEquals(1, language.getSelectedItemPosition());
        // Showing the stored position 1 when the screen is built must not count as a new choice.
        assertFalse("showing the stored language restarts nothing", main.isFinishing());
        language.setSelection(0);
        idleMainFor(100);
        assertEquals("en", follow(main, MainActivity.class).get().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void homeAndWorkAddressesArePickedShownAndRemoved() throws Exception {
        openEditProfile();
        // A search cleared before its answer: the answer lists nothing under the empty input.
        tap(screen, R.id.btn_add_home_address);
        View search = top(ChooseHomeWorkAddress.class);
        ((TextView) search.findViewById(R.id.input)).setText("Central");
        ((TextView) search.findViewById(R.id.input)).setText("");
        // Gives the late answer to "Central" time to arrive; the list must still be empty,
        // matching the blank input.
        idle(1000);
        assertEquals(0, ((ListView) search.findViewById(R.id.listPlaces)).getAdapter().getCount());
        main.onBackPressed();

        pickAddress(R.id.btn_add_home_address, "Central");
        assertEquals("Central Market", get(screen, R.id.home_address));
        pickAddress(R.id.btn_add_work_address, "Aeon");
        assertEquals("Aeon Mall Phnom Penh", get(screen, R.id.work_address));
        // The server now holds two favourites, one for each address.
        assertEquals(2, account().get("favorites").getAsInt());

        tap(screen, R.id.btn_add_home_address);
        View choose = top(ChooseHomeWorkAddress.class);
        // Reopening the home address shows the saved place's name and a remove button.
        assertEquals("Central Market", get(choose, R.id.name));
        // Refused by the server (a token it no longer takes): the address stays.
        String token = AccountTookxi.get().getToken();
        AccountTookxi.get().invalidateToken("stale");
        tap(choose, R.id.remove);
        // Waits for the server's refusal, then lets the main thread handle it. The locally stored
        // home address must still be there.
        answered();
        idleMainFor(100);
        assertEquals("Central Market", AccountTookxi.get().getHomeAddress().getName());
        // Restores the real token, so the same remove now succeeds and the server's favourite
        // count drops to 1.
        AccountTookxi.get().invalidateToken(token);
        tap(choose, R.id.remove);
        waitFor("the home address removed", () -> get(screen, R.id.home_address).equals(main.getString(R.string.add_home)));
        assertEquals(1, account().get("favorites").getAsInt());
        main.onBackPressed();
        // Going back shows the editor again with the work address untouched.
        assertEquals("Aeon Mall Phnom Penh", get(top(EditProfile.class), R.id.work_address));
    }

    @Test
    public void aNewPhoneIsConfirmedByItsCodeAndShown() throws Exception {
        openEditProfile();
        String phone = newPhone();
        View code = askCode(phone);
        // otpSentTo gives the code the server sent to this number; entering it and tapping next
        // returns to the editor.
        put(code, R.id.code, otpSentTo(phone));
        tap(code, R.id.next);
        waitFor("back on the profile", () -> top() instanceof EditProfile);
        assertEquals(phone, account().get("phone").getAsString());
        // The number's first four characters are the country prefix, "+855" as the last assertion
        // shows; the rest is stored as the national number.
        assertEquals(phone.substring(4), AccountTookxi.get().getProfile().getPhone_national_number());

        // The next save, with the new token, asks for no code again.
        put(screen, R.id.name, "Dara Sok");
        tap(screen, R.id.save);
        waitFor("the name saved", () -> account().get("name").getAsString().equals("Dara Sok"));
        // Half a second is allowed for a code screen to appear; the editor must still be on top.
        idle(500);
        assertTrue(top() instanceof EditProfile);
        main.onBackPressed();
        openedEditProfile();
        // After reopening, the country-code field and the phone field, joined, give the prefix
        // followed by the national number.
        assertEquals("+855" + phone.substring(4), get(screen, R.id.code) + get(screen, R.id.phone));
    }

    @Test
    public void signingOutUnregistersTheDeviceRemovesTheAccountAndOpensLogin() throws Exception {
        openEditProfile();
        // Registration of the device reaches the server some time after the screen opens, so it is
        // awaited before signing out.
        waitFor("the device registered", () -> account().getAsJsonArray("devices").size() == 1);

        tap(screen, R.id.signOut);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the login screen", () -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // No account of the app's type is left in the AccountManager, and App no longer reports
        // the device as registered.
        assertEquals(0, AccountManager.get(main).getAccountsByType("co.fenlero.passenger.account").length);
        assertFalse(App.get().isRegisterDevice());
        // Unregistering on the server is awaited separately, since it can land after the login
        // screen has started.
        waitFor("the device unregistered", () -> account().getAsJsonArray("devices").size() == 0);
    }

    /**
     * The device's media store, which Robolectric leaves out, holding one picture: the gallery's
     * pick, or the file the camera writes (Android scans an app's file Uri for it below API 30).
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * The one file this provider serves. The test sets it directly, or call() sets it, and
         * query() reads its path, so it must be set before any query.
         */
        File picture;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            picture = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 8));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }

        // Nothing else is asked of it.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Types only the national part of the new number and saves. A changed number must open
     * ReceiverCode, whose description contains the full number; that screen's view is returned for
     * entering the code.
     */
    private View askCode(String phone) throws Exception {
        put(screen, R.id.phone, phone.substring(4));
        tap(screen, R.id.save);
        waitFor("the code screen", () -> top() instanceof ReceiverCode);
        assertTrue(get(top().getView(), R.id.text_descr).contains(phone));
        return top().getView();
    }

    /**
     * Types the search into the picker, waits for places to be listed, and clicks position 0 with
     * no row view. The picker must then close back to EditProfile.
     */
    private void pickAddress(int button, String search) throws Exception {
        tap(screen, button);
        View choose = top(ChooseHomeWorkAddress.class);
        put(choose, R.id.input, search);
        ListView places = choose.findViewById(R.id.listPlaces);
        waitFor("the places found", () -> places.getAdapter().getCount() > 0);
        places.performItemClick(null, 0, 0);
        waitFor("the place saved", () -> top() instanceof EditProfile);
    }

    /**
     * Idles so the dialog can show, checks its row count to tell the menu apart (2 without an
     * avatar, 3 with one), clicks row `which`, then idles again so the choice takes effect.
     */
    private void chooseSource(int which, int choices) {
        idleMainFor(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(choices, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, which, which);
        idleMainFor(100);
    }

    /** A landscape photo. */
    private static File picture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The size of the picture the server keeps as the avatar. */
    private String uploaded() throws Exception {
        // Fetches the stored avatar_url directly with ImageIO and decodes it; a server answer that
        // is not an image would make `image` null here.
        BufferedImage image = ImageIO.read(new URL(account().get("avatar_url").getAsString()));
        return image.getWidth() + "x" + image.getHeight();
    }

    /** Waits until the server has answered every call the app made to it. */
    private static void answered() throws Exception {
        // Retrofit's create() returns a java.lang.reflect.Proxy whose handler is an inner class;
        // its synthetic this$0 field holds the Retrofit instance. Its call factory is cast to
        // OkHttpClient, and that client's dispatcher is polled until no call is running or queued.
        Object handler = Proxy.getInvocationHandler(RestHelper.get().apiRest);
        Field retrofit = handler.getClass().getDeclaredField("this$0");
        retrofit.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) ((Retrofit) retrofit.get(handler)).callFactory()).dispatcher();
        waitFor("the server's answers", () -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
    }

    private void openEditProfile() throws Exception {
        // Starts a fresh MainActivity, then opens the editor from its drawer.
        startMain();
        openedEditProfile();
    }

    /** Opens the drawer and taps its header. */
    private void openedEditProfile() throws Exception {
        click(main, R.id.menu);
        click(main, R.id.edit_profile);
        screen = top(EditProfile.class);
        // The phone field is filled only once the server's profile has arrived, and later
        // assertions compare against that profile.
        waitFor("the profile from the server", () -> get(screen, R.id.phone).length() > 0);
    }

    private View top(Class<?> type) {
        // Idles half a second so the fragment transaction commits, then checks the fragment type
        // and returns its view.
        idleMainFor(500);
        assertTrue(type.isInstance(top()));
        return top().getView();
    }

    private View drawer() {
        // The drawer header's view: the same id that is tapped to open the editor, holding the
        // name, email and avatar children read by the tests.
        return main.findViewById(R.id.edit_profile);
    }

    private static Object avatar(View root) {
        // A BitmapDrawable here means a real picture is shown; anything else means none is.
        return ((ImageView) root.findViewById(R.id.avatar)).getDrawable();
    }
}
