/*
 * Pairs a driver location with an arrival time value, both fixed at construction, and gives the
 * time back as whole minutes.
 */
package co.fenlero.passenger.models.ws;

public class CurrentDriverPosition {

    double driver_arrive_time;
    Location coords;

    public CurrentDriverPosition(double driver_arrive_time, Location coords) {
        this.driver_arrive_time = driver_arrive_time;
        this.coords = coords;
    }

    /**
     * Divides the stored value by 60, and the int cast truncates toward zero, so 150 gives 2 and
     * 59 gives 0.
     */
    public int getDriver_arrive_time() {
        return (int) (driver_arrive_time / 60);
    }

    public Location getCoords() {
        return coords;
    }
}
