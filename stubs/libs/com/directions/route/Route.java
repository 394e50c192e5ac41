// Stand-in for the com.directions.route library's Route: the points from start to end along the
// way and the length of the way in metres.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Route {

    private final ArrayList<LatLng> points;
    private final int distanceValue;

    Route(ArrayList<LatLng> points, int distanceValue) {
        this.points = points;
        this.distanceValue = distanceValue;
    }

    /** An ArrayList, start first. */
    public List<LatLng> getPoints() {
        return points;
    }

    public int getDistanceValue() {
        return distanceValue;
    }
}
