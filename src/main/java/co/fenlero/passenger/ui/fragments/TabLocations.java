/*
 * A list of candidate places (autocomplete results or nearby places, depending on the inherited
 * isAutocomplete flag) where tapping a row picks that address and tapping the row's favourite
 * control adds or removes it as a server-side favourite. Row taps go through onItemClick, which
 * resolves the place and posts EventSelectAddress before popping back. Favourite taps come in
 * through onReceiveValue, which dispatches to addFavorite or deleteFavorite. Those calls update
 * the shared places list, placesFavourites and favoritesPlacesId, refresh the adapter and post
 * EventDataSetChangedFavourites so other lists redraw. A progress dialog is shown for each
 * favourite request and hidden on every reply path that still has an activity.
 */
package co.fenlero.passenger.ui.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ListView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.adapters.ChooseAddressFavouritesAdapter;
import co.fenlero.passenger.models.PlacesDetails;
import co.fenlero.passenger.models.PlacesNearby;
import co.fenlero.passenger.models.rest.FavoriteLocation;
import co.fenlero.passenger.models.ws.Location;
import co.fenlero.passenger.models.ws.LocationFull;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;
import co.fenlero.passenger.utils.events.EventDataSetChanged;
import co.fenlero.passenger.utils.events.EventDataSetChangedFavourites;
import co.fenlero.passenger.utils.events.EventSelectAddress;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the row click listener and as the ValueCallback<Integer> the adapter calls with a row
 * position when its favourite control is tapped.
 */
