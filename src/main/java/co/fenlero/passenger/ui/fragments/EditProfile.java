/*
 * Shows and edits the signed-in passenger's profile: name, email, phone, avatar, home and work
 * addresses, and app language. onCreateView fills the widgets from the profile cached in
 * AccountTookxi, asks the server for a fresh copy, and wires the listeners. setInfo is where
 * profile values are copied into the widgets and where current_phone is recorded. Save validates
 * the fields, copies name and email into the shared profile, sends either the new avatar file or
 * the profile alone, and starts phone verification through ReceiverCode when the number changed.
 * Later results arrive through EventBus handlers, so the fragment stays registered from
 * registerListener until onDestroy.
 */
package co.fenlero.passenger.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.models.Address;
import co.fenlero.passenger.models.account.Phone;
import co.fenlero.passenger.models.rest.PassengerProfile;
import co.fenlero.passenger.ui.activities.LoginActivity;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.LocaleHelper;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;
import co.fenlero.passenger.utils.events.EventPermissionsResult;
import co.fenlero.passenger.utils.events.EventSelectImage;

import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The fragment is its own click, focus and spinner listener, so onClick tells its buttons apart by
 * view id.
 */
public class EditProfile extends Fragment implements View.OnFocusChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Request codes for the camera and gallery activities. onEvent(EventSelectImage) checks for
     * CAMERA to decide where to read the image from.
     */
    public static final int CAMERA = 100, GALLERY = 200;
    private ImageView avatar;
    /**
     * Country code and national number joined behind a leading "+", as last written by setInfo.
     * checkChangePhone compares the edited fields against this value to decide whether an OTP is
     * needed.
     */
    private String current_phone;
    private EditText name, email, phone;
    private TextView code, textErrorEmail, textErrorCode, home_address, work_address;
    private AppCompatSpinner language;
    private View view;
    /**
     * File URI passed to the camera as EXTRA_OUTPUT. It is kept because the camera branch of
     * onEvent(EventSelectImage) reads the photo from this path, not from the event.
     */
    private Uri imageUri;
    /**
     * Square-cropped image picked in this session. When it is non-null, Save sends it with
     * postImage instead of calling putProfile alone. Choosing delete in the source dialog sets it
     * back to null.
     */
    private File imageAvatar;
    private PassengerProfile profile;
    /**
     * Stays false until the spinner's first onItemSelected call has passed. Only later calls
     * change the locale.
     */
    private boolean defaultLang;



    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit_profile, null);
        avatar =  view.findViewById(R.id.avatar);
        name =  view.findViewById(R.id.name);
        email =  view.findViewById(R.id.email);
        code =  view.findViewById(R.id.code);
        phone =  view.findViewById(R.id.phone);
        textErrorEmail =  view.findViewById(R.id.text_error);
        textErrorCode =  view.findViewById(R.id.text_error2);
        language =  view.findViewById(R.id.language);
        home_address =  view.findViewById(R.id.home_address);
        work_address =  view.findViewById(R.id.work_address);

        // The cached profile is shown at once, so the form is filled before the network reply
        // arrives.
        profile = AccountTookxi.get().getProfile();


        setInfo();
        setAdresses();


        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.languages));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        language.setAdapter(adapter);
        language.setSelection(LocaleHelper.get().getPositionLanguage());

        // The server's copy replaces both the cached profile and the field. The getActivity check
        // drops a reply that arrives after the fragment has detached, because setInfo needs the
        // activity for Picasso.
        RestHelper.get().getProfile(AccountTookxi.get().getToken(), new RestHelper.CallbackProfile() {
            @Override
            public void result(PassengerProfile pr) {
                if (getActivity() != null) {
                    AccountTookxi.get().setProfile(pr);
                    profile = pr;
                    setInfo();
                }
            }
        });




        // This request's result is not handled here. The address labels are refreshed by
        // onEvent(Address), which re-reads them from AccountTookxi.
        RestHelper.get().getHomeWorkAddresses();

        registerListener();



        return view;
    }

    private void registerListener() {
        avatar.setOnClickListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.signOut).setOnClickListener(this);
        view.findViewById(R.id.btn_add_home_address).setOnClickListener(this);
        view.findViewById(R.id.btn_add_work_address).setOnClickListener(this);
        view.findViewById(R.id.btn_info).setOnClickListener(this);



        name.setOnFocusChangeListener(this);
        email.setOnFocusChangeListener(this);
        code.setOnFocusChangeListener(this);
        phone.setOnFocusChangeListener(this);
        language.setOnItemSelectedListener(this);

        // The guard avoids a second register call, which EventBus rejects with an exception when
        // the subscriber is already registered. That can happen when the view is rebuilt while the
        // same fragment instance lives on.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);


        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the whole trimmed text on every keystroke, so the error appears and
                // disappears as the user types.
                if (Utils.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches())
                    clearError(email, textErrorEmail);
                else
                    showError(email, textErrorEmail, getString(R.string.invalidEmail));

                // An empty email is allowed, so clearing the field also removes any error set just
                // above.
                if (s.length() == 0)
                    clearError(email, textErrorEmail);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit removes an invalid-phone error left by the OTP callback in onClick.
                clearError(phone, textErrorCode);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.signOut:
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The device is unregistered and the app flag reset before the account is
                        // removed. LoginActivity is started only inside the removeAccount
                        // callback, so the login screen appears after removal has reported back.
                        RestHelper.get().unregisterDevice(getActivity());
                        App.get().setRegisterDevice(false);

                        switch (AccountTookxi.get().getProvider()) {
                            case "line":
                                break;
                        }
                        AccountTookxi.get().removeAccount(getActivity(), new ValueCallback<Boolean>() {
                            @Override
                            public void onReceiveValue(Boolean aBoolean) {
                                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                                getActivity().finish();
                            }
                        });
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.setTitle(getString(R.string.signOut));
                builder.setMessage(getString(R.string.signOutNow));
                builder.show();
                break;
            case R.id.avatar:
                // The permission request goes through the activity, so its result comes back here
                // as EventPermissionsResult and reopens the source chooser. Otherwise the chooser
                // opens at once.
                if (ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.STORAGE_REQUEST_CODE);
                } else {
                    showChoouseSource();
                }
                break;
            case R.id.save:
                List<Toast> messageList = new ArrayList<>();
                // Collapses runs of whitespace into single spaces and writes the result back into
                // the field. The length check and the saved name then both use this text; for
                // example, "  Ann   Lee " becomes "Ann Lee", which is 7 characters.
                name.setText(name.getText().toString().trim().replaceAll("\\s+", " "));

                // The name must be 2 to 49 characters, the email empty or matching the pattern,
                // and the phone longer than 5 characters. Only then are the toasts built and name
                // and email copied into the profile.
                if (name.getText().toString().trim().length() > 1 && name.getText().toString().trim().length() < 50 &&
                        (Utils.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches() || email.getText().toString().trim().length() == 0) &&
                        phone.getText().toString().trim().length() > 5 ) {

                    // getMessageList must run before setName and setEmail, because it compares the
                    // fields with the profile's old values. After the setters those values would
                    // always match.
                    messageList = getMessageList();
                    profile.setName(name.getText().toString());
                    profile.setEmail(email.getText().toString().trim());
                    AccountTookxi.get().setProfile(profile);
                    ((MainActivity)getActivity()).setUserInfo();
                }


                // Runs after the validation block whatever its outcome, with messageList left
                // empty if validation failed. A new avatar goes up with the profile through
                // postImage; otherwise putProfile sends the profile alone.
                if (imageAvatar != null)
                    RestHelper.get().postImage(imageAvatar, profile, messageList,null);
                else
                    RestHelper.get().putProfile(profile, messageList,null);

                // Verification starts only when the combined number differs from current_phone and
                // both parts pass the length checks. The code field already holds the "+", so
                // "+855" and "12345678" are sent as "+85512345678", the same form as
                // current_phone.
                if (checkChangePhone() && phone.getText().toString().trim().length() > 5 && code.getText().toString().trim().length() > 1) {
                    RestHelper.get().otp(new Phone(code.getText().toString().trim() + phone.getText().toString().trim()), new RestHelper.CallbackCode() {
                                @Override
                                public void result(boolean userAlready, int response_code) {
                                    if (getActivity() != null)
                                        if (response_code == 200) {
                                            ReceiverCode receiverCode = new ReceiverCode();

                                            Bundle bundle = new Bundle();

                                            bundle.putSerializable("phone", code.getText().toString().trim() + phone.getText().toString().trim());
                                            bundle.putSerializable("change_phone", true);

                                            receiverCode.setArguments(bundle);

                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .add(R.id.fragment_container, receiverCode)
                                                    .addToBackStack(null)
                                                    .commit();


                                        }
                                        else showError(phone, textErrorCode, getString(R.string.invalidPhone));
                                }
                            });
                }

            break;
            case R.id.btn_info:
                // The tooltip is rebuilt on every tap. It is anchored above the info button and
                // shows popup_text with an arrow and an overlay.
                Tooltip.Builder tooltipBuilder =
                        new Tooltip.Builder(101)
                                .anchor(view.findViewById(R.id.btn_info), Tooltip.Gravity.TOP)
                                .closePolicy(new Tooltip.ClosePolicy()
                                        .insidePolicy(true, false)
                                        .outsidePolicy(true, false), 3000)
                                .activateDelay(800)
                                .showDelay(200)
                                .withStyleId(R.style.ToolTipLayoutCustomStyle)
                                .text(getString(R.string.popup_text))
                                .withArrow(true)
                                .withOverlay(true);
                final Tooltip tooltip = Tooltip.make(getActivity(),
                        tooltipBuilder.build());
                tooltip.show();
                break;
            case R.id.btn_add_home_address:
                // The address chooser is added over this fragment rather than replacing it, and is
                // put on the back stack. isHome tells it which address to edit, and the activity's
                // current location goes along with it.
                ChooseHomeWorkAddress chooseAddress = new ChooseHomeWorkAddress();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isHome", true);
                bundle.putParcelable("location", ((MainActivity)getActivity()).curentLocation);
                chooseAddress.setArguments(bundle);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.in_right, R.anim.out_left,R.anim.in_left,R.anim.out_right)
                        .add(R.id.fragment_container, chooseAddress)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.btn_add_work_address:
                // Reuses the variables declared in the home case, since all cases of a switch
                // share one scope.
                chooseAddress = new ChooseHomeWorkAddress();
                bundle = new Bundle();
                bundle.putBoolean("isHome", false);
                bundle.putParcelable("location", ((MainActivity)getActivity()).curentLocation);
                chooseAddress.setArguments(bundle);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.in_right, R.anim.out_left,R.anim.in_left,R.anim.out_right)
                        .add(R.id.fragment_container, chooseAddress)
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    /**
     * Empties the error message and tints the field background white.
     */
    private void clearError(EditText editText, TextView errorText) {
        errorText.setText("");
        editText.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Shows the message and tints the field background with a fixed light color to mark the error.
     */
    private void showError(EditText editText, TextView errorText, String error) {
        errorText.setText(error);
        editText.getBackground().setColorFilter(Color.parseColor("#efdddd"),PorterDuff.Mode.SRC_ATOP);
    }

    private void showChoouseSource() {
        final AlertDialog.Builder listAlert = new AlertDialog.Builder(getActivity());
        // The array is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and add would throw on it.
        List<String> list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.choouse_img)));

        // The delete option is added only when the profile has a non-empty avatar URL, so index 2
        // exists only in that case.
        if (profile.getAvatar_url() != null && ! profile.getAvatar_url().equals(""))
       list.add(getString(R.string.delete));

        // Indices follow the dialog order: 0 opens the camera and 1 the gallery, so choouse_img
        // must list them in that order, and 2 is the appended delete option.
        listAlert.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes into a new file. Its URI is kept in imageUri because
                        // the camera result is later read from this path.
                        imageUri = Uri.fromFile(Utils.getOutputMediaFile());
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // Started from the activity, so the activity receives the result. This
                        // fragment handles the chosen image in onEvent(EventSelectImage).
                        getActivity().startActivityForResult(intent, CAMERA);
                        break;
                    case 1:
                        Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        getActivity().startActivityForResult(intent2, GALLERY);
                        break;
                    case 2:
                        // Deletion is local only. It drops any pending upload and empties the URL,
                        // and the server sees the change only when Save sends the profile.
                        imageAvatar = null;
                        profile.setAvatar_url("");
                        avatar.setImageResource(R.drawable.ic_default_picture_profile);
                        break;
                }
            }
        }).show();
    }

    /**
     * Builds one toast per changed field by comparing the profile's current values with the raw
     * field text. The name is already normalised by Save, but the email is compared untrimmed.
     */
    private List<Toast> getMessageList() {
        List<Toast> toasts = new ArrayList<Toast>();
        if (! profile.getName().equals(name.getText().toString()))
            toasts.add(Toast.makeText(getContext(), getString(R.string.username_updated), Toast.LENGTH_SHORT));
        if (! profile.getEmail().equals(email.getText().toString()))
            toasts.add(Toast.makeText(getContext(), getString(R.string.email_updated), Toast.LENGTH_SHORT));
        return toasts;
    }

    private boolean checkChangePhone() {
        // True when the code and number fields joined together differ from current_phone. For
        // example, "+85512345678" against "+855" and "12345679" gives true.
        return !(current_phone.equals(code.getText().toString().trim() + phone.getText().toString().trim()));
    }

    private void setInfo() {
        // The avatar is loaded only when the account has a URL; otherwise the ImageView keeps what
        // it already shows.
        if (AccountTookxi.get().getAvatarUrl() != null && ! AccountTookxi.get().getAvatarUrl().equals(""))
            Picasso.with(getActivity())
                    .load(profile.getAvatar_url())
                    .error(R.drawable.ic_default_picture_profile)
                    .into(avatar);

        name.setText(profile.getName());
        email.setText(profile.getEmail());
        // The code is shown with a "+" prefix, and current_phone is built the same way, so an
        // untouched form makes checkChangePhone return false.
        code.setText("+" + profile.getPhone_country_code());
        phone.setText(profile.getPhone_national_number());

        current_phone = "+"+ profile.getPhone_country_code() + profile.getPhone_national_number();


    }

    private void setAdresses() {
        // A missing address shows the add prompt instead of a name.
        if (AccountTookxi.get().getHomeAddress() == null)
            home_address.setText(getString(R.string.add_home));
        else
            home_address.setText(AccountTookxi.get().getHomeAddress().getName());

        if (AccountTookxi.get().getWorkAddress() == null)
            work_address.setText(getString(R.string.add_work));
        else
            work_address.setText(AccountTookxi.get().getWorkAddress().getName());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Any focus change, whether gained or lost, hides the soft keyboard for this fragment's
        // window.
        InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Subscribe
    public void onEvent(Address event) {
        // The event's own address is not used; both labels are re-read from AccountTookxi.
        setAdresses();
    }

    /**
     * ReceiverCode posts the stored profile once a new phone number is confirmed.
     */
    @Subscribe
    public void onEvent(PassengerProfile event) {
        // Rerunning setInfo also resets current_phone to the new number, so a later Save does not
        // ask for verification again.
        profile = event;
        setInfo();
    }

    @Subscribe
    public void onEvent(EventPermissionsResult event) {
        // Any result for the storage request code reopens the chooser; the event is not checked
        // for whether the permission was granted.
        if (event.getRequestCode() == MainActivity.STORAGE_REQUEST_CODE)
            showChoouseSource();
    }

    @Subscribe
    public void onEvent(EventSelectImage event) {
        // Camera photos are read from imageUri, saved when the camera was launched, and gallery
        // images from the event's path. A null crop result replaces any earlier pending image and
        // leaves the shown avatar unchanged.
        if (event.getRequestCode() == CAMERA)
            imageAvatar = Utils.cropSquare(imageUri.getPath(), 100);
        else
            imageAvatar = Utils.cropSquare(event.getPath(), 200);

        if (imageAvatar != null)
            Picasso.with(getActivity())
                    .load(imageAvatar)
                    .error(R.drawable.ic_default_picture_profile)
                    .into(avatar);

    }

    @Override
    public void onDestroy() {
        // Unregistering happens when the fragment is destroyed, not when its view is, so handlers
        // can still run between onDestroyView and onDestroy.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        // the first call comes from the initial selection, not from the user
        if (defaultLang) {
            // Position 0 selects "en" and 1 selects "km"; any other position restarts the activity
            // without changing the locale. Finishing the activity and starting it again with its
            // own intent rebuilds the screens in the chosen language.
            switch (position) {
                case 0:
                    LocaleHelper.get().setLocale(getActivity(), "en");
                    break;
                case 1:
                    LocaleHelper.get().setLocale(getActivity(), "km");
                    break;
            }
            Intent intent = getActivity().getIntent();
            getActivity().finish();
            startActivity(intent);
        }
        // The flag is set after the check, so only the very first callback is skipped.
        defaultLang = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
