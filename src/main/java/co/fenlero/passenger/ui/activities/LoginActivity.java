/*
 * Runs passenger sign-in and sign-up. A three-second zoom of the background ends by opening
 * MainActivity when a token is stored, or by showing the login buttons. The mobile button starts
 * the phone flow with PhoneRegistration. Fragments report back over EventBus: EventReceiverCode
 * picks ReceiverCode or InputUserData, and EventPhoneAuth sends one of four RestHelper requests
 * chosen by isUserAlreadyReg and isPhoneSingUp. Success stores the account through AccountTookxi
 * and opens MainActivity, while failure posts EventValidationCode. Events arrive only between
 * onStart and onStop, and the flow flags survive recreation through the saved instance state.
 */
package co.fenlero.passenger.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.ValueCallback;

import co.fenlero.passenger.R;
import co.fenlero.passenger.models.account.Social;
import co.fenlero.passenger.models.account.UserInfo;
import co.fenlero.passenger.models.rest.PassengerProfile;
import co.fenlero.passenger.ui.fragments.InputUserData;
import co.fenlero.passenger.ui.fragments.PhoneRegistration;
import co.fenlero.passenger.ui.fragments.ReceiverCode;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.events.EventPhoneAuth;
import co.fenlero.passenger.utils.events.EventReceiverCode;
import co.fenlero.passenger.utils.events.EventValidationCode;
import co.fenlero.passenger.views.ZoomInAnimator;

