/*
 * Shows the user's saved trips fetched from the REST API and lets them either start a trip from
 * one or delete a selection. onCreateView wires the views to a BookmarksAdapter that shares the
 * items list and the done, check-all and label views, then starts the fetch. A book-trip tap
 * forwarded by the adapter reaches onReceiveValue, which posts the pickup and drop-off on the
 * EventBus and clears the back stack. The remove button opens selection mode, where row taps and
 * the check-all box toggle items. The done button asks for confirmation before sending the checked
 * ids for deletion and pruning the same list the adapter renders.
 */
package co.fenlero.passenger.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.adapters.BookmarksAdapter;
import co.fenlero.passenger.models.PlacesNearby;
import co.fenlero.passenger.models.rest.Bookmark;
import co.fenlero.passenger.models.rest.DeleteBookmarks;
import co.fenlero.passenger.models.ws.LocationFull;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;
import co.fenlero.passenger.utils.events.EventBookmarkTrip;
import co.fenlero.passenger.utils.events.EventSelectAddress;

import com.daimajia.androidanimations.library.Techniques;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance serves as every listener here: the adapter is handed this object as its book-trip
 * callback, so onReceiveValue receives the tapped row's position.
 */
public class Bookmarks extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, ValueCallback<Integer> {

    private ListView listView;
    private View remove, cancel, done;
    private CheckBox checkAll;
    private TextView textCheckAll;
    /**
     * Backing list shared by reference with the adapter. It starts empty, getBookmark fills it,
     * and deletes shrink it; each change is followed by notifyDataSetChanged.
     */
    private List<Bookmark> items;
    private BookmarksAdapter adapter;
    private View viewCheckAll;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarks, null);
        listView = (ListView) view.findViewById(R.id.list);
        checkAll = (CheckBox) view.findViewById(R.id.checkAll);
        textCheckAll = (TextView) view.findViewById(R.id.text);
        viewCheckAll = view.findViewById(R.id.viewCheckAll);
        remove = view.findViewById(R.id.remove);
        cancel = view.findViewById(R.id.cancel);
        done = view.findViewById(R.id.done);
        items = new ArrayList<>();
        // Besides the list, the adapter is given the done, checkAll and label views, so their
        // state can also change from inside the adapter.
        adapter = new BookmarksAdapter(getActivity(), items, done, checkAll, textCheckAll);
        // The footer is added before setAdapter because older Android versions reject
        // addFooterView once an adapter is set.
        listView.addFooterView(new View(getContext()));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        adapter.setOnClickListenerBookTrip(this);
        view.findViewById(R.id.back).setOnClickListener(this);
        checkAll.setOnCheckedChangeListener(this);
        textCheckAll.setOnClickListener(this);
        remove.setOnClickListener(this);
        cancel.setOnClickListener(this);
        done.setOnClickListener(this);
        // The fetch starts only after the adapter is attached, so a reply can append to items and
        // notify it.
        getBookmark();
        return view;
    }

    private void getBookmark() {
        // The account token is sent with a "Token " prefix.
        RestHelper.get().apiRest.getBookmarks("Token " + AccountTookxi.get().getToken())
                .enqueue(new Callback<List<Bookmark>>() {
                    @Override public void onResponse(Call<List<Bookmark>> call, Response<List<Bookmark>> response) {
                        // The getActivity check drops a reply that arrives after the fragment has
                        // detached. A missing or empty body leaves the list unchanged, and results
                        // are appended to what is already there.
                        if (getActivity() != null && response.body() != null && response.body().size() > 0) {
                            items.addAll(response.body());
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // A failed request only shows a toast; nothing is retried.
                    @Override public void onFailure(Call<List<Bookmark>> call, Throwable t) {
                        Utils.showToastCheckNetwork();
                    }
                });
    }

    /**
     * A bookmark is turned into a trip only while the app status is the empty string; any other
     * status leaves the tap ignored.
     */
    @Override public void onReceiveValue(Integer position) {
        if(App.get().getStatus().equals("")){
        // The position indexes items directly, so it must belong to a data row.
        LocationFull start = items.get(position).getLocation_from();
        LocationFull end = items.get(position).getLocation_to();
        // Each endpoint becomes an EventSelectAddress carrying its Google id, name, address and a
        // latitude/longitude built from its point. Both are posted together as one
        // EventBookmarkTrip.
        EventSelectAddress pickUp = new EventSelectAddress(start.getGoogle_id(), start.getName(), start.getAddress(),
                new PlacesNearby.Place.Geometry.Location(start.getPoint().latitude, start.getPoint().longitude));
        EventSelectAddress dropOff = new EventSelectAddress(end.getGoogle_id(), end.getName(), end.getAddress(),
                new PlacesNearby.Place.Geometry.Location(end.getPoint().latitude, end.getPoint().longitude));
        EventBus.getDefault().post(new EventBookmarkTrip(pickUp, dropOff));
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack.
        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }}

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text:
                // Toggling the box fires onCheckedChanged, which updates the label, the done
                // button and the adapter.
                checkAll.setChecked(checkAll.isChecked() ? false : true);
                break;
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.remove:
                // With no bookmarks, remove does nothing, so selection mode never opens on an
                // empty list.
                if (items.size() > 0) {
                    viewCheckAll.setVisibility(View.VISIBLE);
                    remove.setVisibility(View.GONE);
                    Utils.showView(Techniques.FadeIn, cancel);
                    adapter.showCheckAll(true);
                    // If the adapter still reports checked ids when selection mode opens, done is
                    // shown at once instead of waiting for a new check.
                    if (adapter.getListChecked().size() > 0) {
                        Utils.showView(Techniques.SlideInUp, done);
                    }
                }
                break;
            case R.id.cancel:
                hideCheckView();
                adapter.showCheckAll(false);
                break;
            case R.id.done:
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.remove_bookmark))
                        .setMessage(getString(R.string.sure_remove_bookmark))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialogInterface, int i) {
                                // The checked Bookmark objects are taken before the request goes
                                // out and are used to prune items on success. The ids that are
                                // sent come from getListChecked.
                                final List<Bookmark> delete = adapter.getListBookmarkChecked();
                                RestHelper.get().apiRest
                                        .deleteBookmarks("Token " + AccountTookxi.get().getToken(),
                                                new DeleteBookmarks(adapter.getListChecked()))
                                        .enqueue(new Callback<String>() {
                                            @Override
                                            public void onResponse(Call<String> call, Response<String> response) {
                                                // Only a 204 reply counts as success. Any other code
                                                // leaves the list and the selection unchanged.
                                                if (getActivity() != null && response.code() == 204) {
                                                    // List.remove(Object) drops the first element equal
                                                    // to each deleted bookmark.
                                                    for (Bookmark bookmark : delete) {
                                                        items.remove(bookmark);
                                                    }
                                                    // Once the last bookmark is gone, selection mode is
                                                    // closed.
                                                    if (items.size() == 0) {
                                                        hideCheckView();
                                                    }
                                                    // If the box was checked, unchecking it runs
                                                    // onCheckedChanged(false), which also calls
                                                    // adapter.checkAll(false).
                                                    checkAll.setChecked(false);
                                                    Utils.hideView(Techniques.SlideOutDown, done);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }

                                            @Override public void onFailure(Call<String> call, Throwable t) {
                                                Utils.showToastCheckNetwork();
                                            }
                                        });
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).show();
                break;
        }
    }

    /**
     * Row taps toggle a check only in selection mode, which is detected by viewCheckAll being
     * visible; outside that mode they do nothing.
     */
    @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (viewCheckAll.getVisibility() == View.VISIBLE) {
            // The new state is the inverse of the item's own checked flag.
            adapter.setCheck(i, !items.get(i).isChecked());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs both for user taps on the box and for setChecked calls in this class. The done button
     * follows the box state, and the adapter checks or unchecks every row.
     */
    @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        textCheckAll.setText(isChecked ? getString(R.string.uncheck_all) : getString(R.string.check_all));
        if (isChecked) {
            Utils.showView(Techniques.SlideInUp, done);
        } else {
            Utils.hideView(Techniques.SlideOutDown, done);
        }
        adapter.checkAll(isChecked);
    }

    /**
     * Closes selection mode in the toolbar only, bringing back remove and sliding done away. It
     * leaves the adapter's check boxes alone; the cancel path calls showCheckAll(false)
     * separately.
     */
    private void hideCheckView() {
        viewCheckAll.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        Utils.showView(Techniques.FadeIn, remove);
        Utils.hideView(Techniques.SlideOutDown, done);
    }

}
