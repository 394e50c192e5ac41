/*
 * Holds a trip's id, status, driver and planned route as read-only values; nothing here assigns
 * them.
 */
package co.fenlero.passenger.models.ws;

public class CurrentTrip {

    String id;
    String status;
    Driver driver;
    PlannedRoute planned_route;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public Driver getDriver() {
        return driver;
    }

    public PlannedRoute getPlanned_route() {
        return planned_route;
    }
}
