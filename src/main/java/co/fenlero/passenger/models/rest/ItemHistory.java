/*
 * One past trip from the history list, with the driver, planned and real routes, status and
 * ratings as received. Time, date and the bookmark, promo and cancelled flags are the only fields
 * with setters. It is Serializable, so Driver, PlannedRoute and RealRoute must be serializable
 * too; the last two are.
 */
package co.fenlero.passenger.models.rest;

import co.fenlero.passenger.models.ws.Driver;

import java.io.Serializable;

public class ItemHistory implements Serializable{

    String id;
    String created;
    String rating_by_driver;
    /**
     * An int, so an absent passenger rating reads as 0, while the driver's rating is a String and
     * reads null.
     */
    int rating_by_passenger;
    String status;
    Driver driver;
    PlannedRoute planned_route;
    RealRoute real_route;
    String time;
    String date;
    boolean isBookmark;
    boolean isPromo;
    boolean isCancelled;

    public String getId() {
        return id;
    }

    public String getCreated() {
        return created;
    }

    public String getRating_by_driver() {
        return rating_by_driver;
    }

    public int getRating_by_passenger() {
        return rating_by_passenger;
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

    public RealRoute getReal_route() {
        return real_route;
    }


    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isBookmark() {
        return isBookmark;
    }

    public void setBookmark(boolean bookmark) {
        isBookmark = bookmark;
    }

    public boolean isPromo() {
        return isPromo;
    }

    public void setPromo(boolean promo) {
        isPromo = promo;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }
}
