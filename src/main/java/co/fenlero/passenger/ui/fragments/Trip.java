/*
 * A trip-tracking screen that follows the assigned driver on a map, first on the way to the pickup
 * and then during the ride, and hands off to EndTrip when the trip finishes. Its arguments supply
 * pickup and destination points, the precomputed trip route, the driver and an optional starting
 * status. Once the map is ready, the map callback places the pickup marker, applies that status
 * and fits the camera. After that, EventBus events drive it: driver positions move a live marker
 * and draw an approach route, arrival and trip-start events switch state through changeState, and
 * FinishTrip swaps in the end-of-trip screens. The current status string is also kept in App,
 * where the location handler reads it.
 */
package co.fenlero.passenger.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.models.ws.CurrentDriverPosition;
import co.fenlero.passenger.models.ws.Driver;
import co.fenlero.passenger.models.ws.FinishTrip;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.utils.Utils;
import co.fenlero.passenger.utils.events.EventDriverArrived;
import co.fenlero.passenger.utils.events.EventLocationChanged;
import co.fenlero.passenger.utils.events.EventStartTrip;

import com.daimajia.androidanimations.library.Techniques;
import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subscribes to EventBus only between onStart and onStop, so position and state events sent while
 * it is stopped are not received.
 */
public class Trip extends Fragment implements View.OnClickListener, OnMapReadyCallback,
        RoutingListener {

    /**
     * Keys for the arguments bundle that callers fill in and DriverDetails reuses.
     */
    public static final String START = "start";
    public static final String END = "end";
    /**
     * The precomputed pickup-to-destination route points, drawn once the trip starts.
     */
    public static final String ROUT = "rout";
    public static final String TRIP_ID = "trip_id";
    public static final String DRIVER = "driver";
    /**
     * Optional status to restore on open. Only "driver_arrived" and "trip_started" change
     * anything, and an empty or missing value is skipped.
     */
    public static final String STATUS = "status";

    private View view;
    private GoogleMap mMap;
    private Marker markerStart, markerEnd;
    private Bundle arguments;
    private LatLng start, end;
    private String tripId;
    /**
     * Plain marker icon used for the driver once the trip has started, replacing the time bubble.
     */
    private BitmapDescriptor iconDriver;
    /**
     * Off-screen marker layout whose time text is updated and then rendered to a bitmap on every
     * driver position, giving a marker icon that shows the arrival time.
     */
    private View viewDriver;
    private Driver driver;
    private Marker markerDriver;
    private TextView time;
    /**
     * routePoints is the stored trip route. polylines holds the lines last drawn, so clearRout can
     * remove them.
     */
    private List<LatLng> routePoints;
    private List<Polyline> polylines;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each time the view is created the shared status is reset to "driver_in_a_way". Any saved
        // state comes only from the STATUS argument, which is applied later in onMapReady.
        App.get().setStatus("driver_in_a_way");
        view = inflater.inflate(R.layout.fragment_trip, null);
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        viewDriver = getActivity().getLayoutInflater().inflate(R.layout.marker_driver, null);
        time = (TextView) viewDriver.findViewById(R.id.time);
        ((MainActivity) getActivity()).title.setText(getString(R.string.driver_on_the_way));
        ((MainActivity) getActivity()).title.setTypeface(null, Typeface.NORMAL);
        iconDriver = BitmapDescriptorFactory.fromResource(R.drawable.ic_tuk_marker);
        // Without arguments, start, end, driver and arguments stay null.
        if (getArguments() != null) {
            arguments = getArguments();
            start = arguments.getParcelable(START);
            end = arguments.getParcelable(END);
            routePoints = arguments.getParcelableArrayList(ROUT);
            tripId = arguments.getString(TRIP_ID);
            driver = (Driver) arguments.getSerializable(DRIVER);
            ((TextView) view.findViewById(R.id.name)).setText(driver.getName());
            ((TextView) view.findViewById(R.id.plate_number)).setText(driver.getLicense_plate());
            // The avatar is loaded only when there is a non-empty URL. A failed load shows the
            // default profile picture.
            if (driver.getAvatar_url() != null && !driver.getAvatar_url().equals(""))
                Picasso.with(getContext()).load(driver.getAvatar_url()).error(R.drawable.ic_default_picture_profile)
                        .into((ImageView) view.findViewById(R.id.avatar));
        }
        registerListener();
        return view;
    }

    private void registerListener() {
        view.findViewById(R.id.driver_info).setOnClickListener(this);
        view.findViewById(R.id.btn_call).setOnClickListener(this);
        view.findViewById(R.id.btn_message).setOnClickListener(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // The location layer is turned on only if at least one location permission is granted.
        // Otherwise permission is requested with LOCATION_REQUEST_CODE and the layer stays off.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.LOCATION_REQUEST_CODE);
        } else {
            mMap.setMyLocationEnabled(true);
        }

        // The pickup marker is added before any status is applied, so it stays on the map in every
        // state.
        MarkerOptions options = new MarkerOptions();
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up_point_without_padding));
        options.position(start);
        markerStart = mMap.addMarker(options);

        // Applying the saved status here, after mMap exists, lets a reopened screen go straight to
        // its arrived or in-transit look.
        if (!arguments.getString(STATUS, "").equals(""))
            changeState(arguments.getString(STATUS));

        // Fits both points in view. If a driver position comes in later, the camera is refit to
        // the pickup and the driver.
        if (start != null && end != null)
            moveCamera(start, end);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // DriverDetails is added over this screen with the same arguments bundle and put on
            // the back stack, so Back returns here with the map intact.
            case R.id.driver_info:
                DriverDetails driverDetails = new DriverDetails();
                driverDetails.setArguments(arguments);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right)
                        .add(R.id.fragment_container, driverDetails).addToBackStack(null).commit();
                break;
            case R.id.btn_call:
                // ACTION_DIAL only opens the dialer with the number filled in. It does not place
                // the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + driver.getPhone())));
                break;
            case R.id.btn_message:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + driver.getPhone())));
                break;
        }
    }

    /**
     * A finished trip closes any driver dialog, opens EndTrip and resets the main area to Booking.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishTrip event) {
        if (getActivity() != null) {
            if (((MainActivity) getActivity()).mDriverDialog != null) {
                ((MainActivity) getActivity()).mDriverDialog.dismiss();
                ((MainActivity) getActivity()).mDriverDialog.cancel();
            }
            EndTrip endTrip = new EndTrip();

            Bundle bundle = new Bundle();
            // pickup, dropoff and promo_code are copied over only if the caller put them into this
            // fragment's arguments. The FinishTrip event itself goes in as "info".
            bundle.putSerializable(DRIVER, arguments.getSerializable(DRIVER));
            bundle.putString("pickup", arguments.getString("pickup"));
            bundle.putString("dropoff", arguments.getString("dropoff"));
            bundle.putString("promo_code", arguments.getString("promo_code"));
            bundle.putSerializable("info", event);
            endTrip.setArguments(bundle);

            // EndTrip replaces this screen on the back stack. The next transaction puts a new
            // Booking in the main container without adding to the back stack.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right)
                    .replace(R.id.fragment_container, endTrip).addToBackStack(null).commit();
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_container, new Booking()).commit();
        }
    }

    /**
     * A driver position does nothing until the map is ready. The arrival time is written into the
     * marker layout first, so the bitmap rendered below shows the new time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CurrentDriverPosition event) {
        if (getActivity() != null)
            if (mMap != null) {
                time.setText(getString(R.string.time, event.getDriver_arrive_time()));
                // The first position fits the camera to the pickup and the driver, creates the
                // driver marker and asks for a driving route between them. Later positions only
                // move the marker and refresh its icon.
                if (markerDriver == null) {
                    moveCamera(start,
                            new LatLng(event.getCoords().getLatitude(), event.getCoords().getLongitude()));
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(event.getCoords().getLatitude(), event.getCoords().getLongitude()));
                    options.icon(BitmapDescriptorFactory.fromBitmap(Utils.loadBitmapFromView(getActivity(), viewDriver)));
                    markerDriver = mMap.addMarker(options);

                    // The route request is async. onRoutingSuccess draws the first returned route,
                    // and a failure draws nothing.
                    Routing routing = new Routing.Builder().travelMode(AbstractRouting.TravelMode.DRIVING).withListener(this)
                            .waypoints(start, new LatLng(event.getCoords().getLatitude(), event.getCoords().getLongitude()))
                            .key(getString(R.string.google_server_key)).build();
                    routing.execute();
                } else {
                    markerDriver.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.loadBitmapFromView(getActivity(), viewDriver)));
                    markerDriver.setPosition(new LatLng(event.getCoords().getLatitude(), event.getCoords().getLongitude()));
                }
            }
    }

    /**
     * After the trip starts, the driver marker follows the location carried by this event, using
     * the plain icon when it has to create the marker. Before that it is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventLocationChanged event) {
        if (getActivity() != null && mMap != null)
            if (App.get().getStatus().equals("trip_started")) {
                if (markerDriver == null) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(event.getLocation().getLatitude(), event.getLocation().getLongitude()));
                    options.icon(iconDriver);
                    markerDriver = mMap.addMarker(options);
                } else markerDriver.setPosition(new LatLng(event.getLocation().getLatitude(),
                        event.getLocation().getLongitude()));
            }
    }

    /**
     * EventDriverArrived and EventStartTrip just forward to changeState with the matching status
     * string.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventDriverArrived event) {
        changeState("driver_arrived");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventStartTrip event) {
        changeState("trip_started");
    }

    /**
     * Does nothing once detached. Each handled state also stores itself in App so other code and
     * the location handler see the current phase.
     */
    private void changeState(String state) {
        if (getActivity() != null)
            switch (state) {
                // No change is needed here, as onCreateView already set this status and the driver
                // title.
                case "driver_in_a_way":
                    break;
                case "driver_arrived":
                    App.get().setStatus(state);
                    ((MainActivity) getActivity()).title.setText(getString(R.string.driver_arrived));
                    break;
                case "trip_started":
                    App.get().setStatus(state);
                    ((MainActivity) getActivity()).title.setText(getString(R.string.in_transit));
                    // Calling and messaging the driver is hidden once the trip is underway.
                    Utils.hideView(Techniques.FadeOut, view.findViewById(R.id.btn_call));
                    Utils.hideView(Techniques.FadeOut, view.findViewById(R.id.btn_message));
                    moveCamera(start, end);
                    // The approach route is removed before the stored trip route is drawn. A null
                    // routePoints leaves no line at all.
                    clearRout();
                    drawRoute(routePoints);
                    // setMyLocationEnabled needs location permission, so it is called only when
                    // either permission is granted, as onMapReady turned the layer on.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)
                        mMap.setMyLocationEnabled(false);
                    // The time bubble no longer applies once riding, so an existing driver marker
                    // switches to the plain icon.
                    if (markerDriver != null)
                        markerDriver.setIcon(iconDriver);
                    MarkerOptions options = new MarkerOptions();
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_flag_green_without_padding));
                    options.position(end);
                    // The destination flag is added only here, so it appears only after the trip
                    // starts.
                    markerEnd = mMap.addMarker(options);
                    break;
                default:
                    break;
            }
    }

    /**
     * Fits the camera so both points are visible with 150 px padding. For example, pickup and
     * destination give a view spanning the whole ride. Posting to a Handler runs this after the
     * current main-thread work.
     */
    public void moveCamera(final LatLng point, final LatLng point2) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(point);
                builder.include(point2);
                try {
                    // newLatLngBounds throws IllegalStateException when the map view has not been
                    // measured yet, so this catch handles a call made before layout.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
                } catch (IllegalStateException e) {
                    // Map not laid out yet: retry once the layout pass is done
                    final View mapView = getChildFragmentManager().findFragmentById(R.id.map).getView();
                    // A dead observer means the view is gone, and then no retry is scheduled.
                    if (mapView.getViewTreeObserver().isAlive())
                        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself first, so the retry runs at most
                                // once. The method name differs before API 16.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                else mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                try {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
                                } catch (IllegalStateException e) {
                                    // If the padded bounds still fail, the camera is moved with
                                    // zero padding as the last try.
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
                                }
                            }
                        });
                }
            }
        });
    }

    /**
     * Registration is paired with onStop, so subscriptions follow the started lifecycle.
     */
    @Override
    public void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onRoutingFailure(RouteException e) {

    }

    @Override
    public void onRoutingStart() {

    }

    /**
     * Only the first route is drawn. Its line stays until clearRout runs when the trip starts.
     */
    @Override
    public void onRoutingSuccess(ArrayList<Route> routes, int i) {
        drawRoute(routes.get(0).getPoints());
    }

    @Override
    public void onRoutingCancelled() {
    }

    /**
     * Each call replaces the polylines list with one holding only the new line, so clearRout
     * removes just the line from the most recent call.
     */
    private void drawRoute(List<LatLng> latLngs) {
        if (latLngs != null) {
            // All routes are drawn red and 15 px wide, whether approach or trip route.
            polylines = new ArrayList<Polyline>();
            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(Color.RED);
            polyOptions.width(15);
            polyOptions.addAll(latLngs);
            polylines.add(mMap.addPolyline(polyOptions));
        }
    }

    /**
     * Removes the lines from the map and empties the list, so a second call does nothing.
     */
    private void clearRout() {
        if (polylines != null) {
            for (Polyline poly : polylines)
                poly.remove();
            polylines.clear();
        }
    }
}
