package co.fenlero.passenger.models.ws;

import java.io.Serializable;

/**
 * A point as the socket sends it, {"longitude", "latitude"}. Serializable, because LocationFull
 * holds it.
 */
public class Location implements Serializable {

    double latitude;
    double longitude;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
