// Part of the stand-in for Google Play services maps: Web Mercator world coordinates, in pixels of
// a world 256 px wide at zoom 0 (twice as wide at each zoom step).
package com.google.android.gms.maps;

final class Mercator {

    static final double WORLD = 256;
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.0511287798;

    private Mercator() {
    }

    static double x(double longitude) {
        return (longitude + 180) / 360 * WORLD;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD;
    }

    static double longitude(double x) {
        return Math.max(-180, Math.min(180, x / WORLD * 360 - 180));
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / WORLD))));
    }

    /** How many screen pixels one zoom-0 world pixel takes at this zoom. */
    static double scale(float zoom) {
        return Math.pow(2, zoom);
    }
}
