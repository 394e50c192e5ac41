/*
 * Mutable holder for the passenger's name, email, avatar address and split phone number, with a
 * getter and a setter for each field and no other logic.
 */
package co.fenlero.passenger.models.rest;

/**
 * The passenger's profile as the server reads and writes it; the phone comes as country code and
 * national number, without the "+".
 */
public class PassengerProfile {

    String name;
    String email;
    String avatar_url;
    /**
     * The full number is "+", this code, then the national number: code "855" with national number
     * "12345678" gives "+85512345678". ReceiverCode strips that prefix to get a new national
     * number.
     */
    String phone_country_code;
    String phone_national_number;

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

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getPhone_country_code() {
        return phone_country_code;
    }

    public void setPhone_country_code(String phone_country_code) {
        this.phone_country_code = phone_country_code;
    }

    public String getPhone_national_number() {
        return phone_national_number;
    }

    public void setPhone_national_number(String phone_national_number) {
        this.phone_national_number = phone_national_number;
    }
}
