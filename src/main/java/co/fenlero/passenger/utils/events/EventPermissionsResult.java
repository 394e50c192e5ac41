/*
 * Carries one integer request code set by the constructor and returned by getRequestCode.
 */
package co.fenlero.passenger.utils.events;

public class EventPermissionsResult {
    int requestCode;

    public EventPermissionsResult(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
