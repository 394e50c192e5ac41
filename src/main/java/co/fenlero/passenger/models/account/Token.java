package co.fenlero.passenger.models.account;

/**
 * Reply of the auth calls and of change_phone: the session token and the user's id.
 */
public class Token {

    String token;
    String user;

    public String getToken() {
        return token;
    }

    public String getUser() {
        return user;
    }
}
