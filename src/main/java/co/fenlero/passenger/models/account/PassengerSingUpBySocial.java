/*
 * Sign-up body that attaches a Social to the phone, one-time code and user info handled by
 * PassengerSingUpByPhone; APIRest.singUpSocial posts it to the same phone_auth path.
 */
package co.fenlero.passenger.models.account;

public class PassengerSingUpBySocial extends PassengerSingUpByPhone {

    Social social;

    public PassengerSingUpBySocial(String phone, String otp_code, UserInfo user_info, Social social) {
        super(phone, otp_code, user_info);
        this.social = social;
    }

    public Social getSocial() {
        return social;
    }

    public void setSocial(Social social) {
        this.social = social;
    }
}
