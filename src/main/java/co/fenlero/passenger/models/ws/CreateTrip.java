/*
 * Holds a created trip's id, status and planned route, read back through getters; no constructor
 * or setter here fills them.
 */
package co.fenlero.passenger.models.ws;

public class CreateTrip {

    String id;
    String status;
    PlannedRoute planned_route;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public PlannedRoute getPlanned_route() {
        return planned_route;
    }
}
