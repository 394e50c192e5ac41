package co.fenlero.passenger.models.account;

/**
 * Body of the one-time password request: the full international number.
 */
public class Phone {

    String phone;

    public Phone(String phone) {
        this.phone = phone;
    }
}
