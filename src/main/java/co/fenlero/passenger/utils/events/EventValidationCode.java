/*
 * Holds one private integer code, set by the constructor and read through getCode.
 */
package co.fenlero.passenger.utils.events;

public class EventValidationCode {
     private int code;

    public EventValidationCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
