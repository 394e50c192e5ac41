/*
 * Start and end locations with cost, discounted cost and discount code, as carried in ItemHistory.
 * Unset costs read 0.0, and serializing needs LocationFull to be Serializable.
 */
package co.fenlero.passenger.models.rest;

import co.fenlero.passenger.models.ws.LocationFull;

import java.io.Serializable;

public class PlannedRoute implements Serializable{

    LocationFull location_from;
    LocationFull location_to;
    double cost;
    double discount_cost;
    String discount_code;

    public LocationFull getLocation_from() {
        return location_from;
    }

    public LocationFull getLocation_to() {
        return location_to;
    }

    public double getCost() {
        return cost;
    }

    public double getDiscount_cost() {
        return discount_cost;
    }

    public String getDiscount_code() {
        return discount_code;
    }

}
