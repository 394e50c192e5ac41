/*
 * Runs the passenger booking screen, where the user picks pickup and drop-off addresses, sees a
 * driving route on a Google map, gets a fare estimate and can then hand off to FindDriver. Address
 * choices arrive as EventBus events and call drawRout, which starts a Directions request;
 * onRoutingSuccess draws the polyline and asks WebSocketClient for an estimate, and the
 * EstimationCost reply enables booking. The fields pickUp, dropOff, routePoints, routeDistance,
 * promoCode and estimationCost are shared by the click handlers, the event handlers and the trip
 * request. The isPickUp flag decides which address the next selection fills, and isCheckCode
 * decides whether an estimate goes to the promo dialog or to the fare. Events are handled only
 * between onStart and onStop, and map work waits for onMapReady.
 */
package co.fenlero.passenger.ui.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.models.ws.Drivers;
import co.fenlero.passenger.models.ws.EstimationCost;
import co.fenlero.passenger.models.ws.Location;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;
import co.fenlero.passenger.utils.WebSocketClient;
import co.fenlero.passenger.utils.events.EventBookmarkTrip;
import co.fenlero.passenger.utils.events.EventCreateTrip;
import co.fenlero.passenger.utils.events.EventDrawerLocked;
import co.fenlero.passenger.utils.events.EventInvalidCoupon;
import co.fenlero.passenger.utils.events.EventMoveCamera;
import co.fenlero.passenger.utils.events.EventPermissionLocation;
import co.fenlero.passenger.utils.events.EventSelectAddress;
import co.fenlero.passenger.utils.events.EventSetTripInfo;
import co.fenlero.passenger.widgets.InputPromoCode;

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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as click handler, map-ready and camera-idle callback, and Directions routing listener;
 * the subscriber methods below receive replies from WebSocketClient, RestHelper and other screens.
 */
