/*
 * Page returned by APIRest.getStaticPage for an alias, with a caption and two content fields,
 * content and content_kh, all read-only once parsed.
 */
package co.fenlero.passenger.models.rest;

public class StaticPage {

    String alias;
    String caption;
    String content;
    String content_kh;

    public String getAlias() {
        return alias;
    }

    public String getCaption() {
        return caption;
    }

    public String getContent() {
        return content;
    }

    public String getContent_kh() {
        return content_kh;
    }

}
