package co.fenlero.passenger.models.rest;

/**
 * A kind of trip report: its code, sent back with the feedback, and its name in English and Khmer.
 */
public class TripFeedbackType {

    String code;
    String name;
    String name_khmer;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getName_khmer() {
        return name_khmer;
    }
}
