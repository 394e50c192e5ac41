/*
 * Page of notifications from APIRest.getNotification, held in results.
 */
package co.fenlero.passenger.models.rest;

import java.util.List;

public class BodyNotification {

    List<UserNotification> results;

    public List<UserNotification> getResults() {
        return results;
    }

}
