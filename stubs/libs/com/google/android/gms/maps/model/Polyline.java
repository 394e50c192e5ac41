// Stand-in for Google Play services maps' Polyline: a line shown on a GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> shownOn;
    private final Runnable redraw;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    /**
     * Made by GoogleMap.addPolyline from the options; shownOn is the map's line list, and redraw
     * shows the change on the map.
     */
    public Polyline(PolylineOptions options, Collection<Polyline> shownOn, Runnable redraw) {
        this.shownOn = shownOn;
        this.redraw = redraw;
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void remove() {
        shownOn.remove(this);
        redraw.run();
    }
}
