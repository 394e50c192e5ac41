/*
 * Wraps an Android Location given to the constructor; getLocation returns that same reference
 * unchanged.
 */
package co.fenlero.passenger.utils.events;

import android.location.Location;

public class EventMoveCamera {
    Location location;

    public EventMoveCamera(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
