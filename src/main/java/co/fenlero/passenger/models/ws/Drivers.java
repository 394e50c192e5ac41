/*
 * Wraps a list of locations under the key data, handing back the held list itself.
 */
package co.fenlero.passenger.models.ws;

import java.util.List;

public class Drivers {

    List<Location> data;

    public List<Location> getData() {
        return data;
    }
}
