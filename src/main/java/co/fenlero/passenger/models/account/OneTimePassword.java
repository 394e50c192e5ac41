/*
 * Reply of the one-time-password request, carrying a single user string.
 */
package co.fenlero.passenger.models.account;

public class OneTimePassword {

    String user;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
