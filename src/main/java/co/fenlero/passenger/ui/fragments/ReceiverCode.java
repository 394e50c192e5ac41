/*
 * Sends a typed one-time code either to the login flow or to the phone-change request, and shows
 * errors against the code field. Arguments are read in onCreateView. next() is reached from the
 * button or the Enter key, and resend() asks for a fresh code. Server statuses pass through
 * showError, or through resend's own switch, into setError. Typing clears the error. The EventBus
 * subscription lasts only from onStart to onStop, so answers posted while the screen is stopped
 * are not shown.
 */
package co.fenlero.passenger.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.fenlero.passenger.R;
import co.fenlero.passenger.models.account.ChangePhone;
import co.fenlero.passenger.models.account.Phone;
import co.fenlero.passenger.models.account.UserInfo;
import co.fenlero.passenger.models.rest.PassengerProfile;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.events.EventPhoneAuth;
import co.fenlero.passenger.utils.events.EventValidationCode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Takes the one-time code sent to "phone". In login mode the code goes to LoginActivity through
 * EventPhoneAuth and its answer comes back as EventValidationCode. With "change_phone" the code
 * confirms the account's new number here.
 */
public class ReceiverCode extends Fragment implements View.OnClickListener, TextWatcher, View.OnKeyListener {

    /**
     * Argument keys read in onCreateView. PHONE holds the full international number, sent as it is
     * both with the code and with a resend.
     */
    public static final String PHONE = "phone";
    public static final String USER_INFO = "userInfo";
    public static final String CHANGE_PHONE = "change_phone";

    /**
     * Status of a code that is not the last one sent to the number. 500 stands for a network
     * failure, which RestHelper already told with its toast.
     */
    private static final int WRONG_CODE = 400;

    private String phone;
    private UserInfo userInfo;
    /**
     * False unless the argument is set, which sends next() down the login path.
     */
    private boolean isChangePhone;

    private EditText code;
    private TextView textError;
    private View next;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receiver_code, null);
        code = (EditText) view.findViewById(R.id.code);
        textError = (TextView) view.findViewById(R.id.text_error);
        next = view.findViewById(R.id.next);

        // Without arguments all three keep their defaults: phone null, no user info, and login
        // mode.
        if (getArguments() != null) {
            phone = getArguments().getString(PHONE);
            userInfo = (UserInfo) getArguments().getSerializable(USER_INFO);
            isChangePhone = getArguments().getBoolean(CHANGE_PHONE, false);
        }
        ((TextView) view.findViewById(R.id.text_descr)).setText(getString(R.string.receiver_code_descr, phone));

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.resend).setOnClickListener(this);
        next.setOnClickListener(this);
        // Stays disabled until the field holds a non-blank code, matching the check in next().
        next.setEnabled(false);
        code.addTextChangedListener(this);
        code.setOnKeyListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.next:
                next();
                break;
            case R.id.resend:
                resend();
                break;
        }
    }

    private void next() {
        String otp = code.getText().toString().trim();
        // A blank code is never sent.
        if (otp.length() == 0)
            return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(code.getWindowToken(), 0);

        if (isChangePhone) {
            // RestHelper stores the new token on success; a network failure only shows its toast.
            RestHelper.get().changePhone(new ChangePhone(phone, otp), new RestHelper.CallbackCode() {
                @Override
                public void result(boolean success, int responseCode) {
                    // The fragment may have been detached while the request ran; without an
                    // activity, neither getString nor the fragment manager can be used.
                    if (getActivity() == null)
                        return;
                    if (success) {
                        // EditProfile built the number as "+" + the profile's country code + the
                        // national number, so the country code stays and the rest is the new
                        // national number.
                        PassengerProfile profile = AccountTookxi.get().getProfile();
                        String countryCode = "+" + profile.getPhone_country_code();
                        // Requires phone to start with that prefix. For example, code "855" gives
                        // "+855", of length 4, and "+85512345678" leaves "12345678".
                        profile.setPhone_national_number(phone.substring(countryCode.length()));
                        AccountTookxi.get().setProfile(profile);
                        // EditProfile takes the confirmed number as its current one.
                        EventBus.getDefault().post(profile);
                        // Removes the top back-stack entry, which closes this screen once the
                        // number is confirmed.
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        showError(responseCode);
                    }
                }
            });
        } else {
            // LoginActivity signs in or up with it and answers with EventValidationCode on failure.
            EventBus.getDefault().post(new EventPhoneAuth(otp, userInfo));
        }
    }

    /**
     * Asks for a new code for the same number.
     */
    private void resend() {
        // The first parameter is not used here; only the status picks the message. 200 clears the
        // error and shows a toast, 455 shows the can't-send text, 500 adds nothing to RestHelper's
        // own toast, and any other status is shown as an invalid number.
        RestHelper.get().otp(new Phone(phone), new RestHelper.CallbackCode() {
            @Override
            public void result(boolean isUser, int responseCode) {
                if (getActivity() == null)
                    return;
                switch (responseCode) {
                    case 200:
                        clearError();
                        Toast.makeText(getActivity(), getString(R.string.receiver_code_sent), Toast.LENGTH_SHORT).show();
                        break;
                    case 455:
                        setError(getString(R.string.cant_send_otp));
                        break;
                    case 500:
                        break;
                    default:
                        setError(getString(R.string.invalidPhone));
                }
            }
        });
    }

    /**
     * LoginActivity's failure status is shown the same way as a phone-change failure.
     */
    @Subscribe
    public void onEvent(EventValidationCode event) {
        showError(event.getCode());
    }

    /**
     * Maps a status to the error line. WRONG_CODE gets the wrong-code text and 500 stays silent.
     * Any other status is formatted into a generic message; for example, 403 shows that message
     * with 403 in it.
     */
    private void showError(int status) {
        switch (status) {
            case WRONG_CODE:
                setError(getString(R.string.receiver_code_wrong));
                break;
            case 500:
                break;
            default:
                setError(getString(R.string.receiver_code_error, status));
        }
    }

    /**
     * Sets the text and tints the field's background; the tint stays until clearError paints it
     * white again.
     */
    private void setError(String error) {
        textError.setText(error);
        code.getBackground().setColorFilter(Color.parseColor("#efdddd"), PorterDuff.Mode.SRC_ATOP);
    }

    private void clearError() {
        textError.setText("");
        code.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter sends, so one press calls next() once. Returning true keeps
        // that Enter from reaching the field, and every other key falls through with false.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            next();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * A code made only of spaces keeps next disabled, the same blank check that next() makes.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Editing the code clears the last error.
        next.setEnabled(s.toString().trim().length() > 0);
        clearError();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onStart() {
        // Registered here and unregistered in onStop, so each start pairs with one stop;
        // registering the same object twice would make EventBus throw.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
