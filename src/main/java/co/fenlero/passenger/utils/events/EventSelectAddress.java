package co.fenlero.passenger.utils.events;

import co.fenlero.passenger.models.PlacesNearby;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A chosen place: its place id, name, address and point. Serializable, so Booking can pass it in
 * the address picker's arguments.
 */
public class EventSelectAddress implements Serializable {

    String id;
    String name;
    String address;
    PlacesNearby.Place.Geometry.Location location;

    public EventSelectAddress(String id, String name, String address, PlacesNearby.Place.Geometry.Location location) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Builds a new LatLng on each call.
     */
    public LatLng getLocation() {
        return new LatLng(location.getLat(), location.getLng());
    }

    /**
     * The same point as an android.location.Location, for code that works with device fixes.
     */
    public android.location.Location getLocation2() {
        android.location.Location point = new android.location.Location("place");
        point.setLatitude(location.getLat());
        point.setLongitude(location.getLng());
        return point;
    }
}
