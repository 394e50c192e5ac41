/*
 * Lets the user report a problem with one trip by choosing a feedback type from a list fetched
 * from the server and adding an optional comment. The types arrive asynchronously and are copied
 * into the same list the adapter was built on. A row tap stores the chosen position in the adapter
 * and enables the send button. Sending posts the type, the trimmed comment, the account id and the
 * trip id, then closes the screen once the server accepts it.
 */
package co.fenlero.passenger.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import co.fenlero.passenger.R;
import co.fenlero.passenger.adapters.FeedbackTypeAdapter;
import co.fenlero.passenger.models.rest.TripFeedback;
import co.fenlero.passenger.models.rest.TripFeedbackType;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Feedback on one trip, given under "id_trip": a feedback type from the server's list and an
 * optional comment.
 */
public class Report extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Argument key for the trip id; without arguments tripId stays null and is passed to
     * TripFeedback as null.
     */
    public static final String ID_TRIP = "id_trip";

    private String tripId;
    /**
     * The adapter holds this same list instance, so the reply is copied into it rather than
     * replacing the field.
     */
    private List<TripFeedbackType> types;
    private FeedbackTypeAdapter adapter;
    private EditText comment;
    private View send;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        comment = (EditText) view.findViewById(R.id.comment);
        send = view.findViewById(R.id.send);

        if (getArguments() != null) {
            tripId = getArguments().getString(ID_TRIP);
        }

        types = new ArrayList<>();
        adapter = new FeedbackTypeAdapter(getActivity(), types);
        // Single choice mode lets the list show the tapped row as checked, matching the one type
        // the adapter keeps.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        view.findViewById(R.id.back).setOnClickListener(this);
        send.setOnClickListener(this);
        // Enabled once a type is chosen.
        send.setEnabled(false);

        getFeedbackTypes();
        return view;
    }

    private void getFeedbackTypes() {
        RestHelper.get().apiRest.getFeedbackType("Token " + AccountTookxi.get().getToken())
                .enqueue(new Callback<List<TripFeedbackType>>() {
                    @Override
                    public void onResponse(Call<List<TripFeedbackType>> call, Response<List<TripFeedbackType>> response) {
                        // The fragment may be detached before the reply arrives, and Retrofit
                        // gives a null body for a non-success code; in both cases the list stays
                        // as it was.
                        if (getActivity() != null && response.body() != null) {
                            types.clear();
                            types.addAll(response.body());
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<TripFeedbackType>> call, Throwable t) {
                        Utils.showToastCheckNetwork();
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The adapter remembers the position and derives the type string from it, which send()
        // then reads back through getType().
        adapter.setSelectType(position);
        send.setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.send:
                send();
                break;
        }
    }

    private void send() {
        // Nothing is sent until a type is chosen.
        if (adapter.getType().equals(""))
            return;
        // The keyboard is hidden before the progress dialog shows, so it does not stay over the
        // dialog.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
        ((MainActivity) getActivity()).showProgressDialog();
        // The token goes in the header as "Token <token>", and the body combines the chosen type,
        // the comment with its surrounding spaces trimmed, the account id and tripId.
        RestHelper.get().apiRest.postFeedback("Token " + AccountTookxi.get().getToken(),
                new TripFeedback(adapter.getType(), comment.getText().toString().trim(), AccountTookxi.get().getId(), tripId))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // Once the fragment is detached, getString and the MainActivity cast
                        // cannot be used, so the reply is dropped.
                        if (getActivity() == null)
                            return;
                        ((MainActivity) getActivity()).hideProgressDialog();
                        // On a non-success code only the dialog is hidden and the screen stays
                        // open, so the user can send again.
                        if (response.isSuccessful()) {
                            Toast.makeText(getActivity(), getString(R.string.report_sent), Toast.LENGTH_SHORT).show();
                            // Popping the back stack returns to the screen that opened this
                            // report.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // The network toast uses the application context, so it shows even when
                        // the fragment is already detached.
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).hideProgressDialog();
                        Utils.showToastCheckNetwork();
                    }
                });
    }
}
