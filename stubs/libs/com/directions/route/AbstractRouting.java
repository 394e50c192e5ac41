// Stand-in for the com.directions.route library's AbstractRouting: the travel modes a route can be
// asked for.
package com.directions.route;

public abstract class AbstractRouting {

    public enum TravelMode {
        DRIVING
    }

    /** Works the route out and reports it to the listener. */
    public abstract void execute();
}
