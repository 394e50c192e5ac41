// Stand-in for the com.directions.route library's RouteException: why no route was found.
package com.directions.route;

public class RouteException extends Exception {

    public RouteException(String message) {
        super(message);
    }
}
