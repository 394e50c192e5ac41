package co.fenlero.passenger.models.account;

/**
 * Body of change_phone: the new number and the one-time code sent to it.
 */
public class ChangePhone {

    String phone;
    String otp_code;

    public ChangePhone(String phone, String otp_code) {
        this.phone = phone;
        this.otp_code = otp_code;
    }
}
