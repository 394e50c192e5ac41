/*
 * Bundles the figures of a finished trip (trip id, end time, cost, discount part and discount
 * cost) into a Serializable object whose values are fixed by the constructor and only read
 * afterwards.
 */
package co.fenlero.passenger.models.ws;

import java.io.Serializable;

public class FinishTrip implements Serializable {

    String  trip;
    /**
     * Kept as the given string; nothing here parses or checks its format.
     */
    String  trip_end_at;
    double  cost;
    double  discount_part;
    double  discount_cost;

    public FinishTrip(String trip, String trip_end_at, double cost, double discount_part, double discount_cost) {
        this.trip = trip;
        this.trip_end_at = trip_end_at;
        this.cost = cost;
        this.discount_part = discount_part;
        this.discount_cost = discount_cost;
    }

    public String getTrip() {
        return trip;
    }

    public String getTrip_end_at() {
        return trip_end_at;
    }

    public double getCost() {
        return cost;
    }

    public double getDiscount_part() {
        return discount_part;
    }

    public double getDiscount_cost() {
        return discount_cost;
    }
}
