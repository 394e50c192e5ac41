/*
 * Holds a trip together with its driver's current coordinates and arrival time, exposing each
 * through a getter with no setters.
 */
package co.fenlero.passenger.models.ws;

public class DriverInAWay {

    String id;
    String status;
    Driver driver;
    PlannedRoute planned_route;
    Location driver_coords;
    double driver_arrive_time;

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

    public Location getDriver_coords() {
        return driver_coords;
    }

    /**
     * @return time to drive in minutes
     */
    public int getDriver_arrive_time() {
        // The int cast drops the remainder, so 359 becomes 5 and anything under 60 becomes 0.
        return (int) (driver_arrive_time / 60);
    }

}
