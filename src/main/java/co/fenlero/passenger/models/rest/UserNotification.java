package co.fenlero.passenger.models.rest;

/**
 * One notice from the server. created is replaced by its display form after loading; isOpen is
 * kept on the device only and says whether the notice was read.
 */
public class UserNotification {

    int type;
    String title;
    String content;
    String created;
    boolean isOpen;

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }
}
