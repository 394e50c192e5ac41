/*
 * A screen where the user picks, replaces or removes the saved home or work address. On creation
 * it reads from its arguments whether it edits the home address, shows the stored address of that
 * kind if there is one, and requests places within 2000 of the passed location. Non-blank text in
 * the input switches the list to autocomplete predictions, and clearing the text brings back the
 * nearby places. Tapping a row saves that place as a favorite through the REST API, stores it in
 * the account, posts it on the EventBus and goes back, while the remove label deletes the stored
 * favorite. The isAutocomplete flag decides which raw result list a tapped row index points into.
 */
package co.fenlero.passenger.ui.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.adapters.ChooseAddressAdapter;
import co.fenlero.passenger.models.Address;
import co.fenlero.passenger.models.Places;
import co.fenlero.passenger.models.PlacesDetails;
import co.fenlero.passenger.models.PlacesNearby;
import co.fenlero.passenger.models.rest.FavoriteLocation;
import co.fenlero.passenger.models.ws.LocationFull;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChooseHomeWorkAddress extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

    public static final String IS_HOME = "isHome";
    /**
     * Key for the Location parcelable read in onCreateView, which reads it with the same literal
     * string.
     */
    public static final String LOCATION = "location";

    /**
     * True when editing the home address, false for work; it picks the labels, the icon, which
     * account field is read and written and the "home" or "work" type sent to the server, and
     * stays false when no arguments are given.
     */
    private boolean isHome;
    /**
     * True while an address is shown as selected; the remove click clears it before the delete
     * request, a failed delete sets it again, and clearing the input shows the selected view again
     * only while it is true.
     */
    private boolean isAdded = false;
    /**
     * True while the input holds non-blank text, so that clicks and late replies use the
     * autocomplete predictions instead of the nearby places.
     */
    private boolean isAutocomplete = false;

    private EditText input;
    private View selectedAddress;

    private TextView remove;
    private TextView name;
    private TextView fullName;
    private ListView listPlaces;

    /**
     * Rows shown by the adapter; each reply clears and refills this list and then calls
     * notifyDataSetChanged, and the field is not reassigned after onCreateView.
     */
    private List<Address> places;
    private ChooseAddressAdapter adapter;

    /**
     * Raw results kept so onItemClick can map a row position back to a place id and geometry; row
     * i in places comes from entry i of whichever list is active.
     */
    private List<PlacesNearby.Place> nearbyPlaces;
    private List<Places.Place> autocompletePlaces;
    /**
     * Stays null when the arguments carry no location, and then getNearbyPlaces sends no request.
     */
    private Location curentLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_home_work_address, null);

        input = (EditText) view.findViewById(R.id.input);
        selectedAddress = view.findViewById(R.id.selectedAddress);
        remove = (TextView) view.findViewById(R.id.remove);
        name = (TextView) view.findViewById(R.id.name);
        fullName = (TextView) view.findViewById(R.id.fullName);
        listPlaces = (ListView) view.findViewById(R.id.listPlaces);

        places = new ArrayList<>();
        adapter = new ChooseAddressAdapter(getActivity(), places, false);
        listPlaces.setAdapter(adapter);

        // Without arguments the labels and icon keep the layout defaults and no stored address is
        // shown.
        if(getArguments() != null) {
            isHome = getArguments().getBoolean(IS_HOME);
            curentLocation = getArguments().getParcelable("location");
            Address homeAddress = AccountTookxi.get().getHomeAddress();
            Address workAddress = AccountTookxi.get().getWorkAddress();
            if(isHome) {
                input.setHint(getString(R.string.add_home_address));
                remove.setText(getString(R.string.remove_home));
                if(homeAddress != null) {
                    // Hides the list and sets isAdded, so the stored address is shown in place of
                    // the nearby list.
                    showSelectedAddress(homeAddress);
                }
            } else {
                input.setHint(getString(R.string.add_work_address));
                remove.setText(getString(R.string.remove_work));
                ((ImageView) view.findViewById(R.id.img)).setImageResource(R.drawable.ic_work);
                if(workAddress != null) {
                    showSelectedAddress(workAddress);
                }
            }
        }

        remove.setOnClickListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);

        input.addTextChangedListener(this);

        // Any focus change, gained or lost, hides the soft keyboard.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

            }
        });

        listPlaces.setOnItemClickListener(this);

        // Runs on every view creation and does nothing when no location was passed.
        getNearbyPlaces();

        return view;
    }

    //get nearby places from server
    private void getNearbyPlaces() {
        if(curentLocation != null) {
            RestHelper.get().apiGoogle.nearbySearch(getActivity().getString(R.string.google_server_key),
                    curentLocation.getLatitude() + "," + curentLocation.getLongitude(),
                    "2000",
                    Locale.getDefault().getLanguage())
                    .enqueue(new Callback<PlacesNearby>() {
                        @Override
                        public void onResponse(Call<PlacesNearby> call, Response<PlacesNearby> response) {
                            // The reply can arrive after the fragment is detached. getString and
                            // getActivity would then fail, so the reply is dropped.
                            // A reply that comes after typing has begun would list places the
                            // clicks don't index, so it is dropped too.
                            if(getActivity() == null || response.body() == null || isAutocomplete) {
                                return;
                            }
                            // Stored before the rows are rebuilt, so row positions match entries
                            // in nearbyPlaces.
                            nearbyPlaces = response.body().getResults();
                            places.clear();
                            for (PlacesNearby.Place p : response.body().getResults()) {
                                Location place = new Location("place");
                                place.setLatitude(p.getGeometry().getLocation().getLat());
                                place.setLongitude(p.getGeometry().getLocation().getLng());
                                // The distance label is meters divided by 1000 with one decimal,
                                // e.g. 1534 m gives "1.5" plus the km string; String.format uses
                                // the default locale, so the decimal mark may be a comma.
                                places.add(new Address("", p.getPlace_id(), p.getGeometry().getLocation(), String.format("%.1f", curentLocation.distanceTo(place) / 1000.0) + getString(R.string.km), p.getName(), p.getVicinity(), false));
                            }
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(Call<PlacesNearby> call, Throwable t) {
                            // The list keeps whatever rows it already had.
                            Utils.showToastCheckNetwork();
                        }
                    });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Whitespace-only text counts as empty and takes the nearby branch.
        if(charSequence.toString().trim().length() > 0) {
            showListAddresses();
            // Set before the request is sent, so a nearby reply that is still pending gets dropped
            // when it arrives.
            isAutocomplete = true;
            //get list places from server
            RestHelper.get().apiGoogle.autocompletePlace(getActivity().getString(R.string.google_server_key), charSequence.toString().trim())
                    .enqueue(new Callback<Places>() {
                        @Override
                        public void onResponse(Call<Places> call, Response<Places> response) {
                            // Dropped too once the input is cleared, when clicks index the nearby
                            // places.
                            if(getActivity() == null || response.body() == null || !isAutocomplete) {
                                return;
                            }
                            autocompletePlaces = response.body().getPredictions();
                            places.clear();
                            for (Places.Place p : response.body().getPredictions()) {
                                // The row name is the description up to its first comma, e.g.
                                // "Main St, Springfield" gives "Main St"; predictions carry no
                                // coordinates, so the location is null here.
                                places.add(new Address("", "", null, "", p.getDescription().split(",")[0], p.getDescription(), false));
                            }
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(Call<Places> call, Throwable t) {

                        }
                    });
        } else {
            // With no address selected the list stays visible and is refilled by the nearby
            // request below.
            if(isAdded) {
                listPlaces.setVisibility(View.GONE);
                selectedAddress.setVisibility(View.VISIBLE);
            }
            isAutocomplete = false;
            // Asks for the nearby places again each time the input becomes blank.
            getNearbyPlaces();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    //show selected address
    private void showSelectedAddress(Address address) {
        name.setText(address.getName());
        fullName.setText(address.getFullName());
        listPlaces.setVisibility(View.GONE);
        selectedAddress.setVisibility(View.VISIBLE);
        isAdded = true;
    }

    //show list place
    private void showListAddresses() {
        listPlaces.setVisibility(View.VISIBLE);
        selectedAddress.setVisibility(View.GONE);
    }

    //save address to web service
    private void saveAddress(final Address address, String place_id) {
        // address.getLocation() is read here, so the address must carry coordinates; both callers
        // in onItemClick pass a place's geometry location.
        LocationFull locationFull = new LocationFull(place_id,
                address.getName(),
                address.getFullName(),
                new co.fenlero.passenger.models.ws.Location(address.getLocation().getLat(), address.getLocation().getLng()));
        // The account token goes in the header with the "Token " prefix, and isHome picks the
        // favorite type.
        RestHelper.get().apiRest.addFavorite("Token " + AccountTookxi.get().getToken(), new FavoriteLocation(null, isHome ? "home" : "work", locationFull)).enqueue(new Callback<FavoriteLocation>() {
            @Override
            public void onResponse(Call<FavoriteLocation> call, Response<FavoriteLocation> response) {
                if(getActivity() == null || response.body() == null) {
                    return;
                }
                // The id returned by the server is kept on the address so deleteAddress can later
                // send it.
                address.setId(response.body().getId());
                if(isHome) {
                    AccountTookxi.get().setHomeAddress(address);
                } else {
                    AccountTookxi.get().setWorkAddress(address);
                }
                // Subscribers get the saved Address before the screen goes back.
                EventBus.getDefault().post(address);
                getActivity().onBackPressed();
            }

            @Override
            public void onFailure(Call<FavoriteLocation> call, Throwable t) {
                Utils.showToastCheckNetwork();
            }
        });
    }

    //delete address from web service
    private void deleteAddress() {
        // Reads the id of the stored address of the current kind, so it expects that address to be
        // set in the account.
        RestHelper.get().apiRest.deleteFavorite("Token " + AccountTookxi.get().getToken(), isHome ? AccountTookxi.get().getHomeAddress().getId() :
                AccountTookxi.get().getWorkAddress().getId()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // An error status leaves the address stored and selected.
                if(!response.isSuccessful()) {
                    isAdded = true;
                    return;
                }
                if(isHome) {
                    AccountTookxi.get().setHomeAddress(null);
                } else {
                    AccountTookxi.get().setWorkAddress(null);
                }
                // After removal, an Address with empty text fields and a null location is posted
                // to subscribers.
                EventBus.getDefault().post(new Address("", "", null, "", "", "", false));
                // Shows the list so a new address can be picked; isAdded stays false, as the
                // remove click left it.
                showListAddresses();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                isAdded = true;
                Utils.showToastCheckNetwork();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The flag tells which raw list the row position indexes, matching the rows the adapter
        // last showed.
        if(isAutocomplete) {
            // A position past the stored results, or no results yet, makes the click do nothing.
            if(autocompletePlaces == null || autocompletePlaces.size() <= i) {
                return;
            }
            // Predictions have no coordinates, so a details request fetches the geometry and
            // formatted address before saving.
            RestHelper.get().apiGoogle.detailsPlace(getString(R.string.google_server_key), autocompletePlaces.get(i).getPlace_id(), Locale.getDefault().getLanguage()).
                    enqueue(new Callback<PlacesDetails>() {
                        @Override
                        public void onResponse(Call<PlacesDetails> call, Response<PlacesDetails> response) {
                            if(getActivity() == null || response.body() == null) {
                                return;
                            }
                            PlacesDetails.Result place = response.body().getResult();
                            Address address = new Address("", place.getPlace_id(), place.getGeometry().getLocation(), "", place.getName(), place.getFormatted_address(), false);
                            saveAddress(address, place.getPlace_id());
                        }

                        @Override
                        public void onFailure(Call<PlacesDetails> call, Throwable t) {
                            Utils.showToastCheckNetwork();
                        }
                    });
        } else {
            // Nearby places already carry geometry, so the address is saved without another
            // request.
            if(nearbyPlaces == null || nearbyPlaces.size() <= i) {
                return;
            }
            PlacesNearby.Place place = nearbyPlaces.get(i);
            Address address = new Address("", place.getPlace_id(), place.getGeometry().getLocation(), "", place.getName(), place.getVicinity(), false);
            saveAddress(address, place.getPlace_id());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.remove:
                // Cleared before the delete request; a failed delete sets it back to true.
                isAdded = false;
                deleteAddress();
                break;
        }
    }
}
