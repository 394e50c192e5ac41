/*
 * Groups a pick-up address event, a drop-off address event and a planned route into one object.
 * All three are stored exactly as the constructor receives them, nulls included, and are read back
 * through plain getters with no setters.
 */
package co.fenlero.passenger.utils.events;

import co.fenlero.passenger.models.ws.PlannedRoute;

public class EventSetTripInfo {
    EventSelectAddress pickUp;
    EventSelectAddress dropOff;
    PlannedRoute plannedRoute;

    public EventSetTripInfo(EventSelectAddress pickUp, EventSelectAddress dropOff, PlannedRoute plannedRoute) {
        this.pickUp = pickUp;
        this.dropOff = dropOff;
        this.plannedRoute = plannedRoute;
    }

    public EventSelectAddress getDropOff() {
        return dropOff;
    }

    public EventSelectAddress getPickUp() {
        return pickUp;
    }

    public PlannedRoute getPlannedRoute() {
        return plannedRoute;
    }
}
