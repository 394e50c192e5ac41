package co.fenlero.passenger.models.account;

/**
 * Reply of the image upload: the URL of the stored image.
 */
public class ImageUpload {

    String image;

    public String getImage() {
        return image;
    }
}
