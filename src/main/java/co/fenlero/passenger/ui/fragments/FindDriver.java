/*
 * Shows the waiting screen while the app looks for a driver for a trip. When the arguments mark
 * the trip as already created, the route card is hidden at once and the animation starts.
 * Otherwise a five-second cancellable countdown runs first, then EventCreateTrip is posted. Bus
 * events drive the rest: EventDriverNotFound shows a retry view that asks again after 30 seconds
 * with a higher attempt number, CreateTrip records the trip id, and DriverInAWay hands over to the
 * Trip fragment. Destroying the view while the status is still "driver_looking" cancels the known
 * trip over the socket.
 */
package co.fenlero.passenger.ui.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.models.ws.CreateTrip;
import co.fenlero.passenger.models.ws.CurrentDriverPosition;
import co.fenlero.passenger.models.ws.DriverInAWay;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.utils.WebSocketClient;
import co.fenlero.passenger.utils.events.EventCreateTrip;
import co.fenlero.passenger.utils.events.EventDrawerLocked;
import co.fenlero.passenger.utils.events.EventDriverNotFound;
import co.fenlero.passenger.views.TukTukView;
import co.fenlero.passenger.widgets.DriverAcceptedTrip;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FindDriver extends Fragment {


    /**
     * Argument keys; PICKUP, DROPOFF and COST fill the route card, and TRIP_CREATED decides
     * whether the countdown runs.
     */
    public final static String PICKUP = "pickup";
    public final static String DROPOFF = "dropoff";
    public final static String COST = "cost";
    public final static String TRIP_CREATED = "trip_created";
    public final static String PROMO_CODE = "promo_code";


    /**
     * True skips the countdown, so no EventCreateTrip is posted from this screen.
     */
    private boolean isCreatedTrip;
    private TukTukView tukTukView;
    private View pickUpDropOff;
    private TextView cancel;
    private View finding, refinding;
    private View findingDescr;
    /**
     * Delay before the first request; the cancel label counts it down in whole seconds.
     */
    private int millisInFuture = 5000;
    /**
     * How long the retry view waits before the next request.
     */
    private int millisInFutureReFind = 30000;
    /**
     * Sent with every EventCreateTrip; it starts at 1 and grows only after a not-found wait.
     */
    private int attempt = 1;

    /**
     * Comes from the "trip_id" argument or a later CreateTrip event; onDestroyView can cancel only
     * when it is set.
     */
    private String tripId;
    /**
     * Kept so the DriverInAWay handler can add the driver and trip id and pass the same bundle to
     * Trip; it stays null when no arguments were given.
     */
    private Bundle arguments;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onDestroyView compares the status against this value to decide whether leaving cancels
        // the search.
        App.get().setStatus("driver_looking");

        View view = inflater.inflate(R.layout.fragment_find_driver, null);
        tukTukView = (TukTukView) view.findViewById(R.id.tuktukview);
        pickUpDropOff = view.findViewById(R.id.viewPickUpDropOff);
        cancel = (TextView) view.findViewById(R.id.cancel);
        finding = view.findViewById(R.id.text_finding);
        refinding = view.findViewById(R.id.view_refinding);
        findingDescr = view.findViewById(R.id.booking_descr);

        // Missing keys fall back to null text and to false for TRIP_CREATED.
        if (getArguments() != null) {
            arguments = getArguments();
            tripId = arguments.getString("trip_id", null);
            isCreatedTrip = arguments.getBoolean(TRIP_CREATED, false);

            ((TextView) view.findViewById(R.id.pickUp)).setText(arguments.getString(PICKUP));
            ((TextView) view.findViewById(R.id.dropOff)).setText(arguments.getString(DROPOFF));
            ((TextView) view.findViewById(R.id.fare)).setText(getString(R.string.usd, arguments.getString(COST)));
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only goes back; any cancelling of the search happens in onDestroyView.
                getActivity().onBackPressed();
            }
        });

        if (isCreatedTrip) {
            // Duration 0 hides the card, cancel button and description at once.
            hideView(0);
            finding.setVisibility(View.VISIBLE);
            // Posting delays start() until the view has been attached and laid out.
            tukTukView.post(new Runnable() {
                @Override
                public void run() {
                    tukTukView.start();
                }
            });
        } else {
            countdown();
        }


        return view;
    }

    /**
     * Ticks every second; integer division rounds down, so 3999 ms left shows "(3)".
     */
    private void countdown() {
        new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long l) {
                // The timer keeps running after the fragment detaches, and getString needs an
                // attached fragment.
                if (getActivity() != null)
                    cancel.setText(getString(android.R.string.cancel) + " (" + l / 1000 + ")");
            }

            @Override
            public void onFinish() {
                if (getActivity() != null) {
                    tukTukView.start();
                    // The first request carries attempt 1.
                    EventBus.getDefault().post(new EventCreateTrip(attempt));
                    finding.setVisibility(View.VISIBLE);
                    // onFinish sets the "(0)" label itself.
                    cancel.setText(getString(android.R.string.cancel) + " (0)");
                    YoYo.with(Techniques.FadeIn).duration(500)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(finding);
                    // The card slides away over 500 ms while the finding text fades in.
                    hideView(500);
                }


            }
        }.start();
    }


    private void hideView(int duration) {
        YoYo.with(Techniques.SlideOutDown)
                .duration(duration)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(cancel);
        YoYo.with(Techniques.SlideOutUp)
                .duration(duration)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(pickUpDropOff);
        YoYo.with(Techniques.FadeOut)
                .duration(duration)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(findingDescr);

    }

    /**
     * Stops the animation, restores the plain Cancel label and swaps the finding text for the
     * retry view. After 30 seconds it sends the next attempt.
     */
    private void showReFindingView() {
        tukTukView.stop();
        cancel.setText(getString(android.R.string.cancel));
        refinding.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FadeOut).duration(500).interpolate(new AccelerateDecelerateInterpolator()).playOn(finding);
        YoYo.with(Techniques.SlideInUp).duration(500).playOn(cancel);
        YoYo.with(Techniques.FadeIn).duration(500).playOn(refinding);


        new CountDownTimer(millisInFutureReFind, 1000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // If the fragment has detached, no further attempt is sent.
                if (getActivity() != null) {
                    tukTukView.restart();
                    // Incremented before posting, so the first retry sends 2.
                    attempt++;
                    EventBus.getDefault().post(new EventCreateTrip(attempt));
                    YoYo.with(Techniques.FadeOut).duration(500).playOn(refinding);
                    YoYo.with(Techniques.SlideOutDown).duration(500).playOn(cancel);
                    YoYo.with(Techniques.FadeIn).duration(500).interpolate(new AccelerateDecelerateInterpolator()).playOn(finding);
                }
            }
        }.start();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final DriverInAWay event) {
        // Changing the status first stops onDestroyView from cancelling the accepted trip when
        // this view is torn down.
        App.get().setStatus("driver_in_a_way");
        // The Trip fragment gets the pickup, dropoff and cost already in the bundle, plus the
        // driver and trip id.
        arguments.putSerializable("driver", event.getDriver());
        arguments.putString("trip_id", event.getId());

        Trip trip = new Trip();
        trip.setArguments(arguments);

        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_main_container, trip)
                .commit();
        getActivity().onBackPressed();
        ((MainActivity) getActivity()).mDriverDialog = new DriverAcceptedTrip(getActivity(), event.getDriver());
        ((MainActivity) getActivity()).mDriverDialog.show();

        // Posted on the main thread a second later; an arrive time of 3 becomes 180.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // DriverInAWay gives minutes; CurrentDriverPosition takes seconds, as the socket sends them.
                EventBus.getDefault().post(new CurrentDriverPosition(event.getDriver_arrive_time() * 60, event.getDriver_coords()));
            }
        }, 1000);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventDriverNotFound event) {
        // Ignored while detached, so no retry timer starts.
        if (getActivity() != null)
            showReFindingView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CreateTrip ct) {
        // Puts the status back to searching, so leaving now cancels the new trip.
        App.get().setStatus("driver_looking");
        tripId = ct.getId();

    }

    /**
     * Events reach this fragment only between onStart and onStop; anything posted while it is
     * stopped is not delivered here.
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
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels only with a known trip id while still searching. Clearing the status stops a
        // second cancel.
        if (tripId != null && App.get().getStatus().equals("driver_looking")) {
            WebSocketClient.get().cancelTrip(tripId, "passenger_cancel_search", null);
            App.get().setStatus("");
        }
        // Unlocks the drawer whenever the view goes, whatever the trip state.
        EventBus.getDefault().post(new EventDrawerLocked(false));

    }
}
