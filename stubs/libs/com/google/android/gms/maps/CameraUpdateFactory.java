// Stand-in for Google Play services maps' CameraUpdateFactory: camera moves to a position, to a
// point, or to fit a box into the map view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, width, height) -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((current, width, height) ->
                new CameraPosition(target, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((current, width, height) ->
                new CameraPosition(target, zoom, current.tilt, current.bearing));
    }

    /**
     * Centres the box and takes the largest zoom at which it fits in the view less padding on each
     * side. Applying it before the view has a size, or with padding that leaves no room, throws
     * IllegalStateException.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height) -> {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
            }
            int room_x = width - 2 * padding;
            int room_y = height - 2 * padding;
            if (room_x <= 0 || room_y <= 0) {
                throw new IllegalStateException("View size is too small after padding is applied.");
            }
            double west = Mercator.x(bounds.southwest.longitude);
            double east = Mercator.x(bounds.northeast.longitude);
            double north = Mercator.y(bounds.northeast.latitude);
            double south = Mercator.y(bounds.southwest.latitude);
            // A box of no width or height fits at any zoom (room / 0 is infinite); the map keeps
            // the zoom within its limits.
            double zoom = Math.min(Math.log(room_x / (east - west)), Math.log(room_y / (south - north))) / Math.log(2);
            LatLng centre = new LatLng(Mercator.latitude((north + south) / 2), Mercator.longitude((west + east) / 2));
            return new CameraPosition(centre, (float) zoom, 0, 0);
        });
    }
}
