package co.fenlero.passenger.models;

import java.util.List;

/**
 * Reply of the place autocomplete service: the predictions for the typed text.
 */
public class Places {

    List<Place> predictions;

    public List<Place> getPredictions() {
        return predictions;
    }

    /**
     * One prediction. It carries no coordinates; a details request by place_id gives them.
     */
    public static class Place {

        String place_id;
        String description;

        public String getPlace_id() {
            return place_id;
        }

        public String getDescription() {
            return description;
        }
    }
}