public class TabLocations extends ChooseAddress implements AdapterView.OnItemClickListener,
        ValueCallback<Integer> {

    /**
     * Built over the inherited places list, so changing that list and calling notifyDataSetChanged
     * is how every change reaches the screen.
     */
    private ChooseAddressFavouritesAdapter adapter;

    /**
     * The whole view is one ListView built in code, with no layout resource.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ListView listPlaces = new ListView(getActivity());
        // The two trailing false flags are passed unchanged to the adapter constructor.
        adapter = new ChooseAddressFavouritesAdapter(getActivity(), places, isDropOff, false, false);
        listPlaces.setSelector(Utils.getSelectedItemDrawable(getActivity()));
        listPlaces.setDivider(new ColorDrawable(Color.parseColor("#CCCCCC")));
        listPlaces.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_height));
        listPlaces.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listPlaces.setAdapter(adapter);
        listPlaces.setOnItemClickListener(this);
        // Routes favourite taps to onReceiveValue, separately from ordinary row clicks.
        adapter.setOnClickListenerFavourites(this);

        return listPlaces;
    }

    /**
     * position indexes places and, in the same order, autocompletePlaces or nearbyPlaces. The
     * progress dialog is shown first and each reply path below hides it.
     */
    @Override
    public void onReceiveValue(final Integer position) {
        ((MainActivity) getActivity()).showProgressDialog();
        // Autocomplete results lack coordinates, so adding one first needs a place-details request
        // to build a LocationFull. Nearby results already carry them.
        if (isAutocomplete) {
            if (places.get(position).isFavourites()) deleteFavorite(position);
            else {
                // The size check guards against a position past the end of the autocomplete list.
                if (autocompletePlaces != null && autocompletePlaces.size() > position)
                    RestHelper.get().apiGoogle.detailsPlace(getString(R.string.google_server_key),
                            autocompletePlaces.get(position).getPlace_id(),
                            Locale.getDefault().getLanguage()).enqueue(new Callback<PlacesDetails>() {
                        @Override
                        public void onResponse(Call<PlacesDetails> call,
                                               Response<PlacesDetails> response) {
                            // A null body (for example an error status) or a detached fragment
                            // ends the request with only the dialog hidden.
                            if (getActivity() != null && response.body() != null) {
                                PlacesDetails.Result place = response.body().getResult();
                                // Uses the formatted address as the saved address. The nearby
                                // branch below uses the vicinity text instead.
                                addFavorite(position,
                                        new LocationFull(place.getPlace_id(), place.getName(),
                                                place.getFormatted_address(),
                                                new Location(place.getGeometry().getLocation().getLat(),
                                                        place.getGeometry().getLocation().getLng())));
                            } else
                                hideProgressDialog();
                        }

                        @Override
                        public void onFailure(Call<PlacesDetails> call, Throwable t) {
                            hideProgressDialog();
                        }
                    });
            }
        } else {
            if (places.get(position).isFavourites()) deleteFavorite(position);
            else {
                PlacesNearby.Place place = nearbyPlaces.get(position);
                addFavorite(position,
                        new LocationFull(place.getPlace_id(), place.getName(), place.getVicinity(),
                                new Location(place.getGeometry().getLocation().getLat(),
                                        place.getGeometry().getLocation().getLng())));
            }
        }
    }

    /**
     * Sends the location with a null id and the type "other", authorised by the account token. On
     * success the row is marked favourite and gets the server id that deleteFavorite later sends
     * back.
     */
    private void addFavorite(final int position, final LocationFull locationFull) {
        RestHelper.get().apiRest.addFavorite("Token " + AccountTookxi.get().getToken(),
                new FavoriteLocation(null, "other", locationFull)).enqueue(new Callback<FavoriteLocation>() {
            @Override
            public void onResponse(Call<FavoriteLocation> call, Response<FavoriteLocation> response) {
                if (getActivity() != null && response.body() != null) {
                    places.get(position).setFavourites(true);
                    places.get(position).setId(response.body().getId());
                    // The place is added to placesFavourites only if its Google id is not already
                    // a favourite, so adding the same place twice does not duplicate it.
                    if (!isFavorite(response.body().getLocation().getGoogle_id()))
                        placesFavourites.add(places.get(position));
                    // Maps the Google place id to the server favourite id. deleteFavorite removes
                    // this entry by place id.
                    favoritesPlacesId.put(response.body().getLocation().getGoogle_id(), response.body().getId());
                    adapter.notifyDataSetChanged();
                    // Tells other subscribers, such as a favourites tab, that the favourite set
                    // changed.
                    EventBus.getDefault().post(new EventDataSetChangedFavourites());
                }
                // Hidden for an error status too, which has no body.
                hideProgressDialog();
            }

            @Override
            public void onFailure(Call<FavoriteLocation> call, Throwable t) {
                hideProgressDialog();
            }
        });
    }

    /**
     * Deletes the favourite by the server id stored on the row, so that id must have been set by
     * addFavorite or by whoever filled places.
     */
    private void deleteFavorite(final int position) {
        ((MainActivity) getActivity()).showProgressDialog();
        RestHelper.get().apiRest.deleteFavorite("Token " + AccountTookxi.get().getToken(),
                places.get(position).getId()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The reply can arrive after the fragment has been detached, when the shared
                // places list may already belong to another picker.
                if (getActivity() == null)
                    return;
                // Only 204 (No Content) counts as success. Any other status leaves the row still
                // marked as a favourite and only hides the dialog.
                if (response.code() == 204) {
                    places.get(position).setFavourites(false);
                    // The local favourite copy is dropped by server id, and the id map below by
                    // Google place id.
                    localDeleteFavoriteAddreess(places.get(position).getId());
                    favoritesPlacesId.remove(places.get(position).getPlace_id());
                    adapter.notifyDataSetChanged();
                    EventBus.getDefault().post(new EventDataSetChangedFavourites());
                }
                ((MainActivity) getActivity()).hideProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                hideProgressDialog();
            }
        });
    }

    /**
     * Selecting a row posts EventSelectAddress and then pops this screen with onBackPressed, so
     * the subscriber gets the address before the picker closes.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // As with favourites, autocomplete rows need a details request for coordinates first. A
        // position past the end of the list is ignored.
        if (isAutocomplete) {
            if (autocompletePlaces != null && autocompletePlaces.size() > position)
                RestHelper.get().apiGoogle.detailsPlace(getString(R.string.google_server_key),
                        autocompletePlaces.get(position).getPlace_id(),
                        Locale.getDefault().getLanguage()).enqueue(new Callback<PlacesDetails>() {
                    @Override
                    public void onResponse(Call<PlacesDetails> call,
                                           Response<PlacesDetails> response) {
                        // Any exception while reading the reply is caught and printed, so a
                        // malformed result leaves the picker open and does not crash.
                        try {
                            if (getActivity() != null && response.body() != null) {
                                PlacesDetails.Result place = response.body().getResult();
                                EventBus.getDefault().post(new EventSelectAddress(place.getPlace_id(),
                                        place.getName(), place.getFormatted_address(), place.getGeometry().getLocation()));
                                getActivity().onBackPressed();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<PlacesDetails> call, Throwable t) {
                        // Only a transport failure shows the network toast. An empty body is
                        // ignored silently.
                        Utils.showToastCheckNetwork();
                    }
                });
        } else {
            // In nearby mode a null or too-short list makes the click do nothing.
            if (nearbyPlaces != null && nearbyPlaces.size() > position) {
                PlacesNearby.Place place = nearbyPlaces.get(position);
                EventBus.getDefault().post(new EventSelectAddress(place.getPlace_id(),
                        place.getName(), place.getVicinity(),
                        place.getGeometry().getLocation()));
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Redraws rows when another screen changes the shared data. It is delivered only while
     * registered between onStart and onStop.
     */
    @Subscribe
    public void onEvent(EventDataSetChanged event) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Registration is paired with onStop, so events are received only while the fragment is
     * started.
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

    // A reply that comes after the screen has left its activity has no dialog to hide.
    private void hideProgressDialog() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).hideProgressDialog();
    }
}
