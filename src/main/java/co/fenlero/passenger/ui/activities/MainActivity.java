/*
 * Main passenger screen, with a navigation drawer and two fragment containers:
 * fragment_main_container holds the base screen (Booking or Trip) outside the back stack, and
 * fragment_container holds the back-stack screens (menu pages, EditProfile, FindDriver, EndTrip).
 * CurrentTrip status events from the EventBus choose which fragments are shown. Each incoming
 * status is compared with the status kept in App, so a repeated status is ignored. Location comes
 * from a fused-location GoogleApiClient that is connected in onStart and disconnected in onStop,
 * behind a location permission check. onStart and onStop also pair EventBus registration, the
 * WebSocketClient and App's open-app flag.
 */
package co.fenlero.passenger.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.adapters.MenuAdapter;
import co.fenlero.passenger.models.PlacesNearby;
import co.fenlero.passenger.models.ws.CurrentTrip;
import co.fenlero.passenger.models.ws.FinishTrip;
import co.fenlero.passenger.models.ws.LocationFull;
import co.fenlero.passenger.models.ws.PlannedRoute;
import co.fenlero.passenger.ui.fragments.About;
import co.fenlero.passenger.ui.fragments.Booking;
import co.fenlero.passenger.ui.fragments.Bookmarks;
import co.fenlero.passenger.ui.fragments.EditProfile;
import co.fenlero.passenger.ui.fragments.EndTrip;
import co.fenlero.passenger.ui.fragments.FindDriver;
import co.fenlero.passenger.ui.fragments.History;
import co.fenlero.passenger.ui.fragments.Notifications;
import co.fenlero.passenger.ui.fragments.Support;
import co.fenlero.passenger.ui.fragments.Trip;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;
import co.fenlero.passenger.utils.WebSocketClient;
import co.fenlero.passenger.utils.events.EventDrawerLocked;
import co.fenlero.passenger.utils.events.EventLocationChanged;
import co.fenlero.passenger.utils.events.EventLogin;
import co.fenlero.passenger.utils.events.EventMoveCamera;
import co.fenlero.passenger.utils.events.EventPermissionLocation;
import co.fenlero.passenger.utils.events.EventPermissionsResult;
import co.fenlero.passenger.utils.events.EventSelectAddress;
import co.fenlero.passenger.utils.events.EventSelectImage;
import co.fenlero.passenger.utils.events.EventSetTripInfo;
import co.fenlero.passenger.utils.events.EventSetUserInfo;
import co.fenlero.passenger.utils.events.EventTransactionBooking;
import co.fenlero.passenger.utils.events.EventTripAlreadyExists;
import co.fenlero.passenger.widgets.DriverAcceptedTrip;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click, menu-item, Play-services connection and location listener, so all those
 * callbacks land on this instance.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Request codes: LOCATION_REQUEST_CODE goes with the permission requests made here and is
     * matched in onRequestPermissionsResult. STORAGE_REQUEST_CODE is only matched there and
     * re-posted as an event. LOCATION_SOURCE_SETTINGS is matched in onActivityResult to retry
     * location updates.
     */
    public static final int LOCATION_REQUEST_CODE = 1000;
    public static final int STORAGE_REQUEST_CODE = 2000;
    public static final int LOCATION_SOURCE_SETTINGS = 3000;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    private DrawerLayout mDrawerLayout;
    public TextView title;
    private ListView mMainMenu;

    private ImageView mAvatar;
    private TextView mName;
    private TextView mEmail;

    /**
     * Holds the driver dialog shown on driver_in_a_way, so that trip_canceled, trip_finished and
     * transactionBooking can dismiss it later.
     */
    public Dialog mDriverDialog;

    /**
     * Latest fix from onLocationChanged; null until the first update arrives.
     */
    public Location curentLocation;

    /**
     * One-shot flag for re-centering the map: set in onCreate and cleared by the first fix.
     * Because it is public, setting it to true again makes the next fix re-center the camera.
     */
    public boolean toCurentLocation;

    /**
     * Interval in milliseconds passed to setInterval in onConnected, so high-accuracy updates are
     * requested about once per second.
     */
    private final int MIN_TIME = 1000;
    private final int MIN_DISTANCE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Booking goes into the base container without a back-stack entry, so popping the whole
        // stack later leaves it in place.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_container, new Booking()).commit();

        // Set before the location client exists, so that the very first fix moves the camera.
        toCurentLocation = true;
        initView();
        registerListener();
        setUserInfo();
        // Registers this device with the server only while App reports it as not yet registered.
        checkRegisteredDevice();
    }

    private void checkRegisteredDevice() {
        if (!App.get().isRegisterDevice()) {
            RestHelper.get().registerDevice(this);
        }
    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mMainMenu = (ListView) findViewById(R.id.list_main_menu);

        mAvatar = (ImageView) findViewById(R.id.avatar);
        mName = (TextView) findViewById(R.id.name);
        mEmail = (TextView) findViewById(R.id.email);

        mMainMenu.setAdapter(new MenuAdapter(this));
    }

    private void registerListener() {
        findViewById(R.id.edit_profile).setOnClickListener(this);
        findViewById(R.id.menu).setOnClickListener(this);
        mMainMenu.setOnItemClickListener(this);

        Utils.checkLocation(this);

        // Only built here. connect(true) in onStart connects it, and onConnected then builds the
        // request and starts updates.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // A new request is created on each connection, before requestLocationUpdates uses it.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(MIN_TIME);

        requestLocationUpdates();
    }

    public void requestLocationUpdates() {
        // Updates go ahead if either fine or coarse location is granted. With neither, both are
        // requested and the method returns; onRequestPermissionsResult then resumes updates under
        // LOCATION_REQUEST_CODE.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
            return;
        }

        // When the client is not connected yet this does nothing, because onConnected calls this
        // method again once the connection is made.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    public void setUserInfo() {
        mName.setText(AccountTookxi.get().getName());
        mEmail.setText(AccountTookxi.get().getEmail());
        // A remote avatar is loaded only for a non-null, non-empty URL, with the default image as
        // Picasso's error fallback; otherwise the default image is set directly.
        if (AccountTookxi.get().getAvatarUrl() != null && !AccountTookxi.get().getAvatarUrl().equals("")) {
            Picasso.with(this).load(AccountTookxi.get().getAvatarUrl())
                    .error(R.drawable.ic_default_picture_profile).into(mAvatar);
        } else {
            mAvatar.setImageResource(R.drawable.ic_default_picture_profile);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_profile:
                // modeDrawer toggles rather than closes, so the drawer's resulting state depends
                // on its state when the posted toggle runs.
                modeDrawer();
                // Pops only the top back-stack entry before pushing EditProfile, whereas the menu
                // items clear the whole stack.
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        new EditProfile()).addToBackStack(null).commit();
                break;
            case R.id.menu:
                modeDrawer();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        modeDrawer();
        Fragment fragment = null;
        // Positions must follow the item order of MenuAdapter. Position 0 clears the whole stack,
        // going back to the base screen.
        switch (position) {
            case 0:
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case 1:
                fragment = new History();
                break;
            case 2:
                fragment = new Bookmarks();
                break;
            case 3:
                fragment = new Notifications();
                break;
            case 4:
                fragment = new Support();
                break;
            case 5:
                fragment = new About();
                break;
        }
        // Position 0 leaves fragment null, so only the stack is cleared. Positions outside 0–5
        // only toggle the drawer. For the others, the stack is emptied first, so at most one menu
        // screen is stacked at a time.
        if (fragment != null) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                    fragment).addToBackStack(null).commit();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CurrentTrip event) {
        // Statuses equal to App's stored status are skipped. Trace: with status "" a driver_found
        // event opens FindDriver with trip_created true, and openFindDriverFragment stores
        // "driver_looking". A later driver_found then differs from it but is stopped by the check
        // below, and driver_looking is skipped as equal.
        if (!event.getStatus().equals(App.get().getStatus())) {
            switch (event.getStatus()) {
                case "driver_found":
                    if (!App.get().getStatus().equals("driver_looking")) {
                        openFindDriverFragment(event, true);
                    }
                    break;
                case "driver_looking":
                    openFindDriverFragment(event, true);
                    break;
                case "driver_not_found":
                    // driver_not_found opens the same FindDriver screen with trip_created false;
                    // the stored status still becomes "driver_looking".
                    openFindDriverFragment(event, false);
                    break;
                case "trip_canceled":
                    // Stored before the dialog appears, so further trip_canceled events are
                    // skipped while it is open.
                    App.get().setStatus("trip_canceled");
                    if (mDriverDialog != null) {
                        mDriverDialog.dismiss();
                    }
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.sorry))
                            .setMessage(getString(R.string.driver_cancel_trip))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Resets to Booking with an empty status, then reopens
                                    // FindDriver with trip_created false for the same route.
                                    transactionBooking();
                                    openFindDriverFragment(event, false);

                                    // openFindDriverFragment already posted the trip info. It is
                                    // posted again 500 ms later because commit() runs
                                    // asynchronously, and the delay gives the newly committed
                                    // fragments time to be in place.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            setInfoTrip(event);
                                        }
                                    }, 500);
                                }
                            })
                            .setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    transactionBooking();
                                }
                            })
                            .show();
                    break;
                case "driver_in_a_way":
                    openTripFragment(event);
                    // Kept in the field so that a later cancel, finish or reset can dismiss it.
                    mDriverDialog = new DriverAcceptedTrip(this, event.getDriver());
                    mDriverDialog.show();
                    break;
                case "driver_arrived":
                case "trip_started":
                    openTripFragment(event);
                    break;
                case "trip_finished":
                    if (mDriverDialog != null) {
                        mDriverDialog.dismiss();
                    }
                    EndTrip endTrip = new EndTrip();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("driver", event.getDriver());
                    bundle.putString("pickup", event.getPlanned_route().getLocation_start().getAddress());
                    bundle.putString("dropoff", event.getPlanned_route().getLocation_end().getAddress());
                    bundle.putString("promo_code", event.getPlanned_route().getCoupon_code());
                    // The third value is the route cost. The fourth is cost minus discount_cost
                    // when discount_cost is non-zero, else 0.0. The fifth is discount_cost.
                    // Example: cost 120 and discount_cost 20 give 120, 100, 20; cost 120 and
                    // discount_cost 0 give 120, 0.0, 0.
                    bundle.putSerializable("info", new FinishTrip(event.getId(), "",
                            event.getPlanned_route().getCost(),
                            event.getPlanned_route().getDiscount_cost() != 0 ?
                                    event.getPlanned_route().getCost() - event.getPlanned_route().getDiscount_cost() : 0.0,
                            event.getPlanned_route().getDiscount_cost()));
                    endTrip.setArguments(bundle);
                    // Clears the back stack and pushes EndTrip with animation, then puts a fresh
                    // Booking in the base container behind it.
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right)
                            .replace(R.id.fragment_container, endTrip).addToBackStack(null).commit();
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_container,
                            new Booking()).commit();
                    break;
            }
        }
    }

    /**
     * Turns the route's start and end into EventSelectAddress values, using each point's latitude
     * and longitude, and posts them with the route for subscribers. The event must carry a planned
     * route with both endpoints and their points, or this throws.
     */
    private void setInfoTrip(CurrentTrip event) {
        PlannedRoute route = event.getPlanned_route();
        LocationFull start = route.getLocation_start();
        LocationFull end = route.getLocation_end();
        EventSelectAddress pickUp = new EventSelectAddress(start.getGoogle_id(), start.getName(), start.getAddress(),
                new PlacesNearby.Place.Geometry.Location(start.getPoint().latitude, start.getPoint().longitude));
        EventSelectAddress dropOff = new EventSelectAddress(end.getGoogle_id(), end.getName(), end.getAddress(),
                new PlacesNearby.Place.Geometry.Location(end.getPoint().latitude, end.getPoint().longitude));
        EventBus.getDefault().post(new EventSetTripInfo(pickUp, dropOff, route));

    }

    private void openFindDriverFragment(CurrentTrip event, boolean isCreatedTrip) {
        // Always stores "driver_looking", whatever the event's own status, so later driver_found
        // and driver_looking events are skipped.
        App.get().setStatus("driver_looking");
        setInfoTrip(event);
        // The drawer stays locked closed until an EventDrawerLocked with isLocked false unlocks
        // it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        FindDriver findDriver = new FindDriver();
        Bundle bundle = getBundle(event, event.getPlanned_route().getLocation_start().getPoint(),
                event.getPlanned_route().getLocation_end().getPoint());
        bundle.putBoolean("trip_created", isCreatedTrip);
        findDriver.setArguments(bundle);
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        beginTransaction(findDriver);
    }

    private void openTripFragment(CurrentTrip event) {
        // The event's status is stored, so a repeat of the same status is skipped.
        App.get().setStatus(event.getStatus());
        Trip trip = new Trip();
        Bundle bundle = getBundle(event, event.getPlanned_route().getLocation_start().getPoint(),
                event.getPlanned_route().getLocation_end().getPoint());
        bundle.putString("status", event.getStatus());
        trip.setArguments(bundle);
        // Trip replaces the base screen rather than going on the back stack, so the whole-stack
        // pop that follows removes the back-stack screens and leaves Trip showing.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_container, trip).commit();
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Builds the arguments shared by FindDriver and Trip: endpoints, route points, names, promo
     * code, the cost text, driver and trip id. getPoints() must return an ArrayList of Parcelable
     * items, or the cast throws.
     */
    private Bundle getBundle(CurrentTrip event, LatLng start, LatLng end) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("start", start);
        bundle.putParcelable("end", end);
        bundle.putParcelableArrayList("rout", (ArrayList<? extends Parcelable>) event.getPlanned_route().getPoints());
        bundle.putString("pickup", event.getPlanned_route().getLocation_start().getName());
        bundle.putString("dropoff", event.getPlanned_route().getLocation_end().getName());
        bundle.putString("promo_code", event.getPlanned_route().getCoupon_code());
        // The cost text has the form "<cost> ~ <cost_wait>", with each value passed through the
        // shared decimal format.
        bundle.putString("cost", Utils.getDecimalFormat().format(event.getPlanned_route().getCost()) + " ~ " + Utils
                .getDecimalFormat().format(event.getPlanned_route().getCost_wait()));
        bundle.putSerializable("driver", event.getDriver());
        bundle.putString("trip_id", event.getId());
        return bundle;
    }

    /**
     * Returns to the idle state. Clearing the status to "" means the next status from the server
     * differs from it and is acted on.
     */
    private void transactionBooking() {
        if (mDriverDialog != null) {
            mDriverDialog.dismiss();
        }
        App.get().setStatus("");
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_container,
                new Booking()).commit();
    }

    private void beginTransaction(Fragment fragment) {
        // The four animations are the enter, exit, pop-enter and pop-exit animations, so going
        // back plays the reverse slide.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right)
                .replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }

    private void modeDrawer() {
        // Posted to the drawer's message queue, so the toggle runs after the current event has
        // been handled.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        if (toCurentLocation) {
            // Cleared before posting, so only the first fix after the flag is set moves the
            // camera.
            toCurentLocation = false;
            EventBus.getDefault().post(new EventMoveCamera(location));
        }
        // Fixes are forwarded to subscribers only while the stored status is trip_started.
        if (App.get().getStatus().equals("trip_started")) {
            EventBus.getDefault().post(new EventLocationChanged(location));
        }
        curentLocation = location;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventTransactionBooking event) {
        transactionBooking();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventTripAlreadyExists event) {
        Toast.makeText(this, getString(R.string.trip_already_exists), Toast.LENGTH_LONG).show();
        hideProgressDialog();
    }

    /**
     * With no thread mode this uses EventBus's default posting thread. Because it updates views,
     * it must be posted from the main thread.
     */
    @Subscribe
    public void onEvent(EventSetUserInfo event) {
        setUserInfo();
    }

    @Subscribe
    public void onEvent(EventDrawerLocked event) {
        // Locked means closed and not swipeable; otherwise the drawer is unlocked.
        if (event.isLocked()) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Subscribe
    public void onEvent(EventLogin event) {
        Utils.redirectToLogin(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with close() in onStop, so the client's lifetime follows the visible period of
        // this screen.
        WebSocketClient.get();
        connect(true);
        // Registered only between onStart and onStop, so trip and location events posted while the
        // screen is stopped do not reach it.
        EventBus.getDefault().register(this);
        App.get().setOpenApp(true);
    }

    @Override
    protected void onStop() {
        // Closes the socket, disconnects location and unregisters before super.onStop().
        WebSocketClient.get().close();
        connect(false);
        EventBus.getDefault().unregister(this);
        App.get().setOpenApp(false);
        super.onStop();
    }

    private void connect(boolean connect) {
        // Uses the same check as requestLocationUpdates. Without either permission it requests
        // them and returns, on the stop call as well, so the client is neither connected nor
        // disconnected.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
            return;
        }

        if (connect) {
            mGoogleApiClient.connect();
        } else {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Location goes on with either permission, checked below; storage needs the first.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || requestCode == LOCATION_REQUEST_CODE)) {
                switch (requestCode) {
                    case LOCATION_REQUEST_CODE:
                        // Updates are requested if either permission is now granted.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED && ActivityCompat
                                .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // If connected, updates start right away with the request built in
                        // onConnected. Otherwise connecting triggers onConnected, which requests
                        // them.
                        if (mGoogleApiClient.isConnected()) {
                            LocationServices.FusedLocationApi
                                    .requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                        } else {
                            mGoogleApiClient.connect();
                        }
                        // Tells subscribers that location access is now available.
                        EventBus.getDefault().post(new EventPermissionLocation());
                        break;
                    case STORAGE_REQUEST_CODE:
                        // The storage result is only relayed, for whichever screen asked for it.
                        EventBus.getDefault().post(new EventPermissionsResult(STORAGE_REQUEST_CODE));
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery results are handled only on RESULT_OK. The camera event carries an
        // empty path and only marks its source.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case EditProfile.CAMERA:
                    EventBus.getDefault().post(new EventSelectImage("", EditProfile.CAMERA));
                    break;
                case EditProfile.GALLERY:
                    // A gallery result without a content URI is dropped without an event.
                    if (data.getData() != null) {
                        String picture_path = Utils.getPath(this, data.getData());
                        EventBus.getDefault().post(new EventSelectImage(picture_path, EditProfile.GALLERY));
                    }
                    break;
            }
        }
        // Checked outside the RESULT_OK block, so updates are retried whatever the settings screen
        // returns.
        if (requestCode == LOCATION_SOURCE_SETTINGS) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise the default back action runs only while App
        // allows it, and is ignored when it does not.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (App.get().isBackPressedEnabled()) {
            super.onBackPressed();
        }
    }

}
