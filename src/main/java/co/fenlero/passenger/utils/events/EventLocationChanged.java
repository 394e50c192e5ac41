package co.fenlero.passenger.utils.events;

import android.location.Location;

/**
 * A new device fix, posted while the trip has started.
 */
public class EventLocationChanged {
    Location location;

    public EventLocationChanged(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
