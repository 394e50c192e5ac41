/*
 * Collects a calling code and a phone number and asks the server, through RestHelper.otp, to send
 * a code to their concatenation. The description text carries two tappable links that open the
 * terms and privacy pages in a WebViewFragment stacked on top. The response code chooses between
 * posting an EventReceiverCode on the EventBus and showing an inline error. The host activity must
 * be a LoginActivity, since next() casts to it to show and hide the progress dialog.
 */
package co.fenlero.passenger.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.models.account.Phone;
import co.fenlero.passenger.ui.activities.LoginActivity;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.events.EventReceiverCode;

import org.greenrobot.eventbus.EventBus;

public class PhoneRegistration extends Fragment implements View.OnFocusChangeListener, View.OnClickListener, TextWatcher,
        View.OnKeyListener {

    /**
     * code is a TextView, and this fragment never sets or watches its text, so check() is
     * re-evaluated only when the phone field changes.
     */
    private View next;
    private TextView textError,code;
    private EditText phone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_phone, null);
        next = view.findViewById(R.id.next);
        textError = (TextView) view.findViewById(R.id.text_error);
        code = (TextView) view.findViewById(R.id.code);
        phone = (EditText) view.findViewById(R.id.phone);

        // Each link is located by indexOf of its label inside the description, so the description
        // must contain both labels exactly. If the description were "By continuing you accept
        // Terms of Use and Privacy Policy", "Terms of Use" would span 25 to 37.
        // LinkMovementMethod, set further down, is what lets the ClickableSpans receive taps.
        String text_descr = getString(R.string.phoneRegDescr2);
        String terms_of_use = getString(R.string.terms_of_use);
        String privacy_policy  = getString(R.string.privacy_policy);

        SpannableString spanPhoneReg = new SpannableString(text_descr);
        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPage("terms_of_use",getString(R.string.terms_of_use));
            }
        };

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPage("privacy_police", getString(R.string.privacy_policy));
            }
        };

        // Each label gets three spans over the same range: a click handler, an underline and the
        // link colour.
        spanPhoneReg.setSpan(clickableSpanTerms, text_descr.indexOf(terms_of_use), text_descr.indexOf(terms_of_use)
                + terms_of_use.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanPhoneReg.setSpan(new UnderlineSpan(), text_descr.indexOf(terms_of_use),
                text_descr.indexOf(terms_of_use) + terms_of_use.length(), 0);

        spanPhoneReg.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.link)),
                text_descr.indexOf(terms_of_use),
                text_descr.indexOf(terms_of_use) + terms_of_use.length(), 0);

        spanPhoneReg.setSpan(clickableSpanPrivacy,
                text_descr.indexOf(privacy_policy),
                text_descr.indexOf(privacy_policy) + privacy_policy.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanPhoneReg.setSpan(new UnderlineSpan(),
                text_descr.indexOf(privacy_policy),
                text_descr.indexOf(privacy_policy) + privacy_policy.length(),
                0);

        spanPhoneReg.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.link)),
                text_descr.indexOf(privacy_policy),
                text_descr.indexOf(privacy_policy) + privacy_policy.length(), 0);

        ((TextView) view.findViewById(R.id.text_descr)).setText(spanPhoneReg);
        ((TextView) view.findViewById(R.id.text_descr)).setMovementMethod(LinkMovementMethod.getInstance());

        view.findViewById(R.id.back).setOnClickListener(this);
        next.setOnClickListener(this);
        phone.setOnFocusChangeListener(this);
        // Focus listeners sit on both the phone field and the next control, and they hide the
        // keyboard when either loses focus.
        next.setOnFocusChangeListener(this);
        phone.addTextChangedListener(this);
        phone.setOnKeyListener(this);

        return view;
    }

    /**
     * alias is passed unchanged to WebViewFragment, with title as its heading. The page slides in
     * over this screen, and back returns here.
     */
    private void openPage(String alias, String title){
        WebViewFragment webViewFragment=new WebViewFragment();
        webViewFragment.setAlias(alias,title);
        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right).add(R.id.fragment_container, webViewFragment).addToBackStack(null).commit();
    }

    private void next() {
        if (check()) {
            ((LoginActivity) getActivity()).showProgressDialog();
            // The number sent is the trimmed code followed by the trimmed phone, so "+1" and
            // "5551234" give "+15551234".
            RestHelper.get().otp(new Phone(
                    code.getText().toString().trim() + phone.getText().toString().trim()), new RestHelper.CallbackCode() {
                @Override
                public void result(boolean isUser, int responseCode) {
                    // A reply that comes after this screen has left its activity is dropped.
                    if (getActivity() == null)
                        return;
                    // 200 posts the event, 455 shows cant_send_otp, 500 changes nothing on screen,
                    // and any other code shows invalidPhone. The progress dialog is hidden after
                    // each of these, but not after the early return above.
                    switch (responseCode){
                        case 200:{
                            // The number is rebuilt from the fields as they are when the reply
                            // arrives, together with the isUser flag from the server.
                            EventBus.getDefault().post(new EventReceiverCode(code.getText().toString().trim() + phone.getText().toString().trim(), isUser));
                            break;
                        }
                        case 455:{
                            textError.setText(getString(R.string.cant_send_otp));
                            phone.getBackground().setColorFilter(Color.parseColor("#efdddd"), PorterDuff.Mode.SRC_ATOP);
                            break;
                        }
                        case 500:
                            break;
                        // Covers every code not listed above, so an unexpected status is reported
                        // to the user as an invalid phone number.
                        default:{
                            textError.setText(getString(R.string.invalidPhone));
                            phone.getBackground().setColorFilter(Color.parseColor("#efdddd"), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                    ((LoginActivity) getActivity()).hideProgressDialog();
                }
            });

        }
    }

    /**
     * Requires at least 6 trimmed characters of phone and at least 2 of code, so code "+7" with
     * phone "123456" passes and code "7" fails.
     */
    private boolean check() {
        return (phone.getText().toString().trim().length() > 5
        && code.getText().toString().trim().length() > 1);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                getActivity().onBackPressed();
                break;
            }

            case R.id.next: {
                next();
                break;
            }

        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // The keyboard is hidden only when focus is lost, and it uses the phone field's window
        // token whichever view fired.
        if (!b) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(phone.getWindowToken(), 0);
        }
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acting only on ACTION_DOWN makes one Enter press call next() once; all other keys return
        // false and reach the field.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            next();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit re-evaluates next and clears any error and tint left by a previous server
        // reply.
        next.setEnabled(check());
        phone.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        textError.setText("");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
