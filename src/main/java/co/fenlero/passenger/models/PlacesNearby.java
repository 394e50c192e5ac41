/*
 * Holds a decoded places reply as nested types: a list of places, each with an id, a name, a
 * vicinity and a geometry whose location is a latitude and longitude pair. Only Location has a
 * constructor, so app code can build a point itself; the other types are only filled from a reply.
 */
package co.fenlero.passenger.models;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the nearby search and of reverse geocoding; both list their places under results.
 */
public class PlacesNearby {

    List<Place> results;

    public List<Place> getResults() {
        return results;
    }

    public static class Place {

        String place_id;
        String name;
        String vicinity;
        Geometry geometry;

        public String getPlace_id() {
            return place_id;
        }

        public String getName() {
            return name;
        }

        public String getVicinity() {
            return vicinity;
        }

        public Geometry getGeometry() {
            return geometry;
        }

        /**
         * Wraps the location only; PlacesDetails reuses this type for its own geometry.
         */
        public static class Geometry {

            Location location;

            public Location getLocation() {
                return location;
            }

            /**
             * Serializable, because Address and EventSelectAddress hold it and are serialized.
             */
            public static class Location implements Serializable {

                double lat;
                double lng;

                public Location(double lat, double lng) {
                    this.lat = lat;
                    this.lng = lng;
                }

                public double getLat() {
                    return lat;
                }

                public double getLng() {
                    return lng;
                }
            }
        }
    }
}
