/*
 * Shows the assigned driver and the trip during a booking, filled from a Driver object and pickup,
 * dropoff and cost strings in the arguments. The title and the cancel button follow the trip
 * status held by App. Cancel asks for confirmation and then replaces this screen with CancelTrip,
 * handing it the same argument bundle.
 */
package co.fenlero.passenger.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.models.ws.Driver;

import com.squareup.picasso.Picasso;

public class DriverDetails extends Fragment implements View.OnClickListener {

    /**
     * Kept so the confirmation handler can pass the same bundle to CancelTrip; it stays null when
     * the fragment has no arguments.
     */
    private Bundle arguments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_details, null);

        if(getArguments() != null) {
            arguments = getArguments();
            // When arguments are present they must hold a Driver under "driver", since its fields
            // are read right away.
            Driver driver = (Driver) arguments.getSerializable("driver");
            ((TextView) view.findViewById(R.id.name)).setText(driver.getName());
            ((TextView) view.findViewById(R.id.plate_number)).setText(driver.getLicense_plate());
            ((TextView) view.findViewById(R.id.pickUp)).setText(getArguments().getString("pickup"));
            ((TextView) view.findViewById(R.id.dropOff)).setText(getArguments().getString("dropoff"));
            ((TextView) view.findViewById(R.id.fare)).setText(getString(R.string.usd, getArguments().getString("cost")));
            // Statuses other than "driver_arrived" and "trip_started" keep the title from the
            // layout.
            if(App.get().getStatus().equals("driver_arrived")) {
                ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.driver_arrived));
            }
            if(App.get().getStatus().equals("trip_started")) {
                ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.in_transit));
                // Once the trip has started, the cancel button is hidden.
                view.findViewById(R.id.cancel).setVisibility(View.GONE);
            }
            // An empty or null avatar URL leaves the layout image; a failed load shows the default
            // profile picture.
            if(driver.getAvatar_url() != null && !driver.getAvatar_url().equals("")) {
                Picasso.with(getContext()).load(driver.getAvatar_url()).error(R.drawable.ic_default_picture_profile).into((ImageView) view.findViewById(R.id.avatar));
            }
        }

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        return view;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back :
                getActivity().onBackPressed();
                break;
            case R.id.cancel :
                // Closing the dialog does nothing; only the positive button opens the cancel
                // screen.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.are_you_sure))
                        .setMessage(getString(R.string.cancel_booking_arlet))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                CancelTrip cancelTrip = new CancelTrip();
                                cancelTrip.setArguments(arguments);
                                // Replacing with a back stack entry lets back return to the driver
                                // details, with the reverse animations.
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right)
                                        .replace(R.id.fragment_container, cancelTrip, null)
                                        .addToBackStack(null)
                                        .commit();
                            }
                        })
                        .setNegativeButton(getString(R.string.close), null)
                        .show();
                break;
        }
    }
}
