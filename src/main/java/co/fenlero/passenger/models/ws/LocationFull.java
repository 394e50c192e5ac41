/*
 * Describes a place by a Google id, name, address and point, and is Serializable so it can be
 * passed as a whole; the point comes out converted to a Maps LatLng.
 */
package co.fenlero.passenger.models.ws;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class LocationFull implements Serializable{

    String google_id;
    String name;
    String address;
    Location point;

    public LocationFull(String google_id, String name, String address, Location point) {
        this.google_id = google_id;
        this.name = name;
        this.address = address;
        this.point = point;
    }

    public String getGoogle_id() {
        return google_id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Builds a new LatLng on each call from the stored point; a null point makes this throw
     * NullPointerException.
     */
    public LatLng getPoint() {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

}
