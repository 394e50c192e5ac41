/*
 * Saved pair of from and to locations from getBookmarks, plus an isChecked flag that, unlike the
 * other fields, has a setter.
 */
package co.fenlero.passenger.models.rest;

import co.fenlero.passenger.models.ws.LocationFull;

public class Bookmark {

    String id;
    LocationFull location_from;
    LocationFull location_to;
    boolean isChecked;

    public String getId() {
        return id;
    }

    public LocationFull getLocation_from() {
        return location_from;
    }

    public LocationFull getLocation_to() {
        return location_to;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Swaps from and to in place, so a second call restores the original order; the id is left
     * unchanged.
     */
    public void inverse(){
        LocationFull buff = location_from;
        location_from = location_to;
        location_to = buff;
    }
}
