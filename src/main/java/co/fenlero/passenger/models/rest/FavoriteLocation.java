package co.fenlero.passenger.models.rest;

import co.fenlero.passenger.models.ws.LocationFull;

/**
 * A saved address of type "home", "work" or "other". The id is null when posting; the server
 * assigns it.
 */
public class FavoriteLocation {

    String id;
    String type;
    LocationFull location;

    public FavoriteLocation(String id, String type, LocationFull location) {
        this.id = id;
        this.type = type;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public LocationFull getLocation() {
        return location;
    }
}