public class Booking extends Fragment implements View.OnClickListener,
        OnMapReadyCallback, GoogleMap.OnCameraIdleListener, RoutingListener {

    private TextView mPickUp;
    private TextView mDropOff;
    private TextView mPromoCode;
    private View mCancelPromoCode;

    private GoogleMap mMap;
    private DecimalFormat df;
    /**
     * The selected pickup address. drawRout needs it and dropOff both set with different ids
     * before it requests a route.
     */
    private EventSelectAddress pickUp;
    private EventSelectAddress dropOff;
    private InputPromoCode inputPromoCode;
    /**
     * Holds an estimate received while the promo dialog is checking a code. It becomes
     * estimationCost only when the dialog confirms the code.
     */
    private EstimationCost checkingCost;
    /**
     * The estimate behind the displayed fare. Book Now does nothing while this is null, and
     * EventCreateTrip reads its duration.
     */
    private EstimationCost estimationCost;

    private LatLng pickUpLocation;
    private LatLng dropOffLocation;

    private View mapView;
    private Marker markerPickUp;
    private Marker markerDropOff;
    private MarkerOptions optionsPickUp;
    private MarkerOptions optionsDropOff;

    /**
     * Chooses which field the next EventSelectAddress fills. It starts true, the pickUp and
     * dropOff clicks set it, and it turns false after a pickup is filled so the next selection
     * becomes the drop-off.
     */
    private boolean isPickUp = true;
    /**
     * While true, EstimationCost replies are passed to the promo dialog instead of replacing the
     * shown fare.
     */
    private boolean isCheckCode;

    /**
     * Points of the current route, from the Directions result or a restored planned route. They
     * are passed to FindDriver and to createTrip.
     */
    private List<LatLng> routePoints;
    /**
     * Markers for nearby drivers. Each Drivers reply replaces the whole set.
     */
    private List<Marker> drivers;

    /**
     * Route length from the first Directions route or from the planned route. It is sent with both
     * estimate and trip requests.
     */
    private int routeDistance;
    private String promoCode;

    private View mBookNow;
    private View mEstimatedFare;
    private View mTextBookNow;
    private TextView mFare;

    private BitmapDescriptor iconDriver;
    /**
     * Route polylines drawn so far, kept so clearRout can remove them before a new route is drawn.
     */
    private List<Polyline> polylines;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking, null);
        // The map child fragment must be in the layout. Its view is kept so
        // setMarginsButtonLocation can search it once the map is ready.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapView = mapFragment.getView();
        // onMapReady arrives later, so mMap stays null until then; that is why the handlers below
        // check it.
        mapFragment.getMapAsync(this);
        ((MainActivity) getActivity()).toCurentLocation = true;
        ((MainActivity) getActivity()).title.setText(getString(R.string.app_name));
        ((MainActivity) getActivity()).title.setTypeface(null, Typeface.BOLD);

        mPickUp = (TextView) view.findViewById(R.id.pickUp);
        mDropOff = (TextView) view.findViewById(R.id.dropOff);
        mPromoCode = (TextView) view.findViewById(R.id.promoCode);
        mCancelPromoCode = view.findViewById(R.id.cancelPromoCode);
        mBookNow = view.findViewById(R.id.bookNow);
        mEstimatedFare = view.findViewById(R.id.estimatedFare);
        mFare = (TextView) view.findViewById(R.id.fare);
        mTextBookNow = view.findViewById(R.id.textBookNow);
        init();
        registerListener();
        return view;
    }

    private void init() {
        App.get().setStatus("");
        App.get().setBackPressedEnabled(true);
        // Booking stays disabled until enabledView runs after an estimate or a restored planned
        // route.
        mBookNow.setEnabled(false);
        drivers = new ArrayList<>();
        polylines = new ArrayList<>();
        df = Utils.getDecimalFormat();
    }

    private void registerListener() {
        mPromoCode.setOnClickListener(this);
        mCancelPromoCode.setOnClickListener(this);
        mBookNow.setOnClickListener(this);
        mPickUp.setOnClickListener(this);
        mDropOff.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All five clickable views registered in registerListener are dispatched here by view id.
        switch (v.getId()) {
            case R.id.pickUp:
                // Records that the address returned by ChooseAddress is the pickup.
                // onEventMainThread(EventSelectAddress) reads this flag.
                isPickUp = true;
                ChooseAddress chooseAddress = new ChooseAddress();
                Bundle bundle = new Bundle();
                // Gives the chooser the activity's current location and the address already
                // chosen, which may be null, for it to start from.
                bundle.putParcelable("location", ((MainActivity) getActivity()).curentLocation);
                bundle.putBoolean("isDropOff", false);
                bundle.putSerializable("ADDRESS", pickUp);
                chooseAddress.setArguments(bundle);
                beginTransaction(chooseAddress);
                break;
            case R.id.dropOff:
                isPickUp = false;
                ChooseAddress chooseAddress1 = new ChooseAddress();
                bundle = new Bundle();
                bundle.putParcelable("location", ((MainActivity) getActivity()).curentLocation);
                bundle.putBoolean("isDropOff", true);
                bundle.putSerializable("ADDRESS", dropOff);
                chooseAddress1.setArguments(bundle);
                beginTransaction(chooseAddress1);
                break;
            case R.id.promoCode:
                // The dialog starts from the code currently applied, if any.
                inputPromoCode = new InputPromoCode(getActivity(), promoCode);
                inputPromoCode.setPositiveButton(getString(R.string.check), null);
                inputPromoCode.setNegativeButton(getString(R.string.cancel), null);
                inputPromoCode.setCodeCallback(new InputPromoCode.CodeCallback() {
                    @Override
                    public void code(boolean isCallChek, String code) {
                        // A true flag means the user asked to check the code: the estimate request
                        // is sent with it and the reply goes to the dialog. A false flag means the
                        // user accepted, so the estimate saved during the check becomes the shown
                        // fare and the code is applied.
                        isCheckCode = isCallChek;
                        if (isCallChek) {
                            WebSocketClient.get()
                                    .getRouteEstimation(pickUp, dropOff, routeDistance, code);
                        } else {
                            promoCode = code;
                            mPromoCode.setText(code);
                            estimationCost = checkingCost;
                            mCancelPromoCode.setVisibility(View.VISIBLE);
                            mFare.setText(getString(R.string.usd2, df.format(estimationCost.getCost()), df.format(estimationCost.getCost_wait())));
                        }
                    }
                });
                inputPromoCode.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the dialog ends checking mode, so later estimates update the
                        // fare again.
                        isCheckCode = false;
                    }
                });
                inputPromoCode.show();
                break;
            case R.id.cancelPromoCode:
                // Removes the applied code: the discount parts of the current estimate are zeroed
                // and promoCode is cleared, so later estimate and trip requests go out without a
                // code.
                mFare.setText(getString(R.string.usd2, df.format(estimationCost.getCost()), df.format(estimationCost.getCost_wait())));
                mPromoCode.setText(getString(R.string.promo_code));
                mCancelPromoCode.setVisibility(View.GONE);
                estimationCost.setDiscount_part(0);
                estimationCost.setDiscount_cost(0);
                promoCode = null;
                break;
            case R.id.bookNow:
                // Booking requires an estimate. It locks the drawer and passes the endpoints,
                // route points, address names and the cost and waiting cost joined by " ~ " to
                // FindDriver.
                if (estimationCost != null) {
                    EventBus.getDefault().post(new EventDrawerLocked(true));
                    FindDriver findDriver = new FindDriver();
                    bundle = new Bundle();
                    bundle.putParcelable("start", pickUpLocation);
                    bundle.putParcelable("end", dropOffLocation);
                    bundle.putParcelableArrayList("rout", (ArrayList<? extends Parcelable>) routePoints);
                    bundle.putString("pickup", pickUp.getName());
                    bundle.putString("dropoff", dropOff.getName());
                    bundle.putString("cost", df.format(estimationCost.getCost()) + " ~ " + df.format(estimationCost.getCost_wait()));
                    bundle.putString("promo_code", promoCode);
                    findDriver.setArguments(bundle);
                    beginTransaction(findDriver);
                }
                break;
        }
    }

    private void beginTransaction(Fragment fragment) {
        // Replaces the screen and adds it to the back stack so Back returns here. The four
        // animations cover enter, exit, pop-enter and pop-exit.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right)
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Runs once the map exists, because the location button lookup searches the map view.
        setMarginsButtonLocation();
        locationEnabled();
        mMap.setOnCameraIdleListener(this);

        // Marker options are built once and reused; each caller sets the position before adding or
        // moving a marker.
        optionsPickUp = new MarkerOptions();
        optionsPickUp.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up_point_without_padding));

        optionsDropOff = new MarkerOptions();
        optionsDropOff.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_flag_green_without_padding));

        iconDriver = BitmapDescriptorFactory.fromResource(R.drawable.ic_tuk_marker);

    }

    private void setMarginsButtonLocation() {
        // Any failure in the lookup or the cast is only printed, and the button keeps its default
        // place.
        try {
            //find the MyLocation button through its root container
            final View locationButton = ((View) mapView.findViewById(Integer.parseInt("1"))
                    .getParent())
                    .findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();

            // position on right bottom
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            // Right and bottom margins of 30 pixels.
            rlp.setMargins(0, 0, 30, 30);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventPermissionLocation allow) {
        // Checks again once the permission answer comes in, since onMapReady may already have run
        // without it.
        locationEnabled();
    }

    private void locationEnabled() {
        // Fine or coarse location is enough. EventPermissionLocation runs this check again after
        // the user answers, and onMapReady when the map comes later.
        if (mMap != null && (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Called when an estimate arrives or a planned route is restored. It hides the progress dialog
     * and enables booking, and fades the fare panel in over 300 ms only if it was hidden, so
     * repeated calls don't restart the animation.
     */
    public void enabledView() {
        ((MainActivity) getActivity()).hideProgressDialog();
        mPromoCode.setEnabled(true);
        mBookNow.setEnabled(true);
        mTextBookNow.setEnabled(true);
        if (mEstimatedFare.getVisibility() == View.INVISIBLE) {
            mEstimatedFare.setVisibility(View.VISIBLE);
            mEstimatedFare.setAlpha(0f);
            mEstimatedFare.animate().setDuration(300).alpha(1f);
        }
    }

    /**
     * Used when no route can be drawn or routing fails, so Book Now can't run without a current
     * estimate.
     */
    public void disableView() {
        mPromoCode.setEnabled(false);
        mBookNow.setEnabled(false);
        mTextBookNow.setEnabled(false);
        if (mEstimatedFare.getVisibility() == View.VISIBLE) {
            mEstimatedFare.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends the trip using the current state; estimationCost must be set. With no thread mode it
     * runs on the thread that posted the event, and the attempt number comes from the event.
     */
    @Subscribe
    public void onEvent(EventCreateTrip event) {
        WebSocketClient.get()
                .createTrip(pickUp, dropOff, routePoints, routeDistance, promoCode, estimationCost.getDuration(), event.getAttempt());
    }

    @Override
    public void onCameraIdle() {
        // Each time the camera stops, drivers inside the visible bounds are requested; the reply
        // arrives as a Drivers event.
        if (mMap != null)
            WebSocketClient.get().getDrivers(mMap.getProjection().getVisibleRegion().latLngBounds.northeast,
                    mMap.getProjection().getVisibleRegion().latLngBounds.southwest);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Drivers response) {
        // Old markers are removed from the map before new ones are added, so markers don't pile up
        // across replies.
        for (Marker marker : drivers) {
            marker.remove();
        }
        drivers.clear();
        for (Location location : response.getData()) {
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(location.getLatitude(), location.getLongitude()));
            options.icon(iconDriver);
            drivers.add(mMap.addMarker(options));
        }
    }

    @Subscribe
    public void onEvent(EventMoveCamera event) {
        // Turns the reported position into an address, then centres the map on it and uses it as
        // the pickup. A null result changes nothing.
        RestHelper.get().getAddress(getContext(), new LatLng(event.getLocation().getLatitude(), event.getLocation().getLongitude()), new ValueCallback<EventSelectAddress>() {
            @Override
            public void onReceiveValue(EventSelectAddress eventSelectAddress) {
                if (eventSelectAddress != null) {
                    moveCamera(eventSelectAddress.getLocation2());
                    selectPickUpAddress(eventSelectAddress);
                }
            }
        });
    }

    private void moveCamera(final android.location.Location location) {
        // The camera moves only while no pickup is chosen, so location updates don't pull the view
        // away from the user's choice. The animation is posted to the calling thread's looper at
        // zoom 16.
        if (location != null && mMap != null && pickUp == null)
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CameraPosition camPos = new CameraPosition.Builder()
                            .target(new LatLng(location.getLatitude(), location.getLongitude()))
                            .zoom(16)
                            .build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
                }
            });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EstimationCost event) {
        // In checking mode the reply is kept aside and only its discount part goes to the dialog;
        // otherwise it becomes the shown fare and enables booking.
        if (isCheckCode) {
            checkingCost = event;
            if (inputPromoCode != null) {
                inputPromoCode.validCode(event.getDiscount_part());
            }
        } else {
            enabledView();
            estimationCost = event;
            mFare.setText(getString(R.string.usd2, df.format(estimationCost.getCost()), df.format(estimationCost.getCost_wait())));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventInvalidCoupon event) {
        // Reaches the dialog only if one was opened on this screen.
        if (inputPromoCode != null) {
            inputPromoCode.invalidCode();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventSetTripInfo event) {
        // Restores a planned trip without a new Directions request: clearing the map removes every
        // marker and polyline, then the coupon, both markers, the stored route line and the
        // estimate are rebuilt from the event.
        if (mMap != null) {
            mMap.clear();
            promoCode = event.getPlannedRoute().getCoupon_code();
            mPromoCode.setText(event.getPlannedRoute().getCoupon_code() == null ? getString(R.string.promo_code) : event.getPlannedRoute().getCoupon_code());
            mCancelPromoCode.setVisibility(promoCode == null ? View.GONE : View.VISIBLE);

            pickUp = event.getPickUp();
            pickUpLocation = event.getPickUp().getLocation();
            optionsPickUp.position(pickUpLocation);
            markerPickUp = mMap.addMarker(optionsPickUp);
            mPickUp.setText(event.getPickUp().getName());
            mPickUp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pick_up_point_blue, 0, 0, 0);

            dropOff = event.getDropOff();
            dropOffLocation = event.getDropOff().getLocation();
            optionsDropOff.position(dropOffLocation);
            markerDropOff = mMap.addMarker(optionsDropOff);
            mDropOff.setText(event.getDropOff().getName());
            mDropOff.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flag_green, 0, 0, 0);

            moveCamera(pickUpLocation, dropOffLocation);

            // The second argument is 0 when there is no discount cost, else cost minus discount
            // cost; for example, cost 10 with discount cost 8 gives 2.
            estimationCost = new EstimationCost(event.getPlannedRoute().getDiscount_cost(), event.getPlannedRoute().getDiscount_cost() == 0 ? 0 : event.getPlannedRoute().getCost() - event.getPlannedRoute().getDiscount_cost(),
                    event.getPlannedRoute().getCost(), event.getPlannedRoute().getCost_wait(), event.getPlannedRoute().getDiscount_cost_wait(), event.getPlannedRoute().getDuration());
            routeDistance = event.getPlannedRoute().getDistance();
            routePoints = event.getPlannedRoute().getPoints();
            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(Color.RED);
            polyOptions.width(15);
            polyOptions.addAll(routePoints);
            polylines.add(mMap.addPolyline(polyOptions));

            mFare.setText(getString(R.string.usd2, df.format(estimationCost.getCost()), df.format(estimationCost.getCost_wait())));
            enabledView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventBookmarkTrip event) {
        // Loads a bookmarked trip's endpoints with no promo code, then computes a fresh route and
        // estimate through drawRout.
        if (mMap != null) {
            mMap.clear();
            promoCode = null;
            mPromoCode.setText(getString(R.string.promo_code));
            mCancelPromoCode.setVisibility(View.GONE);

            pickUp = event.getPickUp();
            pickUpLocation = event.getPickUp().getLocation();
            optionsPickUp.position(pickUpLocation);
            markerPickUp = mMap.addMarker(optionsPickUp);
            mPickUp.setText(event.getPickUp().getName());
            mPickUp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pick_up_point_blue, 0, 0, 0);

            dropOff = event.getDropOff();
            dropOffLocation = event.getDropOff().getLocation();
            optionsDropOff.position(dropOffLocation);
            markerDropOff = mMap.addMarker(optionsDropOff);
            mDropOff.setText(event.getDropOff().getName());
            mDropOff.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flag_green, 0, 0, 0);
            drawRout();
        }
    }

    /**
     * Sets the pickup directly, leaving isPickUp unchanged and drawing no route. The existing
     * marker is moved if there is one, otherwise one is added.
     */
    public void selectPickUpAddress(EventSelectAddress event) {
        if (mMap != null) {
            clearRout();
            pickUp = event;
            pickUpLocation = event.getLocation();
            mPickUp.setText(event.getName());
            mPickUp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pick_up_point_blue, 0, 0, 0);
            optionsPickUp.position(pickUpLocation);
            if (markerPickUp != null) {
                markerPickUp.setPosition(pickUpLocation);
            } else {
                markerPickUp = mMap.addMarker(optionsPickUp);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventSelectAddress event) {
        // Fills whichever endpoint isPickUp selects, moving or adding its marker, then tries to
        // draw a route. After a pickup is filled the flag becomes false, so the next selection
        // becomes the drop-off.
        if (mMap != null) {
            clearRout();
            if (isPickUp) {
                isPickUp = false;
                pickUp = event;
                pickUpLocation = event.getLocation();
                mPickUp.setText(event.getName());
                mPickUp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pick_up_point_blue, 0, 0, 0);
                optionsPickUp.position(pickUpLocation);
                if (markerPickUp != null) {
                    markerPickUp.setPosition(pickUpLocation);
                } else {
                    markerPickUp = mMap.addMarker(optionsPickUp);
                }
            } else {
                dropOff = event;
                dropOffLocation = event.getLocation();
                mDropOff.setText(event.getName());
                mDropOff.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flag_green, 0, 0, 0);
                optionsDropOff.position(dropOffLocation);
                if (markerDropOff != null) {
                    markerDropOff.setPosition(dropOffLocation);
                } else {
                    markerDropOff = mMap.addMarker(optionsDropOff);
                }
            }
            drawRout();
        }
    }

    private void drawRout() {
        // Routing needs both addresses with different ids; otherwise booking is disabled. The
        // request is asynchronous, and onRoutingSuccess or onRoutingFailure later hides the
        // progress dialog or takes the result.
        if (pickUp != null && dropOff != null && !pickUp.getId().equals(dropOff.getId())) {
            ((MainActivity) getActivity()).showProgressDialogTimer();
            moveCamera(pickUpLocation, dropOffLocation);
            Routing routing = new Routing.Builder()
                    .travelMode(AbstractRouting.TravelMode.DRIVING)
                    .withListener(this)
                    .waypoints(pickUpLocation, dropOffLocation)
                    .key(getString(R.string.google_server_key))
                    .build();
            routing.execute();
        } else {
            disableView();
        }
    }

    public void moveCamera(final LatLng point, final LatLng point2) {
        // Fits both points with 150 pixels of padding, posted to the calling thread's looper.
        // newLatLngBounds throws IllegalStateException before the map has a size.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(point);
                builder.include(point2);
                try {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
                } catch (IllegalStateException e) {
                    // map not laid out yet: retry once layout is done
                    final View mapView = getChildFragmentManager().findFragmentById(R.id.map).getView();
                    if (mapView.getViewTreeObserver().isAlive()) {
                        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {
                                // Removing the listener first makes it run once. Versions before
                                // Jelly Bean have only the older method name.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                try {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
                                } catch (IllegalStateException e1) {
                                    // If the padded fit still throws, it tries once more with no
                                    // padding.
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private void clearRout() {
        // Removes the route lines from the map and forgets them; markers stay.
        if (polylines != null) {
            for (Polyline poly : polylines) {
                poly.remove();
            }
            polylines.clear();
        }
    }

    @Override
    public void onStart() {
        // Subscribing only while started means events posted while the screen is stopped are not
        // handled here.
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
        // Also hides the progress dialog shown by drawRout.
        disableView();
        ((MainActivity) getActivity()).hideProgressDialog();
    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onRoutingSuccess(ArrayList<Route> route, int shortestRouteIndex) {
        // Always takes the first route, whatever shortestRouteIndex says. It stores its distance
        // and points, draws a red 15-pixel line and asks for an estimate with the current promo
        // code, and that reply enables booking.
        routeDistance = route.get(0).getDistanceValue();
        routePoints = route.get(0).getPoints();
        PolylineOptions polyOptions = new PolylineOptions();
        polyOptions.color(Color.RED);
        polyOptions.width(15);
        polyOptions.addAll(routePoints);
        polylines.add(mMap.addPolyline(polyOptions));
        WebSocketClient.get().getRouteEstimation(pickUp, dropOff, routeDistance, promoCode);
    }

    @Override
    public void onRoutingCancelled() {

    }
}
