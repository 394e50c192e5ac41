/*
 * Describes a planned route: start and end places, the path as raw coordinate pairs, a coupon
 * code, regular and discounted costs for the ride and for waiting, plus distance and duration as
 * whole numbers. getPoints turns the raw pairs into Maps LatLng objects in path order.
 */
package co.fenlero.passenger.models.ws;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PlannedRoute {

    LocationFull location_start;
    LocationFull location_end;

    List<Double[]> points;
    String coupon_code;

    double cost;
    double cost_wait;
    double discount_cost;
    double discount_cost_wait;
    int distance;
    int duration;

    public LocationFull getLocation_start() {
        return location_start;
    }

    public LocationFull getLocation_end() {
        return location_end;
    }

    /**
     * Builds a fresh list on each call, so changing it leaves the stored points alone; a null
     * points list throws NullPointerException.
     */
    public List<LatLng> getPoints() {
        List<LatLng> list = new ArrayList<>();
        // points are stored as [longitude, latitude]
        for (Double[] point : points) {
            // Swaps the pair into LatLng order, so [30.5, 50.4] yields latitude 50.4 and longitude
            // 30.5; an array shorter than two throws ArrayIndexOutOfBoundsException.
            list.add(new LatLng(point[1], point[0]));
        }
        return list;
    }

    public double getCost() {
        return cost;
    }

    public String getCoupon_code() {
        return coupon_code;
    }

    public double getDiscount_cost() {
        return discount_cost;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public double getCost_wait() {
        return cost_wait;
    }

    public double getDiscount_cost_wait() {
        return discount_cost_wait;
    }
}
