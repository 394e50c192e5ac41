/*
 * Body and reply of addBookmarks, with both locations as strings rather than LocationFull. The
 * constructor leaves id null, so only a parsed reply has one.
 */
package co.fenlero.passenger.models.rest;

public class BookmarkCreate {

    String id;
    String location_from;
    String location_to;

    public BookmarkCreate(String location_from, String location_to) {
        this.location_from = location_from;
        this.location_to = location_to;
    }

    public String getId() {
        return id;
    }

    public String getLocation_from() {
        return location_from;
    }

    public String getLocation_to() {
        return location_to;
    }

}
