/*
 * Declares the Retrofit calls to the passenger backend: one-time password and phone or social
 * sign-in, profile, support, static pages, device registration, notifications, trip history,
 * rating, feedback, images, favourite addresses and bookmarks. Authenticated calls take the full
 * Authorization header value as a string, with no prefix added here. Paths starting with "/"
 * resolve against the host root and ignore any path in the base URL, while the rest resolve
 * relative to it.
 */
package co.fenlero.passenger.interfaces;

import co.fenlero.passenger.models.account.ChangePhone;
import co.fenlero.passenger.models.account.ImageUpload;
import co.fenlero.passenger.models.account.OneTimePassword;
import co.fenlero.passenger.models.account.PassengerLoginByPhone;
import co.fenlero.passenger.models.account.PassengerLoginBySocial;
import co.fenlero.passenger.models.account.PassengerSingUpByPhone;
import co.fenlero.passenger.models.account.PassengerSingUpBySocial;
import co.fenlero.passenger.models.account.Phone;
import co.fenlero.passenger.models.account.Social;
import co.fenlero.passenger.models.account.Token;
import co.fenlero.passenger.models.rest.BodyHistory;
import co.fenlero.passenger.models.rest.BodyNotification;
import co.fenlero.passenger.models.rest.Bookmark;
import co.fenlero.passenger.models.rest.BookmarkCreate;
import co.fenlero.passenger.models.rest.DeleteBookmarks;
import co.fenlero.passenger.models.rest.FavoriteLocation;
import co.fenlero.passenger.models.rest.PassengerProfile;
import co.fenlero.passenger.models.rest.StaticPage;
import co.fenlero.passenger.models.rest.SupportMessage;
import co.fenlero.passenger.models.rest.TripFeedback;
import co.fenlero.passenger.models.rest.TripFeedbackType;
import co.fenlero.passenger.models.rest.TripRating;
import co.fenlero.passenger.models.rest.UserDevice;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface APIRest {

    @GET("api/passenger/profile/")
    Call<PassengerProfile> getProfile(
            @Header("Authorization") String authorization
    );

    @POST("/api/passenger/support/")
    Call<Void> support(
            @Header("Authorization") String authorization,
            @Body SupportMessage supportMessage
    );

    /**
     * Needs no Authorization header, like the sign-in calls; the page is chosen by the alias in
     * the path.
     */
    @GET("/api/static_page/{alias}/")
    Call<StaticPage> getStaticPage(
            @Path("alias") String alias
    );

    @POST("/api/notification/register_device/")
    Call<Void> registerDevice(
            @Header("Authorization") String authorization,
            @Body UserDevice userDevice
    );

    /**
     * limit and offset are sent as strings and page through the results; getHistory pages the same
     * way.
     */
    @GET("/api/notification/")
    Call<BodyNotification> getNotification(
            @Header("Authorization") String authorization,
            @Query("limit") String limit,
            @Query("offset") String offset
    );

    @GET("/api/trip/feedback_type/")
    Call<List<TripFeedbackType>> getFeedbackType(
            @Header("Authorization") String authorization
    );

    /**
     * Starts the phone flow; the reply holds only a user value, and each phone_auth body below
     * takes an otp_code beside the phone.
     */
    @POST("api/one_time_password/")
    Call<OneTimePassword> otp(
            @Body Phone phone
    );

    /**
     * These four calls post to the same phone_auth path and differ only in body type: phone and
     * code for login, added user info for sign-up, and a nested Social for the two social
     * variants.
     */
    @POST("api/passenger/phone_auth/")
    Call<Token> phoneAuth(
            @Body PassengerLoginByPhone passenger
    );

    @POST("api/passenger/phone_auth/")
    Call<Token> singUpPhone(
            @Body PassengerSingUpByPhone passenger
    );

    @POST("api/passenger/phone_auth/")
    Call<Token> singUpSocial(
            @Body PassengerSingUpBySocial passenger
    );

    @POST("api/passenger/phone_auth/")
    Call<Token> singInSocial(
            @Body PassengerLoginBySocial passenger
    );

    /**
     * Sends only the provider and OAuth token, with no phone or code.
     */
    @POST("api/passenger/social_auth/")
    Call<Token> socialAuth(
            @Body Social social
    );

    @POST("api/trip/rating/")
    Call<TripRating> tripRating(
            @Header("Authorization") String authorization,
            @Body TripRating body
    );

    /**
     * A RequestBody is sent without a converter, so the caller sets its media type and bytes.
     */
    @POST("api/image/")
    Call<ImageUpload> postImage(
            @Header("Authorization") String authorization,
            @Body RequestBody img
    );

    @POST("/api/trip/feedback/")
    Call<Void> postFeedback(
            @Header("Authorization") String authorization,
            @Body TripFeedback feedback
    );

    @PUT("api/passenger/profile/")
    Call<PassengerProfile> putProfile(
            @Header("Authorization") String authorization,
            @Body PassengerProfile body
    );

    /**
     * Replies with a Token, like the sign-in calls.
     */
    @POST("api/passenger/change_phone/")
    Call<Token> changePhone(
            @Header("Authorization") String authorization,
            @Body ChangePhone changePhone
    );

    /**
     * The device goes as a query parameter here, whereas registerDevice posts a UserDevice body.
     */
    @DELETE("api/notification/unregister_device/")
    Call<Void> unregisterDevice(
            @Header("Authorization") String authorization,
            @Query("device_id") String device_id
    );

    @GET("api/trip/")
    Call<BodyHistory> getHistory(
            @Header("Authorization") String authorization,
            @Query("limit") String limit,
            @Query("offset") String offset
    );

    /**
     * Overloaded: this form sends no type filter, and the next one adds it as a query parameter.
     */
    @GET("api/passenger/favorite-addresses/")
    Call<List<FavoriteLocation>> getFavorites(
            @Header("Authorization") String authorization
    );

    @GET("api/passenger/favorite-addresses/")
    Call<List<FavoriteLocation>> getFavorites(
            @Header("Authorization") String authorization,
            @Query("type") String type
    );

    @POST("api/passenger/favorite-addresses/")
    Call<FavoriteLocation> addFavorite(
            @Header("Authorization") String authorization,
            @Body FavoriteLocation body
    );

    /**
     * The favourite's id goes in the path, and the reply is read as a String.
     */
    @DELETE("api/passenger/favorite-addresses/{pk}/")
    Call<String> deleteFavorite(
            @Header("Authorization") String authorization,
            @Path("pk") String pk
    );



    /**
     * Bookmarks are added one at a time but deleted in bulk by deleteBookmarks below.
     */
    @POST("/api/passenger/bookmarks/")
    Call<BookmarkCreate> addBookmarks(
            @Header("Authorization") String authorization,
            @Body BookmarkCreate body
    );

    @GET("/api/passenger/bookmarks/")
    Call<List<Bookmark>> getBookmarks(
            @Header("Authorization") String authorization
    );

    @HTTP(path = "/api/passenger/bookmarks/", method = "DELETE", hasBody = true)
    Call<String> deleteBookmarks(
            @Header("Authorization") String authorization,
            @Body DeleteBookmarks body
    );

}
