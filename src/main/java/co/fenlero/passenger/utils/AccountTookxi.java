/*
 * Keeps the signed-in passenger's session in the Android AccountManager, under a single account of
 * one fixed type. The auth token is stored as the account password. The profile fields, plus the
 * home and work addresses as JSON, are stored as user data under fixed keys. get() builds the one
 * instance on first use and picks up any existing account, so every other method reads and writes
 * that shared static account. While no account exists, setters do nothing, string getters return
 * an empty string, and address getters return null.
 */
package co.fenlero.passenger.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;

import co.fenlero.passenger.App;
import co.fenlero.passenger.models.Address;
import co.fenlero.passenger.models.account.UserInfo;
import co.fenlero.passenger.models.rest.PassengerProfile;

import com.google.gson.Gson;

public class AccountTookxi {

    private static AccountTookxi accountTookxi = null;
    private static AccountManager accountManager;
    /**
     * Shared by every caller through the static fields. setAccount replaces it, and the removal
     * callbacks clear it to null, which may happen after removeAccount has already returned.
     */
    private static Account account = null;

    private static final String TYPE = "co.fenlero.passenger.account";

    private final String PROVIDER = "provider";
    private final String ID = "id";
    private final String NAME = "name";
    private final String EMAIL = "email";
    private final String AVATAR = "avatar";
    private final String CODE = "code";
    private final String PHONE = "phone";
    private final String HOME = "home";
    private final String WORK = "work";

    public static AccountTookxi get() {
        if (accountTookxi == null) {
            accountTookxi = new AccountTookxi();

            accountManager = AccountManager.get(App.get().getApplicationContext());
            // Only the first account of this type is used, and any further accounts of the type
            // are ignored.
            Account[] accounts = accountManager.getAccountsByType(TYPE);

            if (accounts.length > 0) {
                account = accounts[0];
            }
        }
        return accountTookxi;
    }

    /**
     * Replaces any current account with a new one named after the user, with token as its
     * password. When an account already exists, the add waits for the asynchronous removal, so
     * callback fires only after the old account is gone, and it always reports true. The code
     * starts as an empty string and the phone number is not set here; setProfile fills both later.
     */
    public void setAccount(Activity activity, final String id, final UserInfo userInfo, final String token, String provider, final ValueCallback<Boolean> callback) {
        final Bundle bundle = new Bundle();
        bundle.putString(PROVIDER, provider);
        bundle.putString(ID, id);
        bundle.putString(NAME, userInfo.getName());
        bundle.putString(EMAIL, userInfo.getEmail());
        bundle.putString(AVATAR, userInfo.getAvatar_url());
        bundle.putString(CODE, "");

        if (account != null) {
            removeAccount(activity, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                    account = new Account(userInfo.getName(), TYPE);
                    accountManager.addAccountExplicitly(account, token, bundle);
                    callback.onReceiveValue(true);
                }
            });
        } else {
            account = new Account(userInfo.getName(), TYPE);
            accountManager.addAccountExplicitly(account, token, bundle);
            callback.onReceiveValue(true);
        }
    }

    /**
     * Picks the removeAccount overload for the running platform: API 22 and later take the
     * activity, and older releases use the boolean-future form. Both callbacks clear the cached
     * account before reporting true, so the getters return their defaults by the time callback
     * runs.
     */
    public void removeAccount(Activity activity, final ValueCallback<Boolean> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            accountManager.removeAccount(account, activity, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    account = null;

                    callback.onReceiveValue(true);
                }
            }, null);
        } else {
            accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> accountManagerFuture) {
                    account = null;

                    callback.onReceiveValue(true);
                }
            }, null);
        }
    }

    /**
     * Overwrites the stored password with a new token; RestHelper.changePhone calls this with the
     * token the server returns.
     */
    public void invalidateToken(String token) {
        if (account != null)
            accountManager.setPassword(account, token);
    }

    public String getToken() {
        return account != null ? accountManager.getPassword(account) : "";
    }

    public void setProvider(String provider) {
        if (account != null)
            accountManager.setUserData(account, PROVIDER, provider);
    }

    public String getProvider() {
        return account != null ? accountManager.getUserData(account, PROVIDER) : "";
    }

    public String getId() {
        return account != null ? accountManager.getUserData(account, ID) : "";
    }

    public void setName(String name) {
        if (account != null)
            accountManager.setUserData(account, NAME, name);
    }

    public String getName() {
        return account != null ? accountManager.getUserData(account, NAME) : "";
    }

    public void setEmail(String email) {
        if (account != null)
            accountManager.setUserData(account, EMAIL, email);
    }

    public String getEmail() {
        return account != null ? accountManager.getUserData(account, EMAIL) : "";
    }

    public void setAvatarUrl(String avatarUrl) {
        if (account != null)
            accountManager.setUserData(account, AVATAR, avatarUrl);
    }

    public String getAvatarUrl() {
        return account != null ? accountManager.getUserData(account, AVATAR) : "";
    }

    /**
     * Copies five profile fields into user data and leaves the provider, id and saved addresses
     * untouched.
     */
    public void setProfile(PassengerProfile accountPassenger) {
        if (account != null) {
            accountManager.setUserData(account, NAME, accountPassenger.getName());
            accountManager.setUserData(account, EMAIL, accountPassenger.getEmail());
            accountManager.setUserData(account, AVATAR, accountPassenger.getAvatar_url());
            accountManager.setUserData(account, CODE, accountPassenger.getPhone_country_code());
            accountManager.setUserData(account, PHONE, accountPassenger.getPhone_national_number());
        }
    }

    /**
     * Always returns a new object, and with no account its fields are left unset.
     */
    public PassengerProfile getProfile() {
        PassengerProfile accountPassenger = new PassengerProfile();

        if (account != null) {
            accountPassenger.setName(accountManager.getUserData(account, NAME));
            accountPassenger.setEmail(accountManager.getUserData(account, EMAIL));
            accountPassenger.setAvatar_url(accountManager.getUserData(account, AVATAR));
            accountPassenger.setPhone_country_code(accountManager.getUserData(account, CODE));
            accountPassenger.setPhone_national_number(accountManager.getUserData(account, PHONE));
        }

        return accountPassenger;
    }

    public void setHomeAddress(Address address) {
        if (account != null)
            accountManager.setUserData(account, HOME, new Gson().toJson(address));
    }

    /**
     * Gson returns null for a null JSON string, so an account with no saved home address also
     * yields null, as getWorkAddress does for work.
     */
    public Address getHomeAddress() {
        return account != null ? new Gson().fromJson(accountManager.getUserData(account, HOME), Address.class) : null;
    }

    public void setWorkAddress(Address address) {
        if (account != null)
            accountManager.setUserData(account, WORK, new Gson().toJson(address));
    }

    public Address getWorkAddress() {
        return account != null ? new Gson().fromJson(accountManager.getUserData(account, WORK), Address.class) : null;
    }
}
