/*
 * Wraps a single boolean lock flag set by the constructor and read through isLocked.
 */
package co.fenlero.passenger.utils.events;

public class EventDrawerLocked {
    boolean locked;

    public EventDrawerLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }
}
