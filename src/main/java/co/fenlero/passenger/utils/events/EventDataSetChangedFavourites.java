/*
 * Field-less marker class; only its type distinguishes it from other events.
 */
package co.fenlero.passenger.utils.events;

public class EventDataSetChangedFavourites {
}
