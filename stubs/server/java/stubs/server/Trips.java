// Stands in for the passenger backend's trip side: the passenger socket at /ws/api/ (auth, drivers
// on the map, fare estimation, trip creation and driver search, cancel, echo), the drivers, the trip
// history with rating and feedback, and the control actions standing for the driver's app.
package stubs.server;

import static stubs.server.StandInServer.GSON;
import static stubs.server.StandInServer.obj;
import static stubs.server.StandInServer.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

final class Trips {

    static final String LOOKING = "driver_looking";
    static final String NOT_FOUND = "driver_not_found";
    static final String IN_A_WAY = "driver_in_a_way";
    static final String ARRIVED = "driver_arrived";
    static final String STARTED = "trip_started";
    static final String FINISHED = "trip_finished";
    static final String CANCELED = "trip_canceled";

    static class Driver {
        int id;
        String name;
        String license_plate;
        String phone;
        double average_rating;
        String avatar_color;
        double lat;
        double lng;
        transient Trip trip;
    }

    static class Trip {
        int id;
        Backend.Account account;
        String status;
        Driver driver;
        JsonObject start;
        JsonObject end;
        final List<double[]> points = new ArrayList<>();
        String coupon;
        int distance;
        int duration;
        double cost, costWait, discountCost, discountCostWait;
        long created, arrivedAt, startedAt, endedAt;
        double travelled;
        double realCost, realDiscountCost;
        String canceledBy, cancelReason, cancelComment;
        Integer rating;
        String ratingComment;
        final List<Object> feedback = new ArrayList<>();

        boolean active() {
            return Arrays.asList(LOOKING, IN_A_WAY, ARRIVED, STARTED).contains(status);
        }
    }

