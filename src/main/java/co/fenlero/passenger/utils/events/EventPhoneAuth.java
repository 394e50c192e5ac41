package co.fenlero.passenger.utils.events;

import co.fenlero.passenger.models.account.UserInfo;

/**
 * The code the user typed, with the user info to sign up with when the phone is new.
 */
public class EventPhoneAuth {
    String code;
    UserInfo userInfo;

    public EventPhoneAuth(String code, UserInfo userInfo) {
        this.code = code;
        this.userInfo = userInfo;
    }

    public String getCode() {
        return code;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
