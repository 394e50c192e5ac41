// Stands in for the Google Maps web services the app calls (place autocomplete, place details,
// reverse geocoding, nearby search), answered from the places in data.json with Google's field
// names and status values.
package stubs.server;

import static stubs.server.StandInServer.obj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GoogleApi {

    private final Data data;

    GoogleApi(Data data) {
        this.data = data;
    }

    StandInServer.Res handle(StandInServer.Req r) {
        String list = r.path.equals("/maps/api/place/autocomplete/json") ? "predictions" : "results";
        if (r.path.equals("/maps/api/place/details/json"))
            list = null;
        String key = r.q("key");
        // Any non-blank key is accepted here, whereas Google's services check the key itself and
        // answer REQUEST_DENIED for one they don't accept.
        if (key == null || key.trim().isEmpty())
            return reply(list, null, "REQUEST_DENIED", "The provided API key is invalid.");
        String language = r.q("language");
        switch (r.path) {
            case "/maps/api/place/autocomplete/json": {
                String input = r.q("input");
                if (input == null || input.trim().isEmpty())
                    return reply(list, null, "INVALID_REQUEST", "input is missing");
                String needle = input.trim().toLowerCase(Locale.ROOT);
                List<Object> predictions = new ArrayList<>();
                for (Data.Place p : data.places)
                    if (contains(p.name, needle) || contains(p.address, needle)
                            || contains(p.name_km, needle) || contains(p.address_km, needle))
                        predictions.add(obj("description", p.name + ", " + p.address, "place_id", p.place_id,
                                "structured_formatting", obj("main_text", p.name, "secondary_text", p.address)));
                return reply(list, predictions, null, null);
            }
            case "/maps/api/place/details/json": {
                String id = r.q("placeid");
                if (id == null)
                    return reply(null, null, "INVALID_REQUEST", "placeid is missing");
                Data.Place p = data.place(id);
                if (p == null)
                    return reply(null, null, "NOT_FOUND", null);
                Map<String, Object> reply = obj("html_attributions", new ArrayList<>(), "result",
                        obj("place_id", p.place_id, "name", p.name(language), "formatted_address", p.address(language),
                                "vicinity", p.address(language), "geometry", geometry(p)), "status", "OK");
                return StandInServer.Res.json(200, reply);
            }
            case "/maps/api/geocode/json": {
                double[] at = latLng(r.q("latlng"));
                if (at == null)
                    return reply(list, null, "INVALID_REQUEST", "latlng is missing or malformed");
                List<Object> results = new ArrayList<>();
                // This reverse geocoding lists every place in data.json, nearest first, however
                // far away, whereas Google returns the addresses found at the point.
                for (Data.Place p : nearest(at, Double.MAX_VALUE))
                    results.add(obj("place_id", p.place_id, "name", p.name(language),
                            "formatted_address", p.address(language), "geometry", geometry(p)));
                return reply(list, results, null, null);
            }
            case "/maps/api/place/nearbysearch/json": {
                double[] at = latLng(r.q("location"));
                if (at == null)
                    return reply(list, null, "INVALID_REQUEST", "location is missing or malformed");
                // A missing radius becomes 50 km and a larger one is kept as given. Google's
                // Nearby Search caps the radius at 50,000 metres and, without rankby=distance,
                // rejects a request that has none. This stub also returns every result at once
                // rather than in pages of twenty.
                double radius = r.q("radius") == null ? 50000 : Double.parseDouble(r.q("radius"));
                List<Object> results = new ArrayList<>();
                for (Data.Place p : nearest(at, radius))
                    results.add(obj("place_id", p.place_id, "name", p.name(language),
                            "vicinity", p.address(language), "geometry", geometry(p)));
                return reply(list, results, null, null);
            }
            default:
                return StandInServer.Res.error(404, "Not found.");
        }
    }

    /** A reply with the list under its key; an empty list is ZERO_RESULTS, an error has none. */
    private static StandInServer.Res reply(String listKey, List<Object> items, String error, String message) {
        Map<String, Object> reply = obj("html_attributions", new ArrayList<>());
        if (listKey != null)
            reply.put(listKey, items == null ? new ArrayList<>() : items);
        reply.put("status", error != null ? error : items.isEmpty() ? "ZERO_RESULTS" : "OK");
        if (message != null)
            reply.put("error_message", message);
        return StandInServer.Res.json(200, reply);
    }

    private static boolean contains(String text, String needle) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static Map<String, Object> geometry(Data.Place p) {
        return obj("location", obj("lat", p.lat, "lng", p.lng));
    }

    private static double[] latLng(String value) {
        if (value == null)
            return null;
        String[] parts = value.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Places within radius metres of the point, nearest first. */
    private List<Data.Place> nearest(final double[] at, double radius) {
        List<Data.Place> found = new ArrayList<>();
        for (Data.Place p : data.places)
            if (Data.distance(at[0], at[1], p.lat, p.lng) <= radius)
                found.add(p);
        Collections.sort(found, new Comparator<Data.Place>() {
            @Override
            public int compare(Data.Place a, Data.Place b) {
                return Double.compare(Data.distance(at[0], at[1], a.lat, a.lng), Data.distance(at[0], at[1], b.lat, b.lng));
            }
        });
        return found;
    }
}
