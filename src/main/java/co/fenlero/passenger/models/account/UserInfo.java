package co.fenlero.passenger.models.account;

import java.io.Serializable;

/**
 * Name, email and avatar of a user. Serializable, so it can travel in fragment arguments.
 */
public class UserInfo implements Serializable {

    String name;
    String email;
    String avatar_url;

    public UserInfo(String name, String email, String avatar_url) {
        this.name = name;
        this.email = email;
        this.avatar_url = avatar_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar_url() {
        return avatar_url;
    }
}
