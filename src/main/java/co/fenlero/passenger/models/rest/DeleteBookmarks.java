/*
 * Body for deleteBookmarks; it keeps the given id list itself, not a copy.
 */
package co.fenlero.passenger.models.rest;

import java.util.List;

public class DeleteBookmarks {

    List<String> ids;

    public DeleteBookmarks(List<String> ids) {
        this.ids = ids;
    }
}
