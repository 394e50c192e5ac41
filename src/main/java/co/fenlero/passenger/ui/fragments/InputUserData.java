/*
 * Collects a person's name and an optional email, prefilled from the UserInfo passed in the
 * arguments under USER_INFO. Each edit of either field re-runs check() to enable or disable the
 * next control, and the email field also shows or clears an inline error. The next control or a
 * hardware Enter key calls next(), which writes the cleaned values back into that same UserInfo.
 * It then stacks a ReceiverCode fragment that receives the same Bundle.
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

import co.fenlero.passenger.R;
import co.fenlero.passenger.models.account.UserInfo;
import co.fenlero.passenger.utils.Utils;

import it.sephiroth.android.library.tooltip.Tooltip;

public class InputUserData extends Fragment implements View.OnFocusChangeListener, View.OnClickListener, TextWatcher, View.OnKeyListener {

    /**
     * view is kept so onFocusChange can take its window token; next is the control whose enabled
     * state follows check().
     */
    private View view, next;

    private EditText userName, email;
    private UserInfo info;
    private TextView textError;

    /**
     * Starts as an empty Bundle and is replaced by the arguments Bundle when there is one, so any
     * other keys the caller put there travel on to ReceiverCode unchanged.
     */
    private Bundle bundle;


    /**
     * Key under which the UserInfo is both read from the incoming arguments and written to the
     * arguments of the next fragment.
     */
    public static final String USER_INFO = "userInfo";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_input_user_data, null);
        userName = (EditText) view.findViewById(R.id.userName);
        next = view.findViewById(R.id.next);
        email = (EditText) view.findViewById(R.id.email);
        textError = (TextView) view.findViewById(R.id.text_error);
        // The empty Bundle covers the case of no arguments, so bundle is never null when next()
        // stores into it.
        bundle = new Bundle();
        if (getArguments() != null) {
            info = (UserInfo) getArguments().getSerializable(USER_INFO);
            bundle = getArguments();
            // The fields are filled before the listeners below are attached, so this prefill
            // neither raises the email error nor changes the next control's state.
            if (info != null) {
                userName.setText(info.getName());
                email.setText(info.getEmail());
            }
        }

        // Together with the email listener below, this hides the keyboard on any focus change of
        // either field, whether the field gains or loses focus.
        userName.setOnFocusChangeListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.btn_info).setOnClickListener(this);
        next.setOnClickListener(this);
        email.setOnFocusChangeListener(this);
        // The fragment itself watches the email, which also drives the error text, while the
        // anonymous watcher below only re-evaluates next for the name.
        email.addTextChangedListener(this);
        email.setOnKeyListener(this);
        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                next.setEnabled(check());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return view;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.btn_info: {
                // Tooltip 101 is anchored above the info button, appears after 200 ms and closes
                // on a touch inside or outside it or after 3000 ms. Calling findViewById on the
                // clicked view returns that view itself, because its id is R.id.btn_info.
                Tooltip.make(
                        getActivity(),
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
                                .withOverlay(true)
                                .build()
                ).show();
                break;
            }
            case R.id.next: {
                next();
                break;
            }

        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is acted on, so one press of Enter, which sends both a down and an up
        // event, submits once; other keys return false and reach the field as usual.
        if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {
            next();
            return true;
        }
        return false;
    }

    private void next() {
        // Trims the name and collapses each run of whitespace to one space, so "  Ann   Lee "
        // becomes "Ann Lee"; setText also fires the name watcher, which re-evaluates next.
        userName.setText(userName.getText().toString().trim().replaceAll("\\s+", " "));
        if (check()){
            info.setName(userName.getText().toString().trim());
            info.setEmail(email.getText().toString().trim());
            ReceiverCode receiverCode=new ReceiverCode();

            // The same UserInfo object is stored back, so the next fragment sees the updated name
            // and email.
            bundle.putSerializable(USER_INFO,info);
            receiverCode.setArguments(bundle);
            // add with a back stack entry keeps this screen underneath, so pressing back returns
            // to it with its fields intact.
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, receiverCode).addToBackStack(null).commit();

        }
    }

    /**
     * Valid when the trimmed name is 2 to 49 characters and the trimmed email is either empty or
     * matches Utils.EMAIL_ADDRESS. "A" fails, "Al" with an empty email passes, and "Al" with "x@"
     * passes only if the pattern accepts "x@".
     */
    private boolean check(){
        return (userName.getText().toString().trim().length() > 1
                && userName.getText().toString().trim().length() < 50
                &&
                (Utils.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()
                        ||
                        email.getText().toString().trim().length() == 0));}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A matching email clears the error and the tint. Anything else shows invalidEmail and
        // tints the field's background with the error colour.
        if (Utils.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) {
            textError.setText("");
            email.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } else {
            textError.setText(getString(R.string.invalidEmail));
            email.getBackground().setColorFilter(Color.parseColor("#efdddd"), PorterDuff.Mode.SRC_ATOP);
        }
        // An empty field counts as valid, because the email is optional. This resets the error and
        // tint that the check above set for the empty text.
        if (s.length() == 0) {
            textError.setText("");
            email.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        // The email change can make check() flip either way, so the next control's state is
        // re-evaluated here too.
        next.setEnabled(check());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // The keyboard is hidden through the fragment's root view token, whichever field fired and
        // whether focus was gained or lost.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
    }
}
