/*
 * Reply of APIGoogle.getRoute, reduced to the first route's encoded overview polyline and its
 * first leg's traffic duration.
 */
package co.fenlero.passenger.models.rest;

import java.util.List;

public class GoogleRoute {

    List<Routes> routes;

    /**
     * Takes only the first route; an empty list throws IndexOutOfBoundsException, and a missing
     * one throws NullPointerException.
     */
    public Routes getRoutes() {
        return routes.get(0);
    }

    public class Routes {

        List<Legs> legs;
        Overview_polyline overview_polyline;

        /**
         * Despite its name, returns the first leg's duration_in_traffic value as text, and fails
         * the same way when legs or that duration is absent.
         */
        public String getLegs() {
            return legs.get(0).getDuration_in_traffic().getValue();
        }

        public Overview_polyline getPolyline() {
            return overview_polyline;
        }

        public class Legs {

            Values duration_in_traffic;

            public Values getDuration_in_traffic() {
                return duration_in_traffic;
            }

            public class Values {

                String value;

                public String getValue() {
                    return value;
                }
            }

        }

        public class Overview_polyline {

            String points;

            public String getpoints() {
                return points;
            }
        }

    }

}
