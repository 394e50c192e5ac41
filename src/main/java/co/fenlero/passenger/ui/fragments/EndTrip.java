/*
 * Shows the trip summary after a trip ends and collects the passenger's rating. onCreateView locks
 * the drawer, sets the app status to "trip_finished" and disables back presses; onDestroyView
 * undoes all three. It fills in the end time, date, fare, charge, an optional promo line and the
 * driver's avatar from the driver and FinishTrip arguments. The rating bar enables sending and
 * swaps the driver's avatar for the comment box. Sending posts a TripRating, and any server
 * response clears the whole back stack.
 */
package co.fenlero.passenger.ui.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.models.rest.TripRating;
import co.fenlero.passenger.models.ws.Driver;
import co.fenlero.passenger.models.ws.FinishTrip;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;
import co.fenlero.passenger.utils.events.EventDrawerLocked;
import co.fenlero.passenger.widgets.MoreDetails;

import com.daimajia.androidanimations.library.Techniques;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EndTrip extends Fragment implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {
    /**
     * Argument key under which the FinishTrip is stored.
     */
    public static final String INFO = "info";
    private AppCompatRatingBar ratingBar;
    private View send;
    private EditText thoughts;
    private Driver driver;
    private TextView description;
    private ImageView avatar;
    private FinishTrip info;
    /**
     * The arguments are kept because onClick later reads pickup and dropoff from them.
     */
    private Bundle arguments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_end_trip, null);

        // The drawer is locked and back presses disabled while the summary is shown; onDestroyView
        // posts the opposite values.
        EventBus.getDefault().post(new EventDrawerLocked(true));
        App.get().setStatus("trip_finished");
        App.get().setBackPressedEnabled(false);

        send = view.findViewById(R.id.send);
        avatar = (ImageView) view.findViewById(R.id.avatar);
        description = (TextView) view.findViewById(R.id.description);
        thoughts = (EditText) view.findViewById(R.id.thoughts);
        ratingBar = (AppCompatRatingBar) view.findViewById(R.id.ratingBar);

        DecimalFormat df = Utils.getDecimalFormat();

        // The incoming timestamp is read as UTC. Z expects an offset such as +0000, and any other
        // form falls into the ParseException branch. Its six-digit fraction is microseconds, cut
        // to milliseconds before parsing.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // format2 gives a 12-hour time with AM/PM and a trailing comma. format3 gives the day
        // without a leading zero, the full month name and a four-digit year. Neither is set to
        // UTC, so the time shown is in the device's default zone.
        DateFormat format2 = new SimpleDateFormat("hh:mm a,", Locale.US);
        DateFormat format3 = new SimpleDateFormat("d MMMM yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Without arguments, the summary fields keep their layout text.
        if (getArguments() !=null) {
            arguments = getArguments();
            driver = (Driver) arguments.getSerializable("driver");
            info = (FinishTrip) arguments.getSerializable(INFO);

            try {
                // On a ParseException the stack trace is printed and the time and date views keep
                // their layout text.
                Date date = format.parse(Utils.toMilliseconds(info.getTrip_end_at()));
                ((TextView)view.findViewById(R.id.time)).setText(format2.format(date));
                ((TextView)view.findViewById(R.id.date)).setText(format3.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }


            ((TextView)view.findViewById(R.id.text_fare)).setText(getString(R.string.usd, df.format(info.getCost())));
            ((TextView)view.findViewById(R.id.text_charge)).setText(arguments.getString("promo_code") == null ? getString(R.string.usd, df.format(info.getCost())) : getString(R.string.usd, df.format(info.getDiscount_cost())));
            // With a promo code, the charge line above shows the discounted cost. The promo rows
            // are made visible with the code and the discount part prefixed by "-".
            if (arguments.getString("promo_code") !=null) {
                view.findViewById(R.id.promoCode).setVisibility(View.VISIBLE);
                view.findViewById(R.id.text_promo).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.promoCode)).setText(getString(R.string.promo_code) + " - " + arguments.getString("promo_code"));
                ((TextView)view.findViewById(R.id.text_promo)).setText("-" + getString(R.string.usd, df.format(info.getDiscount_part())));
            }

            if (driver.getAvatar_url() != null && ! driver.getAvatar_url().equals("")) {
                Picasso.with(getContext()).load(driver.getAvatar_url()).error(R.drawable.ic_default_picture_profile).into((ImageView) view.findViewById(R.id.avatar));
            }
        }


        // Layer 0 is the background, 1 the secondary progress and 2 the progress. Filled stars are
        // drawn white and empty ones take the fixed hex tint.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(Color.parseColor("#ccb100"), PorterDuff.Mode.SRC_ATOP);

        view.findViewById(R.id.more_details).setOnClickListener(this);
        ratingBar.setOnRatingBarChangeListener(this);
        send.setOnClickListener(EndTrip.this);
        return view;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // A positive rating enables send, fades in the comment box and hides the avatar. Clearing
        // it back to 0 reverses each of these steps.
        if (rating > 0) {
            send.setEnabled(true);
            if (thoughts.getVisibility() == View.GONE) Utils.showView(Techniques.FadeIn, thoughts);
            if (avatar.getVisibility() == View.VISIBLE) avatar.setVisibility(View.GONE);
            description.setText(getString(R.string.feedback2));
        }
        else {
            send.setEnabled(false);
            Utils.hideView(Techniques.FadeOut, thoughts);
            Utils.showView(Techniques.FadeIn, avatar);
            description.setText(getString(R.string.feedback));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.more_details:
                // Pickup and dropoff default to "" when the arguments lack them.
                new MoreDetails(getActivity(), info.getTrip(), arguments.getString("pickup", ""), arguments.getString("dropoff", "")).show();
                break;
            case R.id.send:
                // Sends the rating, the trimmed comment, the passenger id and the trip id with a
                // "Token " authorization header. Any HTTP response, error codes included, pops the
                // entire back stack. A network failure only shows a toast and stays here, so the
                // user can send again.
                RestHelper
                        .get()
                        .apiRest
                        .tripRating("Token " + AccountTookxi.get().getToken()
                                , new TripRating( ratingBar.getRating(), thoughts.getText().toString().trim(), AccountTookxi.get().getId(), info.getTrip()))
                        .enqueue(new Callback<TripRating>() {
                            @Override
                            public void onResponse(Call<TripRating> call, Response<TripRating> response) {
                                // Skips a reply that arrives after the fragment has detached,
                                // since no fragment manager is available then.
                                if (getActivity() != null) {
                                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }
                            }

                            @Override
                            public void onFailure(Call<TripRating> call, Throwable t) {
                                Utils.showToastCheckNetwork();
                            }
                        });
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unlocks the drawer, re-enables back presses and clears the status set in onCreateView.
        EventBus.getDefault().post(new EventDrawerLocked(false));
        App.get().setBackPressedEnabled(true);
        App.get().setStatus("");
    }
}
