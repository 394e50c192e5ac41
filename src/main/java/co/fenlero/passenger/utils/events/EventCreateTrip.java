/*
 * Holds one integer attempt count, fixed at construction and read through getAttempt.
 */
package co.fenlero.passenger.utils.events;

public class EventCreateTrip {
    int attempt;

    public EventCreateTrip(int attempt) {
        this.attempt = attempt;
    }

    public int getAttempt() {
        return attempt;
    }
}
