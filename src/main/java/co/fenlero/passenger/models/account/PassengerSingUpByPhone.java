package co.fenlero.passenger.models.account;

/**
 * Phone sign-up posted to phone_auth: the sign-in fields plus the new user's info.
 */
public class PassengerSingUpByPhone extends PassengerLoginByPhone {

    UserInfo user_info;

    public PassengerSingUpByPhone(String phone, String otp_code, UserInfo user_info) {
        super(phone, otp_code);
        this.user_info = user_info;
    }
}
