/*
 * Collects a cancellation reason for a trip and sends it over the web socket. While the view
 * exists, the drawer is locked through an event and back presses are disabled through an App flag;
 * both are undone in onDestroyView. Reasons come from a string array turned into single-choice
 * Check rows, and row taps plus the free-text box decide whether send is enabled. Sending passes
 * the trip id from the arguments, the adapter's reason and the trimmed text, then clears the back
 * stack.
 */
package co.fenlero.passenger.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.adapters.CancelTripAdapter;
import co.fenlero.passenger.utils.Utils;
import co.fenlero.passenger.utils.WebSocketClient;
import co.fenlero.passenger.utils.events.EventDrawerLocked;

import com.daimajia.androidanimations.library.Techniques;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CancelTrip extends Fragment implements AdapterView.OnItemClickListener, TextWatcher {

    private CancelTripAdapter adapter;
    private List<CancelTripAdapter.Check> checkList;
    private EditText others;
    private View send;
    /**
     * Read from the "trip_id" argument. It stays null when no arguments were given and is sent as
     * it is.
     */
    private String tripId;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cancel_trip, null);
        // The drawer lock and back suppression are released in onDestroyView, so these calls must
        // stay paired with those.
        EventBus.getDefault().post(new EventDrawerLocked(true));
        App.get().setBackPressedEnabled(false);
        if (getArguments() != null) {
            tripId = getArguments().getString("trip_id");
        }
        checkList = new ArrayList<>();
        send = view.findViewById(R.id.send);
        others = (EditText) view.findViewById(R.id.others);
        ListView listView = (ListView) view.findViewById(R.id.list);
        // Every option starts unchecked, so no row is selected at first.
        for (String option : getResources().getStringArray(R.array.cancel_trip)) {
            checkList.add(new CancelTripAdapter.Check(option, false));
        }
        adapter = new CancelTripAdapter(getActivity(), checkList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        others.addTextChangedListener(this);
        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                WebSocketClient.get()
                        .cancelTrip(tripId, adapter.getReason(), others.getText().toString().trim());
                getActivity().getSupportFragmentManager()
                        .popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        // While this view is being built, the main container is also replaced with a new Booking
        // fragment; commit() applies this asynchronously.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_container, new Booking()).commit();
        return view;
    }

    @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // At most one row stays checked: the tapped row flips and every other row is cleared.
        // Tapping the row that is already checked therefore leaves none checked.
        for (int i=0; i<checkList.size(); i++){
            if(position == i){
                checkList.get(position).setChecked(!checkList.get(position).isChecked());
            }else{
                checkList.get(i).setChecked(false);
            }
        }
        // The adapter's verdict sets send first, and the check below may override it.
        send.setEnabled(adapter.isEnabled());
        adapter.notifyDataSetChanged();
        if (adapter.isOthersCheked()) {
            Utils.showView(Techniques.FadeIn, others);
        } else {
            Utils.hideView(Techniques.FadeOut, others);
        }
        // Tapping row index 5 while the text box is blank forces send off until text is typed.
        if(position == 5 && others.getText().toString().trim().length() == 0){
            send.setEnabled(false);
        }
    }

    @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Any non-blank text enables send and blank text disables it, whichever row is checked.
        send.setEnabled(charSequence.toString().trim().length()>0);
    }

    @Override public void afterTextChanged(Editable editable) {

    }

    /**
     * Undoes the drawer lock and the back-press block set in onCreateView.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().post(new EventDrawerLocked(false));
        App.get().setBackPressedEnabled(true);
    }
}
