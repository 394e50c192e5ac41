package co.fenlero.passenger.models;

/**
 * Reply of the place details service. The geometry has the same shape as a nearby place's, so its
 * location is the same Location type.
 */
public class PlacesDetails {

    Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        String place_id;
        String name;
        String formatted_address;
        PlacesNearby.Place.Geometry geometry;

        public String getPlace_id() {
            return place_id;
        }

        public String getName() {
            return name;
        }

        public String getFormatted_address() {
            return formatted_address;
        }

        public PlacesNearby.Place.Geometry getGeometry() {
            return geometry;
        }
    }
}
