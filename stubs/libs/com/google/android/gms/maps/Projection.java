// Stand-in for Google Play services maps' Projection: between world points and the map view's
// pixels, for the camera and view size it was taken at (Web Mercator).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Uses only the camera's target and zoom in a flat Web Mercator and ignores tilt and bearing,
 * which the library's projection takes into account.
 */
public final class Projection {

    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng point) {
        double scale = Mercator.scale(camera.zoom);
        double x = (Mercator.x(point.longitude) - Mercator.x(camera.target.longitude)) * scale + width / 2.0;
        double y = (Mercator.y(point.latitude) - Mercator.y(camera.target.latitude)) * scale + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = Mercator.scale(camera.zoom);
        double x = Mercator.x(camera.target.longitude) + (point.x - width / 2.0) / scale;
        double y = Mercator.y(camera.target.latitude) + (point.y - height / 2.0) / scale;
        return new LatLng(Mercator.latitude(y), Mercator.longitude(x));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