    private final StandInServer server;
    private final Data data;
    final List<Driver> drivers = new ArrayList<>();
    final List<Trip> trips = new ArrayList<>();
    private final Map<Backend.Account, Set<Socket>> sockets = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stand-in driver search");
        thread.setDaemon(true);
        return thread;
    });

    Trips(StandInServer server) {
        this.server = server;
        this.data = server.data;
        for (JsonElement e : data.drivers) {
            Driver d = GSON.fromJson(e, Driver.class);
            drivers.add(d);
            server.backend.media.put("/media/drivers/" + d.id + ".png", new Backend.Media("image/png", avatar(d.avatar_color)));
        }
    }

    void shutdown() {
        timer.shutdownNow();
    }

    /** A passenger's socket; every frame is handled under the backend's lock. */
    class Socket extends NanoWSD.WebSocket {
        Backend.Account account;

        Socket(IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            synchronized (server.backend) {
                unbind(this);
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            synchronized (server.backend) {
                try {
                    frame(this, frame.getTextPayload());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }

        void push(Object message) {
            try {
                send(GSON.toJson(message));
            } catch (IOException e) {
                // Closed: onClose unbinds it.
            }
        }
    }

    private void frame(Socket socket, String text) {
        JsonObject f = StandInServer.parse(text);
        JsonElement id = f.get("id");
        String type = str(f, "type") == null ? "" : str(f, "type");
        Backend.Account a = server.backend.tokens.get(str(f, "token"));
        if (a == null) {
            socket.push(obj("id", id, "type", type, "code", type.equals("auth") ? 15 : 20, "data", obj("detail", "Invalid token.")));
            return;
        }
        bind(socket, a);
        JsonObject d = f.has("data") && f.get("data").isJsonObject() ? f.getAsJsonObject("data") : new JsonObject();
        switch (type) {
            case "auth": {
                Trip t = active(a);
                socket.push(obj("id", id, "type", type, "data", obj("trip", t == null ? null : json(t))));
                break;
            }
            case "echo":
                socket.push(obj("id", id, "type", type, "data", f.get("data")));
                break;
            case "drivers_map": {
                // The app sends north-east as top_left and south-west as bottom_right.
                double[] p = point(d.getAsJsonObject("top_left"));
                double[] q = point(d.getAsJsonObject("bottom_right"));
                List<Object> free = new ArrayList<>();
                for (Driver driver : drivers)
                    if (driver.trip == null && driver.lat >= Math.min(p[0], q[0]) && driver.lat <= Math.max(p[0], q[0])
                            && driver.lng >= Math.min(p[1], q[1]) && driver.lng <= Math.max(p[1], q[1]))
                        free.add(coords(driver));
                socket.push(obj("id", id, "type", type, "data", free));
                break;
            }
            case "route_estimation": {
                String code = str(d, "coupon_code");
                JsonObject coupon = data.coupon(code);
                if (coupon == null && code != null && !code.trim().isEmpty()) {
                    socket.push(obj("id", id, "type", type, "code", 50, "data", obj("detail", "Invalid coupon.")));
                    break;
                }
                int metres = length(d);
                Map<String, Object> estimate = estimate(metres, coupon);
                estimate.put("distance", metres);
                socket.push(obj("id", id, "type", type, "data", estimate));
                break;
            }
            case "trip_create":
                create(socket, id, a, d);
                break;
            case "passenger_cancel_trip": {
                Trip t = find(a, str(d, "trip"));
                if (t != null && t.active()) {
                    cancel(t, "passenger");
                    t.cancelReason = str(d, "reason");
                    t.cancelComment = str(d, "comment");
                }
                socket.push(obj("id", id, "type", type, "data", t == null ? null : json(t)));
                break;
            }
            default:
                socket.push(obj("id", id, "type", type, "code", 40, "data", obj("detail", "Unknown type.")));
        }
    }

    /** code 60 when a trip is active; else the trip, then the search after the dispatch delay. */
    private void create(Socket socket, JsonElement id, Backend.Account a, JsonObject d) {
        if (active(a) != null) {
            socket.push(obj("id", id, "type", "trip_create", "code", 60, "data", obj("detail", "Trip already exists.")));
            return;
        }
        String code = str(d, "coupon_code");
        JsonObject coupon = data.coupon(code);
        if (coupon == null && code != null && !code.trim().isEmpty()) {
            socket.push(obj("id", id, "type", "trip_create", "code", 50, "data", obj("detail", "Invalid coupon.")));
            return;
        }
        final Trip t = new Trip();
        t.id = server.backend.nextId();
        t.account = a;
        t.status = LOOKING;
        t.start = d.getAsJsonObject("location_start");
        t.end = d.getAsJsonObject("location_end");
        if (d.has("route_points"))
            for (JsonElement p : d.getAsJsonArray("route_points"))
                t.points.add(new double[]{p.getAsJsonObject().get("longitude").getAsDouble(), p.getAsJsonObject().get("latitude").getAsDouble()});
        if (t.points.isEmpty()) {
            t.points.add(new double[]{point(t.start)[1], point(t.start)[0]});
            t.points.add(new double[]{point(t.end)[1], point(t.end)[0]});
        }
        t.coupon = coupon == null ? null : code.trim();
        t.distance = length(d);
        double duration = d.has("route_duration") ? d.get("route_duration").getAsDouble() : 0;
        t.duration = (int) Math.round(duration > 0 ? duration : t.distance / data.speed());
        Map<String, Object> estimate = estimate(t.distance, coupon);
        t.cost = (Double) estimate.get("cost");
        t.costWait = (Double) estimate.get("cost_wait");
        t.discountCost = (Double) estimate.get("discount_cost");
        t.discountCostWait = (Double) estimate.get("discount_cost_wait");
        t.created = System.currentTimeMillis();
        trips.add(t);
        socket.push(obj("id", id, "type", "trip_create", "data", obj("id", t.id, "status", t.status, "planned_route", planned(t))));
        final int attempt = d.has("attempt") ? Math.max(1, d.get("attempt").getAsInt()) : 1;
        timer.schedule(() -> {
            synchronized (server.backend) {
                lookup(t, attempt);
            }
        }, (long) data.dispatch("lookup_delay_ms"), TimeUnit.MILLISECONDS);
    }

    /** The nearest free driver within the search radius (widened by each attempt) takes the trip. */
    private void lookup(Trip t, int attempt) {
        if (!t.status.equals(LOOKING))
            return;
        double[] s = point(t.start);
        Driver best = null;
        double bestDistance = data.dispatch("search_radius_m") * attempt;
        for (Driver d : drivers) {
            double distance = Data.distance(s[0], s[1], d.lat, d.lng);
            if (d.trip == null && distance <= bestDistance) {
                best = d;
                bestDistance = distance;
            }
        }
        if (best == null) {
            t.status = NOT_FOUND;
            push(t.account, "passenger_trip_lookup_fail", json(t));
            return;
        }
        best.trip = t;
        t.driver = best;
        t.status = IN_A_WAY;
        Map<String, Object> found = json(t);
        found.put("driver_coords", coords(best));
        found.put("driver_arrive_time", arriveTime(t));
        push(t.account, "passenger_trip_lookup_success", found);
    }

    private void cancel(Trip t, String by) {
        t.status = CANCELED;
        t.canceledBy = by;
        t.endedAt = System.currentTimeMillis();
        if (t.driver != null)
            t.driver.trip = null;
    }

    /** What the driver's app would cause, sent to the passenger's sockets. */
    StandInServer.Res control(String action, StandInServer.Req r) {
        Trip t = null;
        if (r.q("trip") != null) {
            for (Trip x : trips)
                if (String.valueOf(x.id).equals(r.q("trip")))
                    t = x;
        } else if (r.q("phone") != null) {
            String phone = r.q("phone").trim();
            Backend.Account a = server.backend.byPhone(String.valueOf(server.backend.e164(phone.startsWith("+") ? phone : "+" + phone)));
            t = a == null ? null : active(a);
        } else {
            for (Trip x : trips)
                if (x.active())
                    t = x;
        }
        if (t == null)
            return StandInServer.Res.error(404, "No such trip.");
        Driver d = t.driver;
        switch (action) {
            case "position": {
                if (d == null || !Arrays.asList(IN_A_WAY, ARRIVED, STARTED).contains(t.status))
                    return conflict(t);
                double[] target = point(t.status.equals(STARTED) ? t.end : t.start);
                double[] to;
                if (r.q("lat") != null && r.q("lng") != null) {
                    to = new double[]{Double.parseDouble(r.q("lat")), Double.parseDouble(r.q("lng"))};
                } else {
                    // One step of step_m metres toward the pickup (or the drop-off once started).
                    double left = Data.distance(d.lat, d.lng, target[0], target[1]);
                    double f = left <= data.dispatch("step_m") ? 1 : data.dispatch("step_m") / left;
                    to = new double[]{d.lat + (target[0] - d.lat) * f, d.lng + (target[1] - d.lng) * f};
                }
                if (t.status.equals(STARTED))
                    t.travelled += Data.distance(d.lat, d.lng, to[0], to[1]);
                d.lat = to[0];
                d.lng = to[1];
                push(t.account, "current_driver_position", obj("driver_arrive_time", arriveTime(t), "coords", coords(d)));
                break;
            }
            case "arrived": {
                if (!t.status.equals(IN_A_WAY))
                    return conflict(t);
                double[] s = point(t.start);
                d.lat = s[0];
                d.lng = s[1];
                t.status = ARRIVED;
                t.arrivedAt = System.currentTimeMillis();
                push(t.account, "driver_arrived_for_passenger", json(t));
                break;
            }
            case "started":
                if (!t.status.equals(ARRIVED))
                    return conflict(t);
                t.status = STARTED;
                t.startedAt = System.currentTimeMillis();
                push(t.account, "driver_start_trip_with_passenger", json(t));
                break;
            case "finished": {
                if (!t.status.equals(STARTED))
                    return conflict(t);
                // The planned route, or the metres driven (reported positions, then straight on to
                // the drop-off) when longer; waiting is the time from arrival to start.
                double[] e = point(t.end);
                double metres = Math.max(t.distance, t.travelled + Data.distance(d.lat, d.lng, e[0], e[1]));
                t.realCost = data.fare(metres, (t.startedAt - t.arrivedAt) / 60000.0);
                JsonObject coupon = data.coupon(t.coupon);
                t.realDiscountCost = coupon == null ? 0 : Data.discounted(coupon, t.realCost);
                t.status = FINISHED;
                t.endedAt = System.currentTimeMillis();
                d.lat = e[0];
                d.lng = e[1];
                d.trip = null;
                push(t.account, "driver_finish_trip_with_passenger", obj("trip", t.id, "trip_end_at", Data.time(t.endedAt),
                        "cost", t.realCost, "discount_part", coupon == null ? 0.0 : Data.money(t.realCost - t.realDiscountCost),
                        "discount_cost", t.realDiscountCost));
                break;
            }
            case "canceled":
                if (!t.status.equals(IN_A_WAY) && !t.status.equals(ARRIVED))
                    return conflict(t);
                cancel(t, "driver");
                push(t.account, "trip_canceled_by_driver", json(t));
                break;
            default:
                return StandInServer.Res.error(404, "Unknown action.");
        }
        return StandInServer.Res.json(200, obj("trip", json(t), "driver_coords", d == null ? null : coords(d)));
    }

    /** Moves a driver (id, lat, lng), e.g. out of reach to make a search fail. */
    StandInServer.Res moveDriver(StandInServer.Req r) {
        for (Driver d : drivers)
            if (String.valueOf(d.id).equals(r.q("id"))) {
                d.lat = Double.parseDouble(r.q("lat"));
                d.lng = Double.parseDouble(r.q("lng"));
                return StandInServer.Res.json(200, driversState());
            }
        return StandInServer.Res.error(404, "No such driver.");
    }

    private static StandInServer.Res conflict(Trip t) {
        return StandInServer.Res.error(409, "The trip is " + t.status + ".");
    }

    private void push(Backend.Account a, String type, Object data) {
        if (sockets.containsKey(a))
            for (Socket s : new ArrayList<>(sockets.get(a)))
                s.push(obj("id", System.currentTimeMillis(), "type", type, "data", data));
    }

    private void bind(Socket socket, Backend.Account a) {
        if (socket.account == a)
            return;
        unbind(socket);
        socket.account = a;
        sockets.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(socket);
    }

    private void unbind(Socket socket) {
        if (socket.account != null && sockets.containsKey(socket.account))
            sockets.get(socket.account).remove(socket);
        socket.account = null;
    }

    Trip active(Backend.Account a) {
        Trip active = null;
        for (Trip t : trips)
            if (t.account == a && t.active())
                active = t;
        return active;
    }

    private Trip find(Backend.Account a, String id) {
        for (Trip t : trips)
            if (t.account == a && String.valueOf(t.id).equals(id))
                return t;
        return null;
    }

    /** The route's length the app measured, or the straight line between its ends. */
    private static int length(JsonObject d) {
        int metres = d.has("route_length") ? d.get("route_length").getAsInt() : 0;
        if (metres > 0)
            return metres;
        double[] s = point(d.getAsJsonObject("location_start"));
        double[] e = point(d.getAsJsonObject("location_end"));
        return (int) Math.round(Data.distance(s[0], s[1], e[0], e[1]));
    }

    /** Fare, fare with the usual waiting, duration; with a coupon the prices after it and the saving. */
    private Map<String, Object> estimate(int metres, JsonObject coupon) {
        double cost = data.fare(metres, 0);
        double wait = data.fare(metres, data.tariff("estimated_waiting_minutes"));
        double discountCost = coupon == null ? 0 : Data.discounted(coupon, cost);
        return obj("cost", cost, "cost_wait", wait, "discount_cost", discountCost,
                "discount_cost_wait", coupon == null ? 0.0 : Data.discounted(coupon, wait),
                "discount_part", coupon == null ? 0.0 : Data.money(cost - discountCost),
                "duration", (int) Math.round(metres / data.speed()));
    }

    /** {latitude, longitude} of a location's point, or of a bare point. */
    private static double[] point(JsonObject location) {
        JsonObject p = location.has("point") ? location.getAsJsonObject("point") : location;
        return new double[]{p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble()};
    }

    private static Map<String, Object> coords(Driver d) {
        return obj("latitude", d.lat, "longitude", d.lng);
    }

    /** Seconds for the driver to reach the pickup (the drop-off once the trip has started). */
    private int arriveTime(Trip t) {
        double[] target = point(t.status.equals(STARTED) ? t.end : t.start);
        return (int) Math.round(Data.distance(t.driver.lat, t.driver.lng, target[0], target[1]) / data.speed());
    }

    private Map<String, Object> driver(Driver d) {
        return obj("id", d.id, "name", d.name, "license_plate", d.license_plate,
                "avatar_url", server.base() + "media/drivers/" + d.id + ".png", "phone", d.phone,
                "average_rating", d.average_rating);
    }

    private Map<String, Object> planned(Trip t) {
        return obj("location_start", t.start, "location_end", t.end, "points", t.points, "coupon_code", t.coupon,
                "cost", t.cost, "cost_wait", t.costWait, "discount_cost", t.discountCost,
                "discount_cost_wait", t.discountCostWait, "distance", t.distance, "duration", t.duration);
    }

    /** The trip as the socket sends it (CurrentTrip). */
    private Map<String, Object> json(Trip t) {
        return obj("id", t.id, "status", t.status, "driver", t.driver == null ? null : driver(t.driver), "planned_route", planned(t));
    }

    /** Finished trips and those canceled once a driver had taken them, newest first. */
    List<Object> history(Backend.Account a) {
        List<Object> items = new ArrayList<>();
        for (int i = trips.size() - 1; i >= 0; i--) {
            Trip t = trips.get(i);
            if (t.account != a || !(t.status.equals(FINISHED) || t.status.equals(CANCELED) && t.driver != null))
                continue;
            items.add(obj("id", t.id, "created", Data.time(t.created), "status", t.status, "rating_by_driver", null,
                    "rating_by_passenger", t.rating == null ? 0 : t.rating, "driver", driver(t.driver),
                    "planned_route", obj("location_from", t.start, "location_to", t.end, "cost", t.cost,
                            "discount_cost", t.discountCost, "discount_code", t.coupon),
                    "real_route", !t.status.equals(FINISHED) ? null : obj("cost", t.realCost,
                            "discount_cost", t.realDiscountCost, "discount_code", t.coupon)));
        }
        return items;
    }

    /** A bookmark end: a known place, else a location of one of the passenger's trips. */
    Object location(Backend.Account a, String placeId) {
        Data.Place p = placeId == null ? null : data.place(placeId);
        if (p != null)
            return obj("google_id", p.place_id, "name", p.name, "address", p.address,
                    "point", obj("latitude", p.lat, "longitude", p.lng));
        for (Trip t : trips)
            if (t.account == a)
                for (JsonObject l : Arrays.asList(t.start, t.end))
                    if (placeId != null && placeId.equals(str(l, "google_id")))
                        return l;
        return null;
    }

    StandInServer.Res rating(Backend.Account a, JsonObject b) {
        Trip t = find(a, str(b, "trip"));
        if (t == null)
            return StandInServer.Res.error(404, "No such trip.");
        t.rating = (int) Math.round(b.get("rating").getAsDouble());
        t.ratingComment = str(b, "comment");
        return StandInServer.Res.json(201, obj("rating", b.get("rating").getAsDouble(), "comment", t.ratingComment,
                "creator", str(b, "creator"), "trip", str(b, "trip")));
    }

    StandInServer.Res feedback(Backend.Account a, JsonObject b) {
        Trip t = find(a, str(b, "trip"));
        if (t == null)
            return StandInServer.Res.error(404, "No such trip.");
        boolean known = false;
        for (JsonElement type : data.feedbackTypes)
            known |= type.getAsJsonObject().get("code").getAsString().equals(str(b, "feedback_type"));
        if (!known)
            return StandInServer.Res.json(400, obj("feedback_type", "Unknown feedback type."));
        Map<String, Object> feedback = obj("feedback_type", str(b, "feedback_type"), "comment", str(b, "comment"),
                "creator", str(b, "creator"), "trip", str(b, "trip"));
        t.feedback.add(feedback);
        return StandInServer.Res.json(201, feedback);
    }

    List<Object> state() {
        List<Object> list = new ArrayList<>();
        for (Trip t : trips)
            list.add(obj("id", t.id, "account", t.account.id, "status", t.status, "driver", t.driver == null ? null : t.driver.id,
                    "coupon", t.coupon, "cost", t.cost, "real_cost", t.realCost, "real_discount_cost", t.realDiscountCost,
                    "canceled_by", t.canceledBy, "cancel_reason", t.cancelReason, "cancel_comment", t.cancelComment,
                    "rating", t.rating, "rating_comment", t.ratingComment, "feedback", t.feedback));
        return list;
    }

    List<Object> driversState() {
        List<Object> list = new ArrayList<>();
        for (Driver d : drivers)
            list.add(obj("id", d.id, "name", d.name, "latitude", d.lat, "longitude", d.lng, "trip", d.trip == null ? null : d.trip.id));
        return list;
    }

    /** A driver's picture: one solid square in the driver's colour. */
    private static byte[] avatar(String color) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int x = 0; x < 96; x++)
            for (int y = 0; y < 96; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
