/*
 * Shows the saved favourite addresses as a list built in code, with home and work first when
 * saved, followed by the favourites in the shared placesFavourites. The list is drawn at once from
 * what is already known and rebuilt when the server list of "other" favourites arrives. Tapping a
 * row posts an EventSelectAddress and closes the picker. A favourite's star deletes it on the
 * server and then drops it locally. While the fragment is started, EventDataSetChangedFavourites
 * from the locations page triggers a reload.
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
import co.fenlero.passenger.models.Address;
import co.fenlero.passenger.models.PlacesNearby;
import co.fenlero.passenger.models.rest.FavoriteLocation;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;
import co.fenlero.passenger.utils.events.EventDataSetChangedFavourites;
import co.fenlero.passenger.utils.events.EventSelectAddress;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The favourites page of the address picker: home and work first, when saved, then the "other"
 * favourites. Tapping a row picks it as the address; the star removes a favourite.
 */
public class TabFavourites extends ChooseAddress implements AdapterView.OnItemClickListener,
        ValueCallback<Integer> {

    /**
     * The adapter is told whether home and work exist, so it knows how many leading rows are those
     * two rather than removable favourites.
     */
    private ChooseAddressFavouritesAdapter adapter;
    /**
     * The rows shown: home and work (when saved), then placesFavourites.
     */
    private List<Address> items;
    /**
     * Read once in onCreateView, so a home or work address changed later only shows when the view
     * is created again.
     */
    private Address home, work;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        home = AccountTookxi.get().getHomeAddress();
        work = AccountTookxi.get().getWorkAddress();
        items = new ArrayList<>();

        ListView listFavourites = new ListView(getActivity());
        adapter = new ChooseAddressFavouritesAdapter(getActivity(), items, isDropOff, home != null, work != null);
        listFavourites.setSelector(Utils.getSelectedItemDrawable(getActivity()));
        listFavourites.setDivider(new ColorDrawable(Color.parseColor("#CCCCCC")));
        listFavourites.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_height));
        listFavourites.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listFavourites.setAdapter(adapter);
        listFavourites.setOnItemClickListener(this);
        adapter.setOnClickListenerFavourites(this);

        // setItems runs before the request, so home, work and any favourites already in
        // placesFavourites appear without waiting for the server.
        setItems();
        getFavorites();
        return listFavourites;
    }

    /**
     * Loads the "other" favourites into the shared placesFavourites and favoritesPlacesId, so the
     * locations page marks them too.
     */
    private void getFavorites() {
        // Only the "other" category is requested; home and work come from the account instead.
        RestHelper.get().apiRest.getFavorites("Token " + AccountTookxi.get().getToken(), "other")
                .enqueue(new Callback<List<FavoriteLocation>>() {
                    @Override
                    public void onResponse(Call<List<FavoriteLocation>> call, Response<List<FavoriteLocation>> response) {
                        if (getActivity() != null && response.body() != null) {
                            // Both shared collections are cleared before refilling, so favourites
                            // deleted elsewhere vanish here and on the locations page.
                            placesFavourites.clear();
                            favoritesPlacesId.clear();
                            for (FavoriteLocation l : response.body()) {
                                // The favourite's own id becomes the Address id, which the star
                                // later passes to deleteFavorite; the place id and coordinates
                                // come from the nested location.
                                placesFavourites.add(new Address(l.getId(), l.getLocation().getGoogle_id(),
                                        new PlacesNearby.Place.Geometry.Location(l.getLocation().getPoint().latitude,
                                                l.getLocation().getPoint().longitude),
                                        "", l.getLocation().getName(), l.getLocation().getAddress(), true));
                                // Keyed by place id, with the favourite id as the value, so a
                                // place shown elsewhere can be matched to its favourite.
                                favoritesPlacesId.put(l.getLocation().getGoogle_id(), l.getId());
                            }
                            checkFavoriteAddreesses();
                            setItems();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<FavoriteLocation>> call, Throwable t) {
                        Utils.showToastCheckNetwork();
                    }
                });
    }

    /**
     * The order must match the adapter's flags. For example, with home and work saved and three
     * other favourites, items has five rows: home at 0, work at 1 and the favourites at 2 to 4.
     */
    private void setItems() {
        items.clear();
        if (home != null)
            items.add(home);
        if (work != null)
            items.add(work);
        items.addAll(placesFavourites);
        adapter.notifyDataSetChanged();
    }

    /**
     * The star of a favourite row: removes that favourite. Home and work rows have no star.
     */
    @Override
    public void onReceiveValue(final Integer position) {
        // position indexes items, including the home and work rows. In the five-row example a star
        // at position 3 removes the second other favourite.
        final Address address = items.get(position);
        ((MainActivity) getActivity()).showProgressDialog();
        RestHelper.get().apiRest.deleteFavorite("Token " + AccountTookxi.get().getToken(),
                address.getId()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (getActivity() == null)
                    return;
                // Only 204 means the favourite is gone.
                if (response.code() == 204) {
                    // The local list is searched by favourite id, while the shared map is keyed by
                    // place id, so each removal uses its own key.
                    localDeleteFavoriteAddreess(address.getId());
                    favoritesPlacesId.remove(address.getPlace_id());
                    // Clears the star of the same place on the locations page.
                    checkFavoriteAddreesses();
                    setItems();
                }
                ((MainActivity) getActivity()).hideProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (getActivity() != null)
                    ((MainActivity) getActivity()).hideProgressDialog();
                Utils.showToastCheckNetwork();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Picks the row as the address and closes the picker, as the locations page does.
        Address address = items.get(position);
        // The event carries the place id, names and coordinates of the chosen row, whether it is
        // home, work or another favourite.
        EventBus.getDefault().post(new EventSelectAddress(address.getPlace_id(), address.getName(),
                address.getFullName(), address.getLocation()));
        getActivity().onBackPressed();
    }

    /**
     * The locations page added or removed a favourite: the list is loaded again.
     */
    @Subscribe
    public void onEvent(EventDataSetChangedFavourites event) {
        // A full reload replaces both shared collections, so they are not patched here.
        getFavorites();
    }

    @Override
    public void onStart() {
        // Registered only while started, so events posted while the fragment is stopped never
        // reach onEvent here.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
