/*
 * Declares Retrofit calls to the Places autocomplete and details, Geocoding, Directions and Nearby
 * Search web services. Each returns a Call that the caller must execute or enqueue. Every method
 * takes the API key as its first query parameter, and coordinates travel as preformatted strings.
 */
package co.fenlero.passenger.interfaces;

import co.fenlero.passenger.models.Places;
import co.fenlero.passenger.models.PlacesDetails;
import co.fenlero.passenger.models.PlacesNearby;
import co.fenlero.passenger.models.rest.GoogleRoute;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface APIGoogle {

    @GET("maps/api/place/autocomplete/json")
    Call<Places> autocompletePlace(
            @Query("key") String key,
            @Query("input") String input
    );

    @GET("maps/api/place/details/json")
    Call<PlacesDetails> detailsPlace(
            @Query("key") String key,
            @Query("placeid") String placeid,
            @Query("language") String language
    );

    /**
     * Geocoding replies are parsed into the same PlacesNearby model as nearbySearch.
     */
    @GET("maps/api/geocode/json")
    Call<PlacesNearby> getAddress(
            @Query("key") String key,
            @Query("latlng") String latlng
    );

    /**
     * The reply's duration_in_traffic, read through GoogleRoute.getRoutes().getLegs(), is tied to
     * the departure_time sent here.
     */
    @GET("maps/api/directions/json")
    Call<GoogleRoute> getRoute(
            @Query("key") String key,
            @Query("origin") String origin,
            @Query("destination") String destination,
            @Query("departure_time") String time,
            @Query("traffic_model") String traffic_model
    );

    @GET("maps/api/place/nearbysearch/json")
    Call<PlacesNearby> nearbySearch(
            @Query("key") String key,
            @Query("location") String location,
            @Query("radius") String radius,
            @Query("language") String language
    );

}
