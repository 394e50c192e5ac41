/*
 * Same cost, discounted cost and discount code as PlannedRoute, without locations; ItemHistory
 * holds it as real_route.
 */
package co.fenlero.passenger.models.rest;

import java.io.Serializable;

public class RealRoute implements Serializable{

    double cost;
    double discount_cost;
    String discount_code;

    public double getCost() {
        return cost;
    }

    public double getDiscount_cost() {
        return discount_cost;
    }

    public String getDiscount_code() {
        return discount_code;
    }
}
