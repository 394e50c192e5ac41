/*
 * Lists the passenger's past trips page by page and lets each trip's route be bookmarked or
 * unbookmarked. Bookmarks load first into a map keyed by the from place id joined to the to place
 * id. History pages of ten are fetched next. Each trip gets its bookmark, time, date, promo and
 * cancelled flags before it joins the list the adapter shows. Reaching the bottom of the list
 * loads the next page, and isLoading allows only one request at a time. The adapter reports
 * bookmark taps through onReceiveValue with the position; after each change every loaded trip is
 * re-flagged.
 */
package co.fenlero.passenger.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.adapters.HistoryAdapter;
import co.fenlero.passenger.models.rest.BodyHistory;
import co.fenlero.passenger.models.rest.Bookmark;
import co.fenlero.passenger.models.rest.BookmarkCreate;
import co.fenlero.passenger.models.rest.DeleteBookmarks;
import co.fenlero.passenger.models.rest.ItemHistory;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class History extends Fragment implements AdapterView.OnItemClickListener, ValueCallback<Integer>, AbsListView.OnScrollListener {
    private HistoryAdapter adapter;
    private ListView listView;
    private DateFormat dateFormat, dateFormat2, timeFormat;
    /**
     * Page size. offset grows by LIMIT only after a non-empty page, so after two pages it is 20.
     */
    private final int LIMIT = 10;
    private int offset = 0;
    private List<ItemHistory> items;
    /**
     * Key is the from place id followed by the to place id; the value is the bookmark id needed
     * for deletion.
     */
    private HashMap<String, String> bookmarks;
    /**
     * Starts true so scrolling cannot fetch before the first page. Only a non-empty page sets it
     * false, so an empty page also ends paging.
     */
    private boolean isLoading = true;
    private View footer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, null);
        footer = inflater.inflate(R.layout.footer_loading_view, null, false);
        listView = (ListView) view.findViewById(R.id.list);

        bookmarks = new HashMap<>();
        items = new ArrayList<>();

        // Expects a fraction and a numeric zone offset. Other shapes throw ParseException, and that
        // item keeps no time or date. The six-digit fraction (microseconds) is cut to milliseconds
        // before parsing.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // These two formats keep the default time zone, so parsed times show in the device's zone.
        timeFormat = new SimpleDateFormat("hh:mm a,", Locale.US);
        dateFormat2 = new SimpleDateFormat("d MMMM yyyy", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The adapter shares the items list; code adds to it and then calls notifyDataSetChanged.
        adapter = new HistoryAdapter(getActivity(), items);

        // Adding a footer before setAdapter makes the list wrap its adapter for footers, so
        // showFooter can add and remove the loading footer later. This blank footer also counts in
        // totalItemCount.
        listView.addFooterView(new View(getContext()));

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // Bookmark taps come back to onReceiveValue with the row position.
        adapter.setOnClickListenerBookmark(this);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // History loads only after the bookmark request ends, so the flags can be computed.
        getBookmark();


        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The footers below the trips open nothing.
        if (i >= items.size())
            return;
        // Added on top with a back stack entry, so this list stays underneath and back returns to
        // it.
        HistoryDetails historyDetails = new HistoryDetails();
        Bundle bundle = new Bundle();
        bundle.putSerializable(HistoryDetails.ITEM, items.get(i));
        historyDetails.setArguments(bundle);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right)
                .add(R.id.fragment_container, historyDetails)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onReceiveValue(final Integer i) {
        // A bookmarked route is deleted by its stored id; any other route gets a new bookmark.
        if (items.get(i).isBookmark()) {
            String id = bookmarks.get(items.get(i).getPlanned_route().getLocation_from().getGoogle_id() + items.get(i).getPlanned_route().getLocation_to().getGoogle_id());
            // When the map has no id for this route, no request is sent.
            if (id != null) {
                final List<String> ids = new ArrayList<>();
                ids.add(id);
                RestHelper.get().apiRest.deleteBookmarks("Token " + AccountTookxi.get().getToken(), new DeleteBookmarks(ids)).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (getActivity() != null) {
                            // Only a 204 counts as deleted; any other code leaves the map and
                            // flags unchanged.
                            if (response.code() == 204) {
                                bookmarks.remove(items.get(i).getPlanned_route().getLocation_from().getGoogle_id() + items.get(i).getPlanned_route().getLocation_to().getGoogle_id());
                                // Every loaded trip on the same route shares one bookmark, so all
                                // flags are recomputed, not just row i.
                                fullCheck();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {

                    }
                });
            }


        } else {
            RestHelper.get().apiRest.addBookmarks("Token " + AccountTookxi.get().getToken(), new BookmarkCreate(items.get(i).getPlanned_route().getLocation_from().getGoogle_id(), items.get(i).getPlanned_route().getLocation_to().getGoogle_id()))
                    .enqueue(new Callback<BookmarkCreate>() {
                        @Override
                        public void onResponse(Call<BookmarkCreate> call, Response<BookmarkCreate> response) {
                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    // The key comes from the returned from and to values; they
                                    // must equal the place ids joined in check for any flag to
                                    // turn on.
                                    bookmarks.put(response.body().getLocation_from() + response.body().getLocation_to(), response.body().getId());
                                    fullCheck();
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BookmarkCreate> call, Throwable t) {

                        }
                    });
        }

    }

    /**
     * Sends LIMIT and offset as strings. A null or empty body changes nothing but still removes
     * the footer.
     */
    private void getHistory() {
        RestHelper.get().apiRest.getHistory("Token " + AccountTookxi.get().getToken(), LIMIT + "", offset + "").enqueue(new Callback<BodyHistory>() {
            @Override
            public void onResponse(Call<BodyHistory> call, Response<BodyHistory> response) {
                if (getActivity() != null && response.body() != null && response.body().getResults().size() > 0) {
                    offset += LIMIT;
                    List<ItemHistory> itemHistories = response.body().getResults();
                    for (int i = 0; i < itemHistories.size(); i++) {

                        // Uses the bookmarks map filled by getBookmark before the first page.
                        boolean isBookmark = check(itemHistories.get(i).getPlanned_route().getLocation_from().getGoogle_id(), itemHistories.get(i).getPlanned_route().getLocation_to().getGoogle_id());

                        itemHistories.get(i).setBookmark(isBookmark);
                        if (itemHistories.get(i).getCreated() != null) {
                            try {
                                // A failed parse is printed, and that item shows no time or date.
                                Date date = dateFormat.parse(Utils.toMilliseconds(itemHistories.get(i).getCreated()));
                                itemHistories.get(i).setTime(timeFormat.format(date));
                                itemHistories.get(i).setDate(dateFormat2.format(date));


                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }
                        // The promo flag comes from the planned route's discount code.
                        if (itemHistories.get(i).getPlanned_route().getDiscount_code() != null) {
                            itemHistories.get(i).setPromo(true);
                        }

                        // A cancelled trip clears the promo flag, so details show a zero fare with
                        // no discount.
                        if (itemHistories.get(i).getStatus().equals("trip_canceled")) {
                            itemHistories.get(i).setPromo(false);
                            itemHistories.get(i).setCancelled(true);
                        }

                    }
                    items.addAll(itemHistories);
                    adapter.notifyDataSetChanged();
                    // Cleared only after the new rows are in the list.
                    isLoading = false;


                }
                // The footer is removed after any response or failure.
                showFooter(false);
            }

            // isLoading stays true, so paging stops rather than asking again at every layout.
            @Override
            public void onFailure(Call<BodyHistory> call, Throwable t) {
                showFooter(false);
                Utils.showToastCheckNetwork();
            }
        });
    }

    private void getBookmark() {
        RestHelper.get().apiRest.getBookmarks("Token " + AccountTookxi.get().getToken()).enqueue(new Callback<List<Bookmark>>() {
            @Override
            public void onResponse(Call<List<Bookmark>> call, Response<List<Bookmark>> response) {
                // A failed or empty bookmark reply still loads history, with every flag false.
                if (getActivity() != null && response.body() != null && response.body().size() > 0) {
                    for (Bookmark b : response.body()) {
                        bookmarks.put(b.getLocation_from().getGoogle_id() + b.getLocation_to().getGoogle_id(), b.getId());
                    }
                }
                getHistory();
            }

            @Override
            public void onFailure(Call<List<Bookmark>> call, Throwable t) {
                getHistory();
            }
        });

    }

    /**
     * True when this exact from and to pair has a bookmark id in the map.
     */
    private boolean check(String id_from, String id_to) {
        return bookmarks.get(id_from + id_to) != null;
    }

    private void fullCheck() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setBookmark(check(items.get(i).getPlanned_route().getLocation_from().getGoogle_id(), items.get(i).getPlanned_route().getLocation_to().getGoogle_id()));
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    /**
     * Fires when the last visible row is the last row, footers included. For example, 10 trips
     * plus the blank footer give 11 rows, so rows 5 to 10 on screen (5 + 6 = 11) start the next
     * page. An empty list (0) never triggers.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
            if (!isLoading) {
                showFooter(true);
                isLoading = true;
                getHistory();
            }
        }
    }

    /**
     * Any exception from adding or removing the footer is printed and ignored.
     */
    private void showFooter(boolean b) {
        try {
            if (b)
                listView.addFooterView(footer);
            else
                listView.removeFooterView(footer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
