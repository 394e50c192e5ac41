/*
 * Lets the user pick a pickup or drop-off address from a search box, two tabs, or a map dialog.
 * Results live in public static lists. The places list holds the rows to show, built either from a
 * nearby search around the location argument or, once text is typed, from autocomplete
 * predictions, and every rebuild is followed by an EventDataSetChanged post. The isAutocomplete
 * flag records which source is current, so a late reply from the other source is dropped.
 * Favourite place ids in favoritesPlacesId mark matching rows, and listeners in both directions
 * keep the tab bar and the ViewPager in step.
 */
package co.fenlero.passenger.ui.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.adapters.AddressPagerAdapter;
import co.fenlero.passenger.models.Address;
import co.fenlero.passenger.models.Places;
import co.fenlero.passenger.models.PlacesNearby;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;
import co.fenlero.passenger.utils.events.EventDataSetChanged;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChooseAddress extends Fragment implements TextWatcher, TabLayout.OnTabSelectedListener {

    /**
     * These statics are shared by every instance. The places lists, favoritesPlacesId and
     * isAutocomplete are re-created or reset in onCreateView, while isDropOff keeps its last value
     * when no arguments are passed.
     */
    public static boolean isAutocomplete, isDropOff;
    /**
     * Raw results from the last accepted nearby or autocomplete reply, in the same order they were
     * converted into places.
     */
    public static List<PlacesNearby.Place> nearbyPlaces;
    public static List<Places.Place> autocompletePlaces;
    public static List<Address> places;
    public static List<Address> placesFavourites;
    /**
     * Maps a place id to the id of its favourite record; a non-null value marks the place as a
     * favourite.
     */
    public static HashMap<String, String> favoritesPlacesId;
    /**
     * Argument keys: LOCATION holds the Location used for the nearby search and for distances, and
     * IS_DROPOFF chooses the hint and defaults to false.
     */
    public static final String LOCATION = "location";
    public static final String IS_DROPOFF = "isDropOff";
    private EditText input;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Stays null without the LOCATION argument, and then no nearby search is made.
     */
    private Location curentLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_choose_address, null);
        input = (EditText) view.findViewById(R.id.input);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        places = new ArrayList<>();
        placesFavourites = new ArrayList<>();
        favoritesPlacesId = new HashMap<>();
        isAutocomplete = false;
        if (getArguments() != null) {
            curentLocation = getArguments().getParcelable(LOCATION);
            isDropOff = getArguments().getBoolean(IS_DROPOFF, false);
            if (isDropOff) {
                input.setHint(getString(R.string.choose_dropoff));
            } else {
                input.setHint(getString(R.string.choose_pickup));
            }
        }
        // The first tab uses item_tab exactly as inflated; the second sets the favourites icon and
        // label.
        tabLayout.addTab(
                tabLayout.newTab().setCustomView(getActivity().getLayoutInflater().inflate(R.layout.item_tab, null)));

        View tabView = getActivity().getLayoutInflater().inflate(R.layout.item_tab, null);
        ((ImageView) tabView.findViewById(R.id.img)).setImageResource(R.drawable.ic_tab_item_favourites);
        ((TextView) tabView.findViewById(R.id.text)).setText(getString(R.string.favourites));
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabView));

        tabLayout.addOnTabSelectedListener(this);
        viewPager.setAdapter(new AddressPagerAdapter(getChildFragmentManager()));
        // Pager swipes move the tab selection through this listener, and onTabSelected moves the
        // pager back.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        input.addTextChangedListener(this);
        // Hides the soft keyboard on every focus change, whether the field gains or loses focus.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean b) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        view.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ChooseAddressOnMap chooseAddressOnMap = new ChooseAddressOnMap();
                // The map dialog receives this fragment's arguments, so it sees the same location
                // and drop-off flag.
                chooseAddressOnMap.setArguments(getArguments());
                chooseAddressOnMap.show(getChildFragmentManager(), "choseAddress");
            }
        });
        getNearbyPlaces();
        return view;
    }

    /**
     * Does nothing without a location. Otherwise it sends the coordinates as "lat,lng" with the
     * device language, and an accepted reply replaces places.
     */
    private void getNearbyPlaces() {
        if (curentLocation != null) {
            RestHelper.get().apiGoogle
                    .nearbySearch(getActivity().getString(R.string.google_server_key),
                            curentLocation.getLatitude() + "," + curentLocation.getLongitude(), "2000",
                            Locale.getDefault().getLanguage())
                    .enqueue(new Callback<PlacesNearby>() {
                        @Override
                        public void onResponse(Call<PlacesNearby> call, Response<PlacesNearby> response) {
                            // Dropped once typing has begun, when clicks index the predictions.
                            if (getActivity() != null && response.body() != null && !isAutocomplete) {
                                nearbyPlaces = response.body().getResults();
                                // Places is cleared and rebuilt so its order matches nearbyPlaces.
                                places.clear();
                                for (PlacesNearby.Place p : response.body().getResults()) {
                                    Location place = new Location("place");
                                    place.setLatitude(p.getGeometry().getLocation().getLat());
                                    place.setLongitude(p.getGeometry().getLocation().getLng());
                                    // distanceTo returns meters, so 1534 m becomes 1.534 and
                                    // "%.1f" yields "1.5" before the km suffix. The format uses
                                    // the default locale, so the decimal separator may be a comma.
                                    places.add(new Address("", p.getPlace_id(), p.getGeometry().getLocation(),
                                            String.format("%.1f",
                                                    curentLocation.distanceTo(place) / 1000.0) + getString(R.string.km),
                                            p.getName(), p.getVicinity(), false));
                                }
                                checkFavoriteAddreesses();
                                EventBus.getDefault().post(new EventDataSetChanged());
                            }
                        }

                        // A failed nearby search only shows a toast.
                        @Override public void onFailure(Call<PlacesNearby> call, Throwable t) {
                            Utils.showToastCheckNetwork();
                        }
                    });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Blank or whitespace-only text returns to nearby mode. Other text sets the flag before
        // the request, so nearby replies arriving after this point are dropped.
        if (charSequence.toString().trim().length() > 0) {
            isAutocomplete = true;
            // Every text change sends a new request with the trimmed text, and earlier requests
            // are not cancelled; each accepted reply overwrites places.
            RestHelper.get().apiGoogle
                    .autocompletePlace(getActivity().getString(R.string.google_server_key), charSequence.toString().trim())
                    .enqueue(new Callback<Places>() {
                        @Override
                        public void onResponse(Call<Places> call, Response<Places> response) {
                            // Dropped once the input is cleared, when clicks index the nearby
                            // places.
                            if (getActivity() != null && response.body() != null && isAutocomplete) {
                                autocompletePlaces = response.body().getPredictions();
                                places.clear();
                                for (Places.Place p : response.body().getPredictions()) {
                                    // Predictions carry no location or distance. The name is the
                                    // text before the first comma, so "Main St, Springfield" gives
                                    // "Main St", and a description without a comma is used whole.
                                    places.add(new Address("", p.getPlace_id(), null, "", p.getDescription().split(",")[0],
                                            p.getDescription(), false));
                                }
                                checkFavoriteAddreesses();
                                EventBus.getDefault().post(new EventDataSetChanged());
                            }
                        }

                        // Autocomplete failures are ignored silently, unlike nearby failures.
                        @Override public void onFailure(Call<Places> call, Throwable t) {

                        }
                    });
        } else {
            // Clearing the text switches back and fetches nearby places again, but only if a
            // location exists.
            isAutocomplete = false;
            getNearbyPlaces();
        }
    }

    /**
     * True when the id has a favourite record. A null id gives false unless null was stored as a
     * key.
     */
    public boolean isFavorite(String id) {
        return favoritesPlacesId.get(id) != null;
    }

    /**
     * Marks each row in places with its favourite status. A match copies the favourite record id
     * into the row and sets the flag; otherwise only the flag is cleared and the row's id stays.
     * The method also posts EventDataSetChanged itself.
     */
    public void checkFavoriteAddreesses() {
        for (int i = 0; i < places.size(); i++) {
            Address pl = places.get(i);
            String id = favoritesPlacesId.get(pl.getPlace_id());
            if (id != null) {
                places.get(i).setId(id);
                places.get(i).setFavourites(true);
            } else {
                places.get(i).setFavourites(false);
            }
        }
        EventBus.getDefault().post(new EventDataSetChanged());
    }

    /**
     * Removes the first favourite whose id equals the given one. Breaking right after the remove
     * stops the for-each over the modified list, which would otherwise throw
     * ConcurrentModificationException. Only placesFavourites changes; favoritesPlacesId and places
     * stay as they are.
     */
    public void localDeleteFavoriteAddreess(String id) {
        for (Address address : placesFavourites) {
            if (address.getId().equals(id)) {
                placesFavourites.remove(address);
                break;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override public void onTabSelected(TabLayout.Tab tab) {
        // The tab index is used directly as the pager page index.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override public void onTabReselected(TabLayout.Tab tab) {

    }
}
