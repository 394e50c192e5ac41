package co.fenlero.passenger.models.ws;

import java.io.Serializable;

/**
 * The driver of a trip, from the socket and from the trip history. Serializable, because it is
 * passed in fragment arguments and held by ItemHistory.
 */
public class Driver implements Serializable {

    String name;
    String license_plate;
    String avatar_url;
    String phone;
    float average_rating;

    public String getName() {
        return name;
    }

    public String getLicense_plate() {
        return license_plate;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getPhone() {
        return phone;
    }

    public float getAverage_rating() {
        return average_rating;
    }
}
