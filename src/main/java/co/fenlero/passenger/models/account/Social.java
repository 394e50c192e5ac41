/*
 * Pairs a provider name with its OAuth token. APIRest.socialAuth sends it alone as the body, and
 * the social sign-in and sign-up bodies nest it under a social field.
 */
package co.fenlero.passenger.models.account;

public class Social {

    String provider;
    String oauth_token;

    public Social(String provider, String oauth_token) {
        this.provider = provider;
        this.oauth_token = oauth_token;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getOauth_token() {
        return oauth_token;
    }

    public void setOauth_token(String oauth_token) {
        this.oauth_token = oauth_token;
    }
}
