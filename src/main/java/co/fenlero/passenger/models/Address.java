/*
 * Holds one place shown to the passenger, built in a single constructor call with its id, place
 * id, coordinates, distance, short and full names and a favourite flag. It implements
 * Serializable, so Java serialization succeeds only if the location's type is serializable too.
 */
package co.fenlero.passenger.models;

import java.io.Serializable;

public class Address implements Serializable{

    String id;
    String place_id;
    PlacesNearby.Place.Geometry.Location location;
    String distance;
    String name;
    String fullName;
    boolean isFavourites;

    public Address(String id, String place_id, PlacesNearby.Place.Geometry.Location location, String distance, String name, String fullName, boolean isFavourites) {
        this.id = id;
        this.place_id = place_id;
        this.location = location;
        this.distance = distance;
        this.name = name;
        this.fullName = fullName;
        this.isFavourites = isFavourites;
    }

    public String getId() {
        return id;
    }

    /**
     * Only id and the favourite flag can change after construction; the other fields stay as
     * passed in.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getPlace_id() { return place_id; }

    public PlacesNearby.Place.Geometry.Location getLocation() {
        return location;
    }

    public String getDistance() {
        return distance;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isFavourites() {
        return isFavourites;
    }

    public void setFavourites(boolean favourites) {
        isFavourites = favourites;
    }
}
