package co.fenlero.passenger.ui.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.TextView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.events.EventSelectAddress;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.greenrobot.eventbus.EventBus;

/**
 * Picks an address by moving a map under a fixed pin. Shown by ChooseAddress with its own
 * arguments ("location", "isDropOff"); the place under the pin is looked up each time the camera
 * stops, and confirming it works like tapping a row of the list.
 */
public class ChooseAddressOnMap extends DialogFragment implements OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener, View.OnClickListener {

    private GoogleMap mMap;
    private Location location;
    private boolean isDropOff;
    /**
     * The address under the pin; null while it is looked up or when none was found.
     */
    private EventSelectAddress selected;

    private TextView name, fullName;
    private View confirm;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_address_on_map, container, false);
        name = (TextView) view.findViewById(R.id.name);
        fullName = (TextView) view.findViewById(R.id.fullName);
        confirm = view.findViewById(R.id.confirm);

        if (getArguments() != null) {
            location = getArguments().getParcelable(ChooseAddress.LOCATION);
            isDropOff = getArguments().getBoolean(ChooseAddress.IS_DROPOFF, false);
        }
        ((TextView) view.findViewById(R.id.title))
                .setText(getString(isDropOff ? R.string.choose_dropoff : R.string.choose_pickup));
        ((ImageView) view.findViewById(R.id.icon))
                .setImageResource(isDropOff ? R.drawable.ic_drop_off_point : R.drawable.ic_pick_up_point);

        // A map fragment in a dialog's layout would land in the activity's fragment manager, so it
        // is added to this dialog's own.
        SupportMapFragment mapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        mapFragment.getMapAsync(this);

        confirm.setEnabled(false);
        confirm.setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnCameraIdleListener(this);
        // Without a known location the map stays where it starts and the user moves it.
        if (location != null) {
            CameraPosition camPos = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .zoom(16)
                    .build();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
        }
    }

    @Override
    public void onCameraIdle() {
        // An idle posted after the dialog closed has nothing to show on.
        if (mMap == null || getActivity() == null)
            return;
        selected = null;
        confirm.setEnabled(false);
        name.setText("");
        fullName.setText(getString(R.string.on_map_searching));
        // Replies can overlap when the map is moved quickly; the last one to arrive is shown.
        RestHelper.get().getAddress(getContext(), mMap.getCameraPosition().target, new ValueCallback<EventSelectAddress>() {
            @Override
            public void onReceiveValue(EventSelectAddress eventSelectAddress) {
                if (getActivity() == null)
                    return;
                selected = eventSelectAddress;
                if (eventSelectAddress != null) {
                    name.setText(eventSelectAddress.getName());
                    fullName.setText(eventSelectAddress.getAddress());
                    confirm.setEnabled(true);
                } else {
                    name.setText("");
                    fullName.setText(getString(R.string.on_map_no_address));
                    confirm.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm:
                if (selected != null) {
                    FragmentActivity activity = getActivity();
                    // Posted as a tapped row posts it; the picker then closes with this dialog.
                    EventBus.getDefault().post(selected);
                    dismiss();
                    activity.onBackPressed();
                }
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }
}
