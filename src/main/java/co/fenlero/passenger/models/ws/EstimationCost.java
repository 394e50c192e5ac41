/*
 * Carries one cost estimate: regular and discounted prices for the ride and for waiting, the
 * discount part and the duration. Only the two discount values can change after construction,
 * through their setters, and isPromo reads the discount part.
 */
package co.fenlero.passenger.models.ws;

public class EstimationCost {

    double discount_cost;
    double discount_part;
    double cost;
    double duration;
    double cost_wait;
    double discount_cost_wait;

    /**
     * Parameter order differs from field order: cost_wait and discount_cost_wait come before
     * duration, so callers must pass arguments in this order.
     */
    public EstimationCost(double discount_cost, double discount_part, double cost, double cost_wait, double discount_cost_wait, double duration) {
        this.discount_cost = discount_cost;
        this.discount_part = discount_part;
        this.cost = cost;
        this.cost_wait = cost_wait;
        this.discount_cost_wait = discount_cost_wait;
        this.duration = duration;
    }

    public void setDiscount_cost(double discount_cost) {
        this.discount_cost = discount_cost;
    }

    public void setDiscount_part(double discount_part) {
        this.discount_part = discount_part;
    }

    public double getDiscount_cost() {
        return discount_cost;
    }

    public double getDiscount_part() {
        return discount_part;
    }

    public double getCost() {
        return cost;
    }

    public double getDuration() {
        return duration;
    }

    public double getCost_wait() {
        return cost_wait;
    }

    public double getDiscount_cost_wait() {
        return discount_cost_wait;
    }

    /**
     * Any non-zero discount part counts as a promotion, negatives included; only an exact 0.0
     * returns false.
     */
    public boolean isPromo() {
        return discount_part != 0;
    }
}
