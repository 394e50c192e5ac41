// Stand-in server data (part of the stand-in for the passenger backend and Google web services):
// reads data.json (places, drivers, tariff, coupons, pages, notifications, feedback types) and
// holds the arithmetic on it: distances, fares, discounts, the app's date format.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Data {

    static class Place {
        String place_id;
        String name;
        String name_km;
        String address;
        String address_km;
        double lat;
        double lng;

        String name(String language) {
            return "km".equals(language) && name_km != null ? name_km : name;
        }

        String address(String language) {
            return "km".equals(language) && address_km != null ? address_km : address;
        }
    }

    final List<Place> places;
    final JsonArray drivers;
    final JsonObject tariff;
    final JsonObject dispatch;
    final Map<String, JsonObject> coupons = new LinkedHashMap<>();
    final Map<String, JsonObject> pages = new LinkedHashMap<>();
    final JsonArray notifications;
    final JsonArray feedbackTypes;

    private Data(JsonObject root) {
        places = new ArrayList<>(Arrays.asList(StandInServer.GSON.fromJson(root.get("places"), Place[].class)));
        drivers = root.getAsJsonArray("drivers");
        tariff = root.getAsJsonObject("tariff");
        dispatch = root.getAsJsonObject("dispatch");
        for (JsonElement c : root.getAsJsonArray("coupons"))
            coupons.put(c.getAsJsonObject().get("code").getAsString().toUpperCase(Locale.US), c.getAsJsonObject());
        for (JsonElement p : root.getAsJsonArray("static_pages"))
            pages.put(p.getAsJsonObject().get("alias").getAsString(), p.getAsJsonObject());
        notifications = root.getAsJsonArray("notifications");
        feedbackTypes = root.getAsJsonArray("feedback_types");
    }

    static Data load() {
        try (InputStream in = Data.class.getResourceAsStream("/stubs/server/data.json");
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Data(StandInServer.GSON.fromJson(reader, JsonObject.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Place place(String id) {
        for (Place p : places)
            if (p.place_id.equals(id))
                return p;
        return null;
    }

    double tariff(String key) {
        return tariff.get(key).getAsDouble();
    }

    double dispatch(String key) {
        return dispatch.get(key).getAsDouble();
    }

    /** Metres per second at the tariff's average speed. */
    double speed() {
        return tariff("average_speed_kmh") / 3.6;
    }

    /** The fare for a ride of that length after that many minutes of waiting at the pickup. */
    double fare(double metres, double waitingMinutes) {
        double fare = tariff("base") + tariff("per_km") * metres / 1000
                + tariff("per_minute_waiting") * Math.max(0, waitingMinutes - tariff("free_waiting_minutes"));
        return money(Math.max(tariff("min_cost"), fare));
    }

    /** The coupon for a code, ignoring case and spaces around it; null for an unknown code. */
    JsonObject coupon(String code) {
        return code == null ? null : coupons.get(code.trim().toUpperCase(Locale.US));
    }

    /** The price after the coupon: a percentage off, or a fixed amount off (never below 0). */
    static double discounted(JsonObject coupon, double cost) {
        if (coupon.has("percent"))
            return money(cost * (100 - coupon.get("percent").getAsDouble()) / 100);
        return money(Math.max(0, cost - coupon.get("amount").getAsDouble()));
    }

    static double money(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The form History, Notifications and EndTrip parse: "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ" in UTC,
     * the fraction in microseconds (this clock's milliseconds and three zeros).
     */
    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
