/*
 * Names eight trip states as string constants; the class holds no instance state, so its value
 * lies only in these static fields.
 */
package co.fenlero.passenger.models.ws;

public class Status {

    // Trip states
    public static final String DRIVER_LOOKING = "driver_looking";
    public static final String DRIVER_NOT_FOUND = "driver_not_found";

    public static final String DRIVER_FOUND = "driver_found";
    public static final String DRIVER_IN_A_WAY = "driver_in_a_way";
    public static final String DRIVER_ARRIVED = "driver_arrived";
    public static final String TRIP_STARTED = "trip_started";
    public static final String TRIP_FINISHED = "trip_finished";
    public static final String TRIP_CANCELED = "trip_canceled";

}
