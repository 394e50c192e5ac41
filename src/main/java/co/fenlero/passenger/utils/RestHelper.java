/*
 * Wraps the app's network calls to the passenger backend and to the Google Maps web service in one
 * singleton that is built on first use. Each public method enqueues an asynchronous Retrofit call
 * and turns the HTTP reply into a small callback result. Many also write into the AccountTookxi
 * store, show a network toast or post an event. Calls made for the signed-in user read the stored
 * token and send it as "Token <token>". Some flows chain calls: an image upload feeds a profile
 * update, and a reverse-geocode lookup feeds a place-details lookup.
 */
package co.fenlero.passenger.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.widget.Toast;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.interfaces.APIGoogle;
import co.fenlero.passenger.interfaces.APIRest;
import co.fenlero.passenger.models.Address;
import co.fenlero.passenger.models.PlacesDetails;
import co.fenlero.passenger.models.PlacesNearby;
import co.fenlero.passenger.models.account.ChangePhone;
import co.fenlero.passenger.models.account.ImageUpload;
import co.fenlero.passenger.models.account.OneTimePassword;
import co.fenlero.passenger.models.account.PassengerLoginByPhone;
import co.fenlero.passenger.models.account.PassengerLoginBySocial;
import co.fenlero.passenger.models.account.PassengerSingUpByPhone;
import co.fenlero.passenger.models.account.PassengerSingUpBySocial;
import co.fenlero.passenger.models.account.Phone;
import co.fenlero.passenger.models.account.Social;
import co.fenlero.passenger.models.account.Token;
import co.fenlero.passenger.models.account.UserInfo;
import co.fenlero.passenger.models.rest.FavoriteLocation;
import co.fenlero.passenger.models.rest.PassengerProfile;
import co.fenlero.passenger.models.rest.UserDevice;
import co.fenlero.passenger.utils.events.EventSelectAddress;
import co.fenlero.passenger.utils.events.EventSetUserInfo;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestHelper {

    /**
     * Public so that screens can call endpoints directly, as WebViewFragment does with
     * getStaticPage.
     */
    public APIRest apiRest;
    public APIGoogle apiGoogle;

    private static RestHelper instance;

    /**
     * Builds the instance on first use. The base URLs are read from preferences only at that
     * point, so a later preference change does not reach an existing instance.
     */
    public static RestHelper get() {
        if (instance == null)
            instance = new RestHelper();
        return instance;
    }

    public RestHelper() {
        // The backend base URL comes from the "backend_url" preference, with a fixed fallback. Its
        // client waits up to 30 seconds to connect and up to 30 seconds to read.
        apiRest = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(PreferenceManager.getDefaultSharedPreferences(App.get()).getString("backend_url", "https://api.passenger-service.example/"))
                .client(new OkHttpClient.Builder()
                        .readTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .build())
                .build()
                .create(APIRest.class);

        // The maps service takes its base URL from the "google_url" preference and uses Retrofit's
        // default client, so it does not get the 30-second timeouts above.
        apiGoogle = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(PreferenceManager.getDefaultSharedPreferences(App.get()).getString("google_url", "https://maps.googleapis.com/"))
                .build()
                .create(APIGoogle.class);
    }

    /**
     * The four sign-in and sign-up methods send through the singleton's apiRest rather than this
     * instance's, and all share the reply handling of getCallbackAuth.
     */
    public void phoneAuth(String phone, String pass, CallbackStatus callbackStatus) {
        get().apiRest.phoneAuth(new PassengerLoginByPhone(phone, pass))
                .enqueue(getCallbackAuth(callbackStatus));
    }

    public void singInSocial(String provider, String token, Social social, CallbackStatus callbackStatus) {
        get().apiRest.singInSocial(new PassengerLoginBySocial(provider, token, social))
                .enqueue(getCallbackAuth(callbackStatus));
    }

    public void singUpPhone(String code, String pass, UserInfo userInfo, CallbackStatus callbackStatus) {
        get().apiRest.singUpPhone(new PassengerSingUpByPhone(code, pass, userInfo))
                .enqueue(getCallbackAuth(callbackStatus));
    }

    public void singUpSocial(String provider, String token, UserInfo userInfo, Social social, CallbackStatus callbackStatus) {
        get().apiRest.singUpSocial(new PassengerSingUpBySocial(provider, token, userInfo, social))
                .enqueue(getCallbackAuth(callbackStatus));
    }

    /**
     * Maps a token reply to CallbackStatus. A 200 with a body gives (200, true, token, user), and
     * any other status gives that status with false and empty strings. A network failure gives 500
     * and false and also shows the check-network toast. For example, a 401 reply produces
     * result(401, false, "", "").
     */
    private Callback<Token> getCallbackAuth(final CallbackStatus callbackStatus) {
        return new Callback<Token>() {
            @Override
            public void onResponse(Call<Token> call, Response<Token> response) {
                if (callbackStatus != null)
                    if (response.code() == 200 && response.body() != null) {
                        Token token = response.body();
                        callbackStatus.result(200, true, token.getToken(), token.getUser());
                    } else {
                        callbackStatus.result(response.code(), false, "", "");
                    }
            }

            @Override
            public void onFailure(Call<Token> call, Throwable t) {
                if (callbackStatus != null)
                    callbackStatus.result(500, false, "", "");
                Utils.showToastCheckNetwork();
            }
        };
    }

    /**
     * Uses the same success and status mapping as getCallbackAuth, but on a network failure it
     * only shows the toast and never calls callbackStatus.
     */
    public void socialAuth(Social social, final CallbackStatus callbackStatus) {
        apiRest.socialAuth(social)
                .enqueue(new Callback<Token>() {
                    @Override
                    public void onResponse(Call<Token> call, Response<Token> response) {
                        if (callbackStatus != null)
                            if (response.code() == 200 && response.body() != null) {
                                Token token = response.body();
                                callbackStatus.result(200, true, token.getToken(), token.getUser());
                            } else {
                                callbackStatus.result(response.code(), false, "", "");
                            }
                    }

                    @Override
                    public void onFailure(Call<Token> call, Throwable t) {
                        Utils.showToastCheckNetwork();
                    }
                });
    }

    /**
     * The code is 200 whenever the server answered 200 with a body, and success then only says
     * whether that body carried a user. For example, a 200 reply without a user gives
     * result(false, 200), a 404 gives result(false, 404), and a network failure gives
     * result(false, 500).
     */
    public void otp(Phone phone, final CallbackCode callbackCode) {
        apiRest.otp(phone)
                .enqueue(new Callback<OneTimePassword>() {
                    @Override
                    public void onResponse(Call<OneTimePassword> call, Response<OneTimePassword> response) {
                        if (callbackCode != null)
                            if (response.code() == 200 && response.body() != null) {
                                OneTimePassword user = response.body();
                                if (user.getUser() != null)
                                    callbackCode.result(true, 200);
                                else
                                    callbackCode.result(false, 200);
                            } else {
                                callbackCode.result(false, response.code());
                            }
                    }

                    @Override
                    public void onFailure(Call<OneTimePassword> call, Throwable t) {
                        if (callbackCode != null)
                            callbackCode.result(false, 500);
                        Utils.showToastCheckNetwork();
                    }
                });
    }

    /**
     * The token is passed in rather than read from the account store, so the caller may use one
     * that is not saved yet. Non-200 replies reach neither the callback nor a toast; only a
     * network failure shows the toast.
     */
    public void getProfile(String token, final CallbackProfile callbackProfile) {
        apiRest.getProfile("Token " + token)
                .enqueue(new Callback<PassengerProfile>() {
                    @Override
                    public void onResponse(Call<PassengerProfile> call, Response<PassengerProfile> response) {
                        if (response.code() == 200 && response.body() != null) {
                            if (callbackProfile != null)
                                callbackProfile.result(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<PassengerProfile> call, Throwable t) {
                        Utils.showToastCheckNetwork();
                    }
                });
    }

    /**
     * Success means exactly status 200, and the prepared toasts are shown only then. A network
     * failure shows the check-network toast and reports false.
     */
    public void putProfile(PassengerProfile profile, final List<Toast> toasts, final CallbackSuccess callbackSuccess) {
        apiRest.putProfile("Token " + AccountTookxi.get().getToken(), profile)
                .enqueue(new Callback<PassengerProfile>() {
                    @Override
                    public void onResponse(Call<PassengerProfile> call, Response<PassengerProfile> response) {
                        if (callbackSuccess != null) {
                            if (response.code() == 200)
                                callbackSuccess.result(true);
                            else
                                callbackSuccess.result(false);
                        }
                        if (toasts != null)
                            if (response.code() == 200)
                                Utils.showToasts(toasts);
                    }

                    @Override
                    public void onFailure(Call<PassengerProfile> call, Throwable t) {
                        Utils.showToastCheckNetwork();
                        if (callbackSuccess != null)
                            callbackSuccess.result(false);
                    }
                });
    }

    /**
     * Uploads the file as the multipart form field "image", writes the returned image URL into
     * profile, and saves it through putProfile. Only when that save succeeds is the new avatar URL
     * stored in the account and an EventSetUserInfo posted, so listeners find the account already
     * updated.
     */
    public void postImage(File file, final PassengerProfile profile, final List<Toast> toasts, final CallbackSuccess callbackSuccess) {
        apiRest.postImage("Token " + AccountTookxi.get().getToken(),
                new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("application/image"), file))
                        .build())
                .enqueue(new Callback<ImageUpload>() {
                    @Override
                    public void onResponse(Call<ImageUpload> call, Response<ImageUpload> response) {
                        // Retrofit leaves the body null for non-2xx replies, so only an accepted
                        // upload goes on to the profile update.
                        if (response.body() != null) {
                            profile.setAvatar_url(response.body().getImage());

                            putProfile(profile, toasts, new CallbackSuccess() {
                                @Override
                                public void result(boolean success) {
                                    if (success) {
                                        AccountTookxi.get().setAvatarUrl(profile.getAvatar_url());
                                        EventBus.getDefault().post(new EventSetUserInfo());

                                        if (callbackSuccess != null)
                                            callbackSuccess.result(true);
                                    } else if (callbackSuccess != null)
                                        callbackSuccess.result(false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<ImageUpload> call, Throwable t) {
                        Utils.showToastCheckNetwork();
                        if (callbackSuccess != null)
                            callbackSuccess.result(false);
                    }
                });
    }

    /**
     * The server answers a phone change with a fresh token, which replaces the stored one so that
     * later calls authenticate with it. A network failure only shows the toast and does not call
     * callbackCode.
     */
    public void changePhone(ChangePhone changePhone, final CallbackCode callbackCode) {
        apiRest.changePhone("Token " + AccountTookxi.get().getToken(), changePhone)
                .enqueue(new Callback<Token>() {
                    @Override
                    public void onResponse(Call<Token> call, Response<Token> response) {
                        if (response.code() == 200 && response.body() != null) {
                            AccountTookxi.get().invalidateToken(response.body().getToken());
                            if (callbackCode != null)
                                callbackCode.result(true, response.code());
                        } else if (callbackCode != null) {
                            callbackCode.result(false, response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<Token> call, Throwable t) {
                        Utils.showToastCheckNetwork();
                    }
                });
    }

    /**
     * Fetches the saved favourite locations and stores each one as the account's home or work
     * address, matched on the exact type strings "home" and "work". Other types are skipped, a
     * later entry of the same type overwrites an earlier one, and a failed request is ignored.
     */
    public void getHomeWorkAddresses() {
        apiRest.getFavorites("Token " + AccountTookxi.get().getToken())
                .enqueue(new Callback<List<FavoriteLocation>>() {
                    @Override
                    public void onResponse(Call<List<FavoriteLocation>> call, Response<List<FavoriteLocation>> response) {
                        if (response.body() != null) {
                            for (FavoriteLocation l : response.body()) {
                                // The point's latitude and longitude are copied into the
                                // places-model location type that Address takes.
                                Address address = new Address(l.getId(), l.getLocation().getGoogle_id(),
                                        new PlacesNearby.Place.Geometry.Location(l.getLocation().getPoint().latitude,
                                                l.getLocation().getPoint().longitude),
                                        "", l.getLocation().getName(), l.getLocation().getAddress(), true);
                                switch (l.getType()) {
                                    case "home":
                                        AccountTookxi.get().setHomeAddress(address);
                                        break;
                                    case "work":
                                        AccountTookxi.get().setWorkAddress(address);
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<FavoriteLocation>> call, Throwable t) {

                    }
                });
    }

    /**
     * Subscribes to the "global" messaging topic, then registers this device under its ANDROID_ID
     * with the current Firebase token. The app's registered flag is set to true only for status
     * 201; any other status, or a network failure, sets it to false.
     */
    public void registerDevice(Context context) {
        FirebaseMessaging.getInstance().subscribeToTopic("global");
        apiRest.registerDevice("Token " + AccountTookxi.get().getToken(),
                new UserDevice(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                        FirebaseInstanceId.getInstance().getToken()))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        App.get().setRegisterDevice(response.code() == 201);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        App.get().setRegisterDevice(false);
                    }
                });
    }

    /**
     * Removes this device by its ANDROID_ID, and the outcome is neither reported nor stored.
     */
    public void unregisterDevice(Context context) {
        apiRest.unregisterDevice("Token " + AccountTookxi.get().getToken(),
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                    }
                });
    }

    /**
     * Resolves a map point to a place in two steps. First comes a reverse-geocode lookup with
     * "latitude,longitude", so a point at 11.5, 104.9 is sent as "11.5,104.9". Then comes a
     * details lookup for the first result's place id, in the device's language. The callback gets
     * an EventSelectAddress built from the details, or null when either request fails or throws.
     */
    public void getAddress(final Context context, LatLng point, final ValueCallback<EventSelectAddress> callback) {
        apiGoogle.getAddress(
                context.getString(R.string.google_server_key),
                point.latitude + "," + point.longitude)
                .enqueue(new Callback<PlacesNearby>() {
                    @Override
                    public void onResponse(Call<PlacesNearby> call, Response<PlacesNearby> response) {
                        try {
                            if (response.body() != null && response.body().getResults().size() > 0) {
                                apiGoogle.detailsPlace(context.getString(R.string.google_server_key),
                                        response.body().getResults().get(0).getPlace_id(),
                                        Locale.getDefault().getLanguage())
                                        .enqueue(new Callback<PlacesDetails>() {
                                            @Override
                                            public void onResponse(Call<PlacesDetails> call, Response<PlacesDetails> response) {
                                                // A missing details body throws inside this try, and
                                                // any such exception is turned into a null result
                                                // for the callback.
                                                try {
                                                    if (callback != null) {
                                                        PlacesDetails.Result result = response.body().getResult();
                                                        callback.onReceiveValue(new EventSelectAddress(result.getPlace_id(),
                                                                result.getName(), result.getFormatted_address(), result.getGeometry().getLocation()));
                                                    }
                                                } catch (Exception ex) {
                                                    if (callback != null)
                                                        callback.onReceiveValue(null);
                                                    ex.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<PlacesDetails> call, Throwable t) {
                                                if (callback != null)
                                                    callback.onReceiveValue(null);
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            if (callback != null)
                                callback.onReceiveValue(null);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<PlacesNearby> call, Throwable t) {
                        if (callback != null)
                            callback.onReceiveValue(null);
                    }
                });
    }

    /**
     * status is the HTTP code, or 500 when a request handled by getCallbackAuth failed without a
     * reply. token and user are empty strings unless success is true.
     */
    public interface CallbackStatus {
        void result(int status, boolean success, String token, String user);
    }

    public interface CallbackProfile {
        void result(PassengerProfile accountPassenger);
    }

    /**
     * code is the HTTP status of the reply, or 500 when otp's request failed without a reply.
     */
    public interface CallbackCode {
        void result(boolean success, int code);
    }

    public interface CallbackSuccess {
        void result(boolean success);
    }
}
