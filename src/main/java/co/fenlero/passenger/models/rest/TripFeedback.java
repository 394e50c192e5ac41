/*
 * Body of APIRest.postFeedback naming the feedback type, comment, creator and trip as strings,
 * stored exactly as given.
 */
package co.fenlero.passenger.models.rest;

public class TripFeedback {

    String feedback_type;
    String comment;
    String creator;
    String trip;

    public TripFeedback(String feedback_type, String comment, String creator, String trip) {
        this.feedback_type = feedback_type;
        this.comment = comment;
        this.creator = creator;
        this.trip = trip;
    }
}
