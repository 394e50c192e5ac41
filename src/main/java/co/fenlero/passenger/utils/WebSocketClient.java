/*
 * Keeps one WebSocket connection to the ride server, reconnecting after a failure or a close,
 * authenticating every new socket, and turning incoming JSON frames into EventBus events. Outgoing
 * requests are JSON envelopes with id (current millis), type, token and data, and all of them go
 * through send(), which retries every second until a socket exists. A background thread watches
 * for silence, sends one echo, and then closes the socket so that a new one is opened. close()
 * stops reconnects, send retries and the watcher, and drops the singleton so get() builds a fresh
 * client.
 */
package co.fenlero.passenger.utils;

import android.os.Handler;
import android.preference.PreferenceManager;

import co.fenlero.passenger.App;
import co.fenlero.passenger.models.ws.CreateTrip;
import co.fenlero.passenger.models.ws.CurrentDriverPosition;
import co.fenlero.passenger.models.ws.CurrentTrip;
import co.fenlero.passenger.models.ws.DriverInAWay;
import co.fenlero.passenger.models.ws.Drivers;
import co.fenlero.passenger.models.ws.EstimationCost;
import co.fenlero.passenger.models.ws.FinishTrip;
import co.fenlero.passenger.utils.events.EventDriverArrived;
import co.fenlero.passenger.utils.events.EventDriverNotFound;
import co.fenlero.passenger.utils.events.EventInvalidCoupon;
import co.fenlero.passenger.utils.events.EventLogin;
import co.fenlero.passenger.utils.events.EventSelectAddress;
import co.fenlero.passenger.utils.events.EventStartTrip;
import co.fenlero.passenger.utils.events.EventTransactionBooking;
import co.fenlero.passenger.utils.events.EventTripAlreadyExists;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  WebSocketClient {
    /**
     * The open socket, or null while connecting or after it closed; send() and the watcher thread
     * both check it before use.
     */
    private WebSocket webSocket;
    /**
     * Created lazily by get() and cleared by close(), so after a close the next get() starts a new
     * connection and a new watcher thread.
     */
    private static WebSocketClient instance;
    private AsyncHttpClient client;
    /**
     * One connect attempt. A failed attempt reposts it after DELAY, a closed socket reposts it at
     * once, and close() removes it.
     */
    private Runnable runnableConnectWS;
    /**
     * new Handler() binds to the Looper of the thread that builds the client, so connect attempts
     * run there. Being set to null by close() is the signal that stops every reconnect.
     */
    private Handler handlerWS = new Handler();
    /**
     * Runs the delayed send retries; null after close() so pending retries stop re-posting
     * themselves.
     */
    private Handler handlerSendWS = new Handler();

    /**
     * These strings are both the "type" of outgoing envelopes and the keys used to dispatch
     * incoming frames with code 0.
     */
    public final static String AUTH = "auth";
    public final static String DRIVERS_MAP = "drivers_map";
    public final static String DRIVER_POSITION = "current_driver_position";
    public final static String ROUTE_ESTIMATION = "route_estimation";
    public final static String TRIP_CREATE = "trip_create";
    public final static String TRIP_LOOKUP_SUCCESS = "passenger_trip_lookup_success";
    public final static String TRIP_LOOKUP_FAIL = "passenger_trip_lookup_fail";
    public final static String DRIVER_ARRIVED = "driver_arrived_for_passenger";
    public final static String TRIP_CANCELED_BY_DRIVER = "trip_canceled_by_driver";
    public final static String START_TRIP = "driver_start_trip_with_passenger";
    public final static String FINISH_TRIP = "driver_finish_trip_with_passenger";
    public final static String CANCEL_TRIP = "passenger_cancel_trip";
    /**
     * Milliseconds between connect retries after a failure and between send retries while no
     * socket exists.
     */
    private final int DELAY = 1000;

    /**
     * Set once the watcher has sent its echo; any incoming frame clears it, so only a second
     * silent check closes the socket.
     */
    boolean pingSent = false;
    /**
     * Millis of the last incoming frame; -1 means nothing received on the current socket yet,
     * which keeps the watcher idle.
     */
    private long lastMessageTime = -1;


    public static WebSocketClient get() {
        if (instance == null) {
            instance = new WebSocketClient();
        }
        return instance;
    }

    /**
     * Connecting and the watcher both start here. Because the handlers are field initializers, the
     * constructing thread must have a Looper or Handler creation throws.
     */
    public WebSocketClient() {
        client = AsyncHttpClient.getDefaultInstance();
        webSocketConnect();
        // The thread field is initialized before this body runs. A Thread starts only once, which
        // is why close() also drops the instance instead of letting it be reused.
        pingThreadCrutch.start();
    }

    private void webSocketConnect() {
        runnableConnectWS = new Runnable() {
            @Override
            public void run() {
                // The URL is read from the default shared preferences key "socket_url" on every
                // attempt, so a changed preference applies at the next reconnect.
                client.websocket(PreferenceManager.getDefaultSharedPreferences(App.get()).getString("socket_url", "wss://api.passenger.example:8888/ws/api/"), null, new AsyncHttpClient.WebSocketConnectCallback() {
                    @Override
                    public void onCompleted(Exception ex, WebSocket ws) {
                        // A failed connect is retried after DELAY unless close() has already run.
                        if (ex != null) {
                            if (handlerWS != null)
                                handlerWS.postDelayed(runnableConnectWS, DELAY);
                            ex.printStackTrace();
                            return;
                        }
                        // Closed while connecting: the new socket is not kept.
                        if (handlerWS == null) {
                            ws.close();
                            return;
                        }
                        // The socket is stored before anything else so send() stops queueing; the
                        // auth frame goes first on each new socket, and the server's "auth" reply
                        // is handled in stringCallback.
                        webSocket = ws;
                        webSocket.send(auth());
                        webSocket.setStringCallback(stringCallback);
                        // On close the socket is cleared so send() queues again, and a reconnect
                        // is posted with no delay unless close() nulled handlerWS.
                        webSocket.setClosedCallback(new CompletedCallback() {
                            @Override
                            public void onCompleted(Exception ex) {
                                if (handlerWS != null) {
                                    webSocket = null;
                                    handlerWS.post(runnableConnectWS);
                                }
                            }
                        });
                    }
                });
            }
        };
        // The first attempt runs on the handler's thread, not inside the constructor.
        handlerWS.post(runnableConnectWS);
    }

    public void close() {
        // Resetting the timestamp keeps the watcher from acting if it wakes before the interrupt
        // lands; the interrupt breaks its sleep so the loop ends.
        lastMessageTime = -1;
        pingThreadCrutch.interrupt();
        // Handlers are nulled before the socket is closed so that the closed callback and any
        // pending send retries see null and stop instead of reconnecting. A connect still queued
        // is removed.
        if (handlerWS != null)
            handlerWS.removeCallbacks(runnableConnectWS);
        handlerWS = null;
        handlerSendWS = null;
        if (webSocket != null) {
            // Closing the socket fires the closed callback, which now sees handlerWS as null and
            // does not reconnect.
            webSocket.getSocket().close();
            webSocket = null;
        }
        // The next get() builds a new client with its own handlers and watcher thread.
        instance = null;
    }

    /**
     * Every frame counts as a sign of life, even one that fails to parse. A numeric "code" takes
     * priority over "type": for example {"code":50} posts EventInvalidCoupon without reading type,
     * codes 15 and 20 both post EventLogin, and any code other than 0, 15, 20, 50 or 60 is
     * ignored.
     */
    private WebSocket.StringCallback stringCallback = new WebSocket.StringCallback() {
        @Override
        public void onStringAvailable(String s) {
            lastMessageTime = System.currentTimeMillis();
            pingSent = false;
            try {
                JSONObject json = new JSONObject(s);
                int code = 0;
                if (json.has("code"))
                    code = json.getInt("code");
                switch (code) {
                    case 15:
                    case 20:
                        EventBus.getDefault().post(new EventLogin());
                        break;
                    case 50:
                        EventBus.getDefault().post(new EventInvalidCoupon());
                        break;
                    case 60:
                        EventBus.getDefault().post(new EventTripAlreadyExists());
                        break;
                    case 0:
                        // A code-0 frame without "type" throws here and is logged by the outer
                        // catch. Payload types are parsed by Gson from the "data" string into the
                        // matching model and posted.
                        switch (json.getString("type")) {
                            case DRIVERS_MAP:
                                // Unlike the other cases, the whole frame is parsed as Drivers,
                                // not just its data field.
                                EventBus.getDefault().post(new Gson().fromJson(s, Drivers.class));
                                break;
                            case ROUTE_ESTIMATION:
                                EventBus.getDefault().post(new Gson().fromJson(json.getString("data"), EstimationCost.class));
                                break;
                            case TRIP_CREATE:
                                EventBus.getDefault().post(new Gson().fromJson(json.getString("data"), CreateTrip.class));
                                break;
                            case TRIP_LOOKUP_SUCCESS:
                                EventBus.getDefault().post(new Gson().fromJson(json.getString("data"), DriverInAWay.class));
                                break;
                            case TRIP_LOOKUP_FAIL:
                                EventBus.getDefault().post(new EventDriverNotFound());
                                break;
                            case DRIVER_ARRIVED:
                                EventBus.getDefault().post(new EventDriverArrived());
                                break;
                            case TRIP_CANCELED_BY_DRIVER:
                                EventBus.getDefault().post(new Gson().fromJson(json.getString("data"), CurrentTrip.class));
                                break;
                            case START_TRIP:
                                EventBus.getDefault().post(new EventStartTrip());
                                break;
                            case FINISH_TRIP:
                                EventBus.getDefault().post(new Gson().fromJson(json.getString("data"), FinishTrip.class));
                                break;
                            case AUTH:
                                // org.json returns the text "null" for a JSON null trip. A null
                                // trip with a non-empty App status posts EventTransactionBooking;
                                // any other case, including a null trip with an empty status,
                                // gives the trip string to Gson as CurrentTrip.
                                if (json.getJSONObject("data").getString("trip").equals("null") && !App.get().getStatus().equals(""))
                                    EventBus.getDefault().post(new EventTransactionBooking());
                                else
                                    EventBus.getDefault().post(new Gson().fromJson(json.getJSONObject("data").getString("trip"), CurrentTrip.class));
                                break;
                            case DRIVER_POSITION:
                                EventBus.getDefault().post(new Gson().fromJson(json.getString("data"), CurrentDriverPosition.class));
                                break;
                            default:
                                break;
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * With no socket, the same message is re-posted every DELAY until a socket appears or close()
     * nulls handlerSendWS. The envelope keeps the id it was built with, so a queued message
     * carries its original timestamp.
     */
    public void send(final String message) {
        if (webSocket != null)
            webSocket.send(message);
        else if (handlerSendWS != null) {
            handlerSendWS.postDelayed(new Runnable() {
                @Override
                public void run() {
                    send(message);
                }
            }, DELAY);
        }
    }

    /**
     * Built fresh on every connect so the current token is used; data is the string "null", not a
     * JSON null.
     */
    private String auth() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", System.currentTimeMillis());
            json.put("type", AUTH);
            json.put("token", AccountTookxi.get().getToken());
            json.put("data", "null");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Asks for drivers inside the box given by the two corners; each corner is written as
     * longitude then latitude.
     */
    public void getDrivers(LatLng top_left, LatLng bottom_right) {
        // {"id":1517048520959,"type":"drivers_map","token":"<token>","data":{"top_left":{"longitude":36.87400817871094,"latitude":48.512444292599775},"bottom_right":{"longitude":36.9259929656982,"latitude":48.45574959784609}}}
        JSONObject json = new JSONObject();
        try {
            JSONObject top_l = new JSONObject();
            JSONObject bottom_r = new JSONObject();

            top_l.put("longitude", top_left.longitude);
            top_l.put("latitude", top_left.latitude);
            bottom_r.put("longitude", bottom_right.longitude);
            bottom_r.put("latitude", bottom_right.latitude);

            json.put("id", System.currentTimeMillis());
            json.put("type", DRIVERS_MAP);
            json.put("token", AccountTookxi.get().getToken());
            json.put("data", new JSONObject().put("top_left", top_l).put("bottom_right", bottom_r));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(json.toString());
    }

    /**
     * Both addresses become objects with name, address, google_id and a point. org.json drops a
     * key whose value is null, so a null coupon_code leaves that field out of data.
     */
    public void getRouteEstimation(EventSelectAddress pickUp, EventSelectAddress dropOff, int route_length, String coupon_code) {
        try {
            JSONObject json = new JSONObject();
            try {
                JSONObject location_start = new JSONObject();
                JSONObject location_end = new JSONObject();

                location_start.put("name", pickUp.getName());
                location_start.put("address", pickUp.getAddress());
                location_start.put("google_id", pickUp.getId());
                location_start.put("point", new JSONObject()
                        .put("longitude", pickUp.getLocation().longitude)
                        .put("latitude", pickUp.getLocation().latitude));

                location_end.put("name", dropOff.getName());
                location_end.put("address", dropOff.getAddress());
                location_end.put("google_id", dropOff.getId());
                location_end.put("point", new JSONObject()
                        .put("longitude", dropOff.getLocation().longitude)
                        .put("latitude", dropOff.getLocation().latitude));

                json.put("id", System.currentTimeMillis());
                json.put("type", ROUTE_ESTIMATION);
                json.put("token", AccountTookxi.get().getToken());
                json.put("data", new JSONObject()
                        .put("location_start", location_start)
                        .put("location_end", location_end)
                        .put("route_length", route_length)
                        .put("coupon_code", coupon_code));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            send(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same two address objects as getRouteEstimation, plus the route points, duration
     * and attempt count. Only JSONException is caught, so a null address, location or route throws
     * to the caller.
     */
    public void createTrip(EventSelectAddress pickUp, EventSelectAddress dropOff, List<LatLng> route, int route_length, String coupon, double route_duration, int attempt) {
        JSONObject json = new JSONObject();
        JSONArray route_points = new JSONArray();
        try {
            JSONObject location_start = new JSONObject();
            JSONObject location_end = new JSONObject();

            location_start.put("name", pickUp.getName());
            location_start.put("address", pickUp.getAddress());
            location_start.put("google_id", pickUp.getId());
            location_start.put("point", new JSONObject()
                    .put("longitude", pickUp.getLocation().longitude)
                    .put("latitude", pickUp.getLocation().latitude));

            location_end.put("name", dropOff.getName());
            location_end.put("address", dropOff.getAddress());
            location_end.put("google_id", dropOff.getId());
            location_end.put("point", new JSONObject()
                    .put("longitude", dropOff.getLocation().longitude)
                    .put("latitude", dropOff.getLocation().latitude));

            // Points keep the list's order; an empty route gives an empty route_points array.
            for (LatLng position : route)
                route_points.put(new JSONObject().put("longitude", position.longitude).put("latitude", position.latitude));

            json.put("id", System.currentTimeMillis());
            json.put("type", TRIP_CREATE);
            json.put("token", AccountTookxi.get().getToken());
            json.put("data", new JSONObject()
                    .put("location_start", location_start)
                    .put("location_end", location_end)
                    .put("route_points", route_points)
                    .put("route_length", route_length)
                    .put("route_duration", route_duration)
                    .put("coupon_code", coupon)
                    .put("attempt", attempt));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(json.toString());
    }

    /**
     * Identifies the trip by tripId; a null reason or comment is left out of data, since org.json
     * drops null values.
     */
    public void cancelTrip(String tripId, String reason, String comment) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", System.currentTimeMillis());
            json.put("type", CANCEL_TRIP);
            json.put("token", AccountTookxi.get().getToken());
            json.put("data", new JSONObject().put("trip", tripId).put("reason", reason).put("comment", comment));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(json.toString());
    }

    // Sends one echo after a long silence; if still silent, closes the socket and watches the one
    // that replaces it. close() stops it.
    private Thread pingThreadCrutch = new Thread(new Runnable() {
        @Override
        public void run() {
            // Checked every 15 s against a 90 s limit. If the last frame came at t=0, the echo
            // goes out at the first check after t=90, which is no later than t=105; if nothing
            // arrives, the next check about 15 s later closes the socket.
            final long pingTimeout = 1000 * 90;
            while (true) {
                // Rebuilt each round so the id and token are current.
                final String ping = "{\"id\":" + System.currentTimeMillis() + ",\"type\":\"echo\",\"token\":\"" + AccountTookxi.get().getToken() + "\",\"data\":{\"foo\":\"hui\"}}";
                try {
                    Thread.sleep(1000 * 15);

                    // Idle until the current socket has received a frame, and while the last frame
                    // is within the limit.
                    if (lastMessageTime == -1 || System.currentTimeMillis() <= lastMessageTime + pingTimeout)
                        continue;
                    // A local copy, so the closed callback nulling the field between the check and
                    // the send cannot cause a null dereference.
                    WebSocket socket = webSocket;
                    if (socket == null)
                        continue;
                    if (!pingSent) {
                        socket.send(ping);
                        pingSent = true;
                    } else {
                        // Closing fires the closed callback, which posts a reconnect.
                        socket.close();
                        // The reconnected socket is watched from its first frame on.
                        pingSent = false;
                        lastMessageTime = -1;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    });
}
