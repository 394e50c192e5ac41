package co.fenlero.passenger.models.account;

/**
 * Phone sign-in posted to phone_auth: the number and the one-time code sent to it.
 */
public class PassengerLoginByPhone {

    String phone;
    String otp_code;

    public PassengerLoginByPhone(String phone, String otp_code) {
        this.phone = phone;
        this.otp_code = otp_code;
    }
}
