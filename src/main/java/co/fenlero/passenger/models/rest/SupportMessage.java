/*
 * Body of APIRest.support: a user value and the message text.
 */
package co.fenlero.passenger.models.rest;

public class SupportMessage {

    String user;
    String text;

    public SupportMessage(String user, String text) {
        this.user = user;
        this.text = text;
    }
    
}
