/*
 * Shows one past trip from the ItemHistory passed under ITEM: driver, plate, rating, route, time,
 * date, booking id, avatar and fare. A cancelled trip shows a zero estimated fare and hides the
 * rating, fare and charge rows. Any other trip shows its real cost as both fare and charge. With a
 * promo, the charge becomes the discounted cost and an extra row shows the amount saved. Back goes
 * to the previous screen; Report opens on top with this trip's id.
 */
package co.fenlero.passenger.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.models.rest.ItemHistory;
import co.fenlero.passenger.utils.Utils;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class HistoryDetails extends Fragment implements View.OnClickListener {
    public final static String ITEM = "item";
    private ItemHistory itemHistory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_details, null);

        if (getArguments() != null) {
            // One formatter shared by every amount on this screen.
            DecimalFormat df = Utils.getDecimalFormat();
            itemHistory = (ItemHistory) getArguments().getSerializable(ITEM);

            if (itemHistory != null) {
                ((TextView) view.findViewById(R.id.name)).setText(itemHistory.getDriver().getName());
                ((TextView) view.findViewById(R.id.plate_number)).setText(itemHistory.getDriver().getLicense_plate());
                ((TextView) view.findViewById(R.id.you_rated)).setText(getString(R.string.you_rated, itemHistory.getRating_by_passenger()));
                ((TextView) view.findViewById(R.id.pickUp)).setText(itemHistory.getPlanned_route().getLocation_from().getName());
                ((TextView) view.findViewById(R.id.dropOff)).setText(itemHistory.getPlanned_route().getLocation_to().getName());
                ((TextView) view.findViewById(R.id.time)).setText(itemHistory.getTime());
                ((TextView) view.findViewById(R.id.date)).setText(itemHistory.getDate());
                ((TextView) view.findViewById(R.id.booking_id)).setText(itemHistory.getId());

                // The avatar loads only for a non-empty URL; if loading fails, the default picture
                // shows.
                if (itemHistory.getDriver().getAvatar_url() != null && !itemHistory.getDriver().getAvatar_url().equals(""))
                    Picasso.with(getContext())
                            .load(itemHistory.getDriver().getAvatar_url())
                            .error(R.drawable.ic_default_picture_profile)
                            .into((ImageView) view.findViewById(R.id.avatar));

                // Cancelled trips show 0.00 as the estimate and hide everything tied to a charge.
                if (itemHistory.isCancelled()) {

                    ((TextView) view.findViewById(R.id.estimated_fare_text)).setText(getString(R.string.usd, "0.00"));
                    view.findViewById(R.id.cancelled).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.estimatedFare).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.you_rated).setVisibility(View.GONE);
                    view.findViewById(R.id.line).setVisibility(View.GONE);
                    view.findViewById(R.id.charge).setVisibility(View.GONE);
                    view.findViewById(R.id.fare).setVisibility(View.GONE);
                    view.findViewById(R.id.text_fare).setVisibility(View.GONE);


                } else {
                    ((TextView) view.findViewById(R.id.text_fare)).setText(getString(R.string.usd, df.format(itemHistory.getReal_route().getCost())));
                    ((TextView) view.findViewById(R.id.text_charge)).setText(getString(R.string.usd, df.format(itemHistory.getReal_route().getCost())));
                }

                // The flag comes from the planned route's code, but the amounts come from the real
                // route. For example, a cost of 5.00 and a discount cost of 4.00 show a 4.00
                // charge and a line of " - " plus 1.00 in the currency format.
                if (!itemHistory.isCancelled() && itemHistory.isPromo()) {
                    view.findViewById(R.id.promoCode).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.text_promo).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.text_charge)).setText(getString(R.string.usd, df.format(itemHistory.getReal_route().getDiscount_cost())));
                    ((TextView) view.findViewById(R.id.promoCode)).setText(getString(R.string.promo_code) + " - " + itemHistory.getReal_route().getDiscount_code());
                    ((TextView) view.findViewById(R.id.text_promo)).setText(" - " +
                            getString(R.string.usd, df.format(itemHistory.getReal_route().getCost() - itemHistory.getReal_route().getDiscount_cost())));


                }
            }
        }

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.report).setOnClickListener(this);


        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                getActivity().onBackPressed();

                break;
            case R.id.report:
                // Report reads the trip id under "id_trip" and opens on top with a back stack
                // entry, so back returns here.
                Report report = new Report();
                Bundle bundle = new Bundle();
                bundle.putSerializable("id_trip", itemHistory.getId());
                report.setArguments(bundle);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right)
                        .add(R.id.fragment_container, report)
                        .addToBackStack(null)
                        .commit();
                break;
        }

    }

}
