/*
 * Body of APIRest.registerDevice; the only constructor fixes platform at 2, and no setter changes
 * it.
 */
package co.fenlero.passenger.models.rest;

public class UserDevice {

    String device_id;
    int platform;
    String token;

    public UserDevice(String device_id, String token) {
        this.device_id = device_id;
        this.platform = 2;
        this.token = token;
    }
}
