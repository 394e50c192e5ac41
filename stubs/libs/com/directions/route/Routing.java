// Stand-in for the com.directions.route library's Routing. No directions service is asked: the
// route is worked out here, on a background thread, as a way along a street grid between
// consecutive waypoints (first north or south, then east or west) with a point every 50 m or
// less. Its length is summed with android.location.Location.distanceBetween. The listener hears
// onRoutingStart at once and then, on the main looper, onRoutingSuccess (one route, index 0) or
// onRoutingFailure (fewer than two waypoints, or a missing one).
package com.directions.route;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Routing extends AbstractRouting {

    private static final double STEP_METRES = 50;

    private final RoutingListener listener;
    private final List<LatLng> waypoints;

    private Routing(Builder builder) {
        listener = builder.listener;
        waypoints = builder.waypoints;
    }

    @Override
    public void execute() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        listener.onRoutingStart();
        new Thread(() -> {
            if (waypoints.size() < 2 || waypoints.contains(null)) {
                mainHandler.post(() -> listener.onRoutingFailure(new RouteException("A route needs at least two waypoints, none missing.")));
                return;
            }
            ArrayList<LatLng> points = new ArrayList<>();
            points.add(waypoints.get(0));
            for (int i = 1; i < waypoints.size(); i++) {
                LatLng from = waypoints.get(i - 1);
                LatLng to = waypoints.get(i);
                LatLng corner = new LatLng(to.latitude, from.longitude);
                addLeg(points, from, corner);
                addLeg(points, corner, to);
            }
            double metres = 0;
            for (int i = 1; i < points.size(); i++) {
                metres += distance(points.get(i - 1), points.get(i));
            }
            final ArrayList<Route> routes = new ArrayList<>();
            routes.add(new Route(points, (int) Math.round(metres)));
            mainHandler.post(() -> listener.onRoutingSuccess(routes, 0));
        }, "Routing").start();
    }

    /** Adds the points after from up to and including to, evenly spaced, at most 50 m apart. */
    private static void addLeg(List<LatLng> points, LatLng from, LatLng to) {
        double length = distance(from, to);
        if (length == 0) return;
        int steps = (int) Math.ceil(length / STEP_METRES);
        for (int s = 1; s <= steps; s++) {
            double f = (double) s / steps;
            points.add(new LatLng(from.latitude + (to.latitude - from.latitude) * f,
                    from.longitude + (to.longitude - from.longitude) * f));
        }
    }

    private static float distance(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    public static class Builder {
        private RoutingListener listener;
        private List<LatLng> waypoints = new ArrayList<>();

        /** DRIVING is the only mode there is, and the way worked out is a driving one. */
        public Builder travelMode(TravelMode travelMode) {
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder waypoints(LatLng... points) {
            waypoints = Arrays.asList(points);
            return this;
        }

        /** No directions service is asked, so the key is not needed. */
        public Builder key(String key) {
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}
