/*
 * Shows the user's notifications in a list that loads pages of LIMIT rows from the REST API as the
 * user scrolls to the end. Each response keeps only type 2 rows and rewrites their created time
 * into a display string. It marks a row open when that string is in the set held by App. A tap
 * adds the row's string to that set and opens NotificationDetails on top. The isLoading flag and
 * the footer spinner tie the scroll listener to the running request, so only one page request is
 * in flight at a time.
 */
package co.fenlero.passenger.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.adapters.NotificationAdapter;
import co.fenlero.passenger.models.rest.BodyNotification;
import co.fenlero.passenger.models.rest.UserNotification;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Notifications extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private ListView listView;
    private List<UserNotification> items;
    private NotificationAdapter adapter;
    /**
     * dateFormat parses the server's UTC timestamps. dateFormat2 and timeFormat use the device
     * time zone to build the display text, so a time of 14:05 UTC is shown as 02:05 PM on a device
     * set to UTC.
     */
    private DateFormat dateFormat, timeFormat, dateFormat2;
    private View footer;
    /**
     * Page size sent to the server as the limit parameter.
     */
    private final int LIMIT = 30;
    /**
     * Offset of the next page. It advances by LIMIT after each non-empty response, counting server
     * rows rather than rows kept.
     */
    private int offset = 0;
    /**
     * Starts true so scrolling cannot request a page before the first request, started in
     * onCreateView, has answered.
     */
    private boolean isLoading = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, null);
        // Loading spinner shown below the list while a further page is requested, added and
        // removed by showFooter.
        footer = inflater.inflate(R.layout.footer_loading_view, null, false);
        listView = (ListView) view.findViewById(R.id.list);

        items = new ArrayList<>();
        // The six-digit fraction (microseconds) is cut to milliseconds before parsing.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

        timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        dateFormat2 = new SimpleDateFormat("d MMMM yyyy, ", Locale.US);

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        adapter = new NotificationAdapter(getActivity(), items);
        // On older Android versions a list can only gain footers after setAdapter if it had one
        // before it. This empty footer lets showFooter add the spinner later.
        listView.addFooterView(new View(getContext()));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        getNotification();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The footers below the notices open nothing.
        if (i >= items.size())
            return;
        // The key stored in App is the display string built in onResponse, so it matches the
        // set.contains check there only while both use the same formatting.
        App.get().setNotification(items.get(i).getCreated());
        // Marks the row open at once, and the notifyDataSetChanged call below redraws it in that
        // state.
        items.get(i).setOpen(true);
        NotificationDetails notificationDetails = new NotificationDetails();
        notificationDetails.setData(items.get(i).getTitle(), items.get(i).getCreated(),
                items.get(i).getContent());
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right)
                .add(R.id.fragment_container, notificationDetails)
                .addToBackStack(null).commit();
        adapter.notifyDataSetChanged();
    }

    private void getNotification() {

        // Sends the token as "Token <token>" and the limit and offset as strings, for example
        // limit "30" and offset "60" for the third page.
        RestHelper.get().apiRest.getNotification("Token " + AccountTookxi.get().getToken(), "" + LIMIT, "" + offset).enqueue(new Callback<BodyNotification>() {
            @Override
            public void onResponse(Call<BodyNotification> call, Response<BodyNotification> response) {
                // A reply that arrives after the fragment has left its activity changes nothing.
                // The footer is still removed below.
                if (getActivity() != null) {

                    // A null body or an empty page leaves offset unchanged and isLoading true, so
                    // onScroll asks for nothing more: an empty page ends the paging.
                    if (!(response.body() == null) && response.body().getResults().size() > 0) {
                        offset = offset + LIMIT;
                        List<UserNotification> results = response.body().getResults();
                        HashSet<String> set = App.get().getNotification();
                        for (int i = 0; i < results.size(); i++) {
                            UserNotification notification = results.get(i);
                            // Only type 2 rows are kept. A page of 30 rows with 12 of type 2 adds
                            // 12 items but still moves offset on by 30.
                            if (notification.getType() == 2) {

                                try {
                                    // If parsing fails, the stack trace is printed and created
                                    // keeps the raw server text, which is then used both for
                                    // display and for the open lookup.
                                    Date date = dateFormat.parse(Utils.toMilliseconds(results.get(i).getCreated()));
                                    results.get(i).setCreated(dateFormat2.format(date) + timeFormat.format(date));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                results.get(i).setOpen(set.contains(results.get(i).getCreated()));
                                items.add(notification);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // Cleared only after a non-empty page, which lets onScroll ask for the
                        // next one.
                        isLoading = false;
                    }
                }
                // Runs after every response, including one that was ignored, so the spinner never
                // stays after a reply.
                showFooter(false);
            }

            // isLoading stays true, so paging stops rather than asking again at every layout.
            @Override
            public void onFailure(Call<BodyNotification> call, Throwable t) {
                showFooter(false);
                Utils.showToastCheckNetwork();
            }
        });
    }

    /**
     * Any exception thrown while adding or removing the footer is printed and ignored, so a call
     * with the footer already in the requested state does not stop the caller.
     */
    private void showFooter(boolean isShow) {
        try {
            if (isShow)
                listView.addFooterView(footer);
            else
                listView.removeFooterView(footer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is on screen; the counts include footer rows. With 30 items and
        // the empty footer, totalItemCount is 31, so showing rows 20 to 30 gives 20 + 11 = 31 and
        // loads.
        if (firstVisibleItem + visibleItemCount == totalItemCount
                && totalItemCount != 0
                && !isLoading) {
            showFooter(true);
            // Set before the call so further scroll events during the request do not start a
            // second one.
            isLoading = true;
            getNotification();
        }
    }
}
