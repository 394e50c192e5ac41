/*
 * Pairs a phone number string with a boolean status flag; both come from the constructor and are
 * exposed only through getters.
 */
package co.fenlero.passenger.utils.events;

public class EventReceiverCode {
    String phone;
    boolean status;

    public EventReceiverCode(String phone, boolean status) {
        this.phone = phone;
        this.status = status;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isStatus() {
        return status;
    }
}
