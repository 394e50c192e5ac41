/*
 * Body of APIRest.tripRating with a float rating, comment, creator and trip; the same type is read
 * back.
 */
package co.fenlero.passenger.models.rest;

public class TripRating {

    float rating;
    String comment;
    String creator;
    String trip;

    public TripRating(float rating, String comment, String creator, String trip) {
        this.rating = rating;
        this.comment = comment;
        this.creator = creator;
        this.trip = trip;
    }
}
