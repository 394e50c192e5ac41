/*
 * Pairs a pick-up and a drop-off address event in one object; both are set by the constructor and
 * only exposed through getters.
 */
package co.fenlero.passenger.utils.events;

public class EventBookmarkTrip {
    EventSelectAddress pickUp;
    EventSelectAddress dropOff;

    public EventBookmarkTrip(EventSelectAddress pickUp, EventSelectAddress dropOff) {
        this.pickUp = pickUp;
        this.dropOff = dropOff;
    }

    public EventSelectAddress getDropOff() {
        return dropOff;
    }

    public EventSelectAddress getPickUp() {
        return pickUp;
    }
}
