/*
 * Page of trip history from APIRest.getHistory, held in results.
 */
package co.fenlero.passenger.models.rest;

import java.util.List;

public class BodyHistory {

    List<ItemHistory> results;

    public List<ItemHistory> getResults() {
        return results;
    }

}