import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Provider names saved with the account: the phone flow passes PHONE, while the social flows
     * pass social.getProvider().
     */
    public static final String PHONE = "phone";
    public static final String GOOGLE = "google";
    public static final String FACEBOOK = "facebook";
    public static final String LINE = "line";

    private final int GOOGLE_SIGN_IN = 1000;
    private final int REQUEST_CODE_TOKEN_AUTH = 1111;
    private final int FACEBOOK_SIGN_IN = 2000;
    private final int LINE_SIGN_IN = 3000;


    /**
     * Set from EventReceiverCode; true routes the code step to the sign-in requests, false to the
     * sign-up requests.
     */
    private boolean isUserAlreadyReg;
    /**
     * True only after the mobile button is tapped; false selects the social request variants.
     */
    private boolean isPhoneSingUp;
    private Social social;
    private String phone;
    /**
     * Starts blank in the phone flow, is replaced by the data from EventPhoneAuth, and for
     * existing users is replaced again by the server profile before saving.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // A recreated activity goes on with the step its restored fragments show.
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState, otherwise restored values fall
            // back to false or null.
            isUserAlreadyReg = savedInstanceState.getBoolean("isUserAlreadyReg");
            isPhoneSingUp = savedInstanceState.getBoolean("isPhoneSingUp");
            phone = savedInstanceState.getString("phone");
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
        }

        findViewById(R.id.btn_mobile).setOnClickListener(this);

        final View background = findViewById(R.id.background);
        // Posting queues the animation on the view's message queue, so it starts once the view is
        // attached and laid out.
        background.post(new Runnable() {
            @Override
            public void run() {

                YoYo.with(new ZoomInAnimator())
                        .duration(3000)
                        .interpolate(new AccelerateDecelerateInterpolator())
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                // Skip the login screen when a token is already stored
                                if (AccountTookxi.get().getToken() != null && !AccountTookxi.get().getToken().equals("")) {
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    // Finishing removes the login screen, so Back from
                                    // MainActivity does not return here.
                                    finish();
                                } else
                                    findViewById(R.id.buttonView).setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .playOn(background);
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Reset before the switch, so any click other than the mobile button leaves the social
        // path selected.
        isPhoneSingUp = false;
        switch (v.getId()) {
            case R.id.btn_mobile:
                isPhoneSingUp = true;
                // A blank three-field UserInfo stands in until the user data step or the server
                // profile fills it.
                userInfo = new UserInfo("", "", "");
                addFragment(new PhoneRegistration());
                break;
        }
    }


    @Subscribe
    public void onEvent(EventReceiverCode event) {

        // True means the phone is already registered, so the user goes straight to code entry;
        // otherwise InputUserData collects details first.
        isUserAlreadyReg = event.isStatus();
        phone = event.getPhone();

        Bundle bundle = new Bundle();
        // Both fragments receive the same two arguments, under the keys userInfo and phone.
        bundle.putSerializable("userInfo", userInfo);
        bundle.putSerializable("phone", phone);

        if (isUserAlreadyReg) {

            ReceiverCode receiverCode = new ReceiverCode();
            receiverCode.setArguments(bundle);
            addFragment(receiverCode);
        } else {
            InputUserData inputUserData = new InputUserData();
            inputUserData.setArguments(bundle);
            addFragment(inputUserData);
        }
    }

    @Subscribe
    public void onEvent(EventPhoneAuth event) {

        // The dialog is hidden in postEventValidationCode on failure, or in createAccount's
        // callback once the account is stored.
        showProgressDialog();
        userInfo = event.getUserInfo();

        // Existing users sign in and then fetch their profile, while new users sign up with the
        // userInfo just received and are stored directly.
        if (isUserAlreadyReg) {

            if (isPhoneSingUp) {

                RestHelper.get().phoneAuth(phone, event.getCode(), new RestHelper.CallbackStatus() {
                    @Override
                    public void result(int response_code, boolean status, String token_tookxi, String user_id) {
                        // Only HTTP 200 counts as success; any other code, such as 401, is posted
                        // back as EventValidationCode.
                        if (response_code == 200)
                            createAccountGetProfile(PHONE, token_tookxi, user_id);
                        else
                            postEventValidationCode(response_code);
                    }
                });
            } else {

                RestHelper.get().singInSocial(phone, event.getCode(), social, new RestHelper.CallbackStatus() {
                    @Override
                    public void result(int response_code, boolean status, String token_tookxi, String user_id) {
                        if (response_code == 200)
                            createAccountGetProfile(social.getProvider(), token_tookxi, user_id);
                        else
                            postEventValidationCode(response_code);
                    }
                });
            }
        } else {
            if (isPhoneSingUp) {

                RestHelper.get().singUpPhone(phone, event.getCode(), userInfo, new RestHelper.CallbackStatus() {
                    @Override
                    public void result(int response_code, boolean status, String token_tookxi, String user_id) {
                        if (response_code == 200)
                            createAccount(PHONE, token_tookxi, user_id);
                        else
                            postEventValidationCode(response_code);
                    }
                });
            } else {

                RestHelper.get().singUpSocial(phone, event.getCode(), userInfo, social, new RestHelper.CallbackStatus() {
                    @Override
                    public void result(int response_code, boolean status, String token_tookxi, String user_id) {
                        if (response_code == 200)
                            createAccount(social.getProvider(), token_tookxi, user_id);
                        else
                            postEventValidationCode(response_code);
                    }
                });
            }
        }
    }

    private void postEventValidationCode(int code) {

        hideProgressDialog();
        // Hiding the dialog first leaves the screen free for whichever subscriber handles the
        // validation code.
        EventBus.getDefault().post(new EventValidationCode(code));
    }

    /**
     * Adding rather than replacing keeps earlier steps underneath, and the back stack entry lets
     * Back return to the previous step with the reverse animations.
     */
    private void addFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right)
                .add(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void createAccount(String provider, String token_tookxi, String user_id) {

        // The Boolean passed to the callback is not checked, so MainActivity opens whenever the
        // callback runs.
        AccountTookxi.get().setAccount(this, user_id, userInfo, token_tookxi, provider, new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                hideProgressDialog();
                finish();
            }
        });
    }

    private void createAccountGetProfile(final String provider, final String token_tookxi, final String user_id) {

        // Uses the freshly issued token to load the stored name, email and avatar, so the saved
        // account reflects server data rather than the blank phone-flow UserInfo.
        RestHelper.get().getProfile(token_tookxi, new RestHelper.CallbackProfile() {
            @Override
            public void result(PassengerProfile profile) {

                userInfo = new UserInfo(profile.getName(), profile.getEmail(), profile.getAvatar_url());
                createAccount(provider, token_tookxi, user_id);
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys mirror those read back in onCreate.
        outState.putBoolean("isUserAlreadyReg", isUserAlreadyReg);
        outState.putBoolean("isPhoneSingUp", isPhoneSingUp);
        outState.putString("phone", phone);
        outState.putSerializable("userInfo", userInfo);
    }

    @Override
    protected void onStart() {
        // Registering in onStart and unregistering in onStop means events posted while the
        // activity is stopped reach no handler here and are not replayed later.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
