/*
 * Bundles a file path string with an integer request code; both are set once in the constructor
 * and returned unchanged by the getters.
 */
package co.fenlero.passenger.utils.events;

public class EventSelectImage {
    String path;
    int requestCode;

    public EventSelectImage(String path, int requestCode) {
        this.path = path;
        this.requestCode = requestCode;
    }

    public String getPath() {
        return path;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
