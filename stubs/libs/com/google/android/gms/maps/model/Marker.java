// Stand-in for Google Play services maps' Marker: a marker shown on a GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> shownOn;
    private final Runnable redraw;
    private LatLng position;
    private BitmapDescriptor icon;

    /**
     * Made by GoogleMap.addMarker from the options; shownOn is the map's marker list, and redraw
     * shows the change on the map.
     */
    public Marker(MarkerOptions options, Collection<Marker> shownOn, Runnable redraw) {
        this.shownOn = shownOn;
        this.redraw = redraw;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        redraw.run();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        shownOn.remove(this);
        redraw.run();
    }
}
