/*
 * Sign-in body that adds a Social provider and token to the phone and one-time code kept by
 * PassengerLoginByPhone; APIRest.singInSocial posts it to phone_auth.
 */
package co.fenlero.passenger.models.account;

public class PassengerLoginBySocial extends PassengerLoginByPhone {

    Social social;

    public PassengerLoginBySocial(String phone, String otp_code, Social social) {
        super(phone, otp_code);
        this.social = social;
    }

    public Social getSocial() {
        return social;
    }

    public void setSocial(Social social) {
        this.social = social;
    }
}
