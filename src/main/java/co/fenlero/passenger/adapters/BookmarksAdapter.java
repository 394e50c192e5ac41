/*
 * Binds a list of bookmarked routes in one of two modes chosen by showCheckAll: a normal row with
 * reverse and book-trip buttons, or a selection row with a checkbox. Selection is stored on each
 * Bookmark itself, so checkAll, setCheck and both getters read and write the same item flags.
 * setCheck keeps the external done button, the select-all checkbox and its label in step with how
 * many items are checked. Book-trip taps are reported by position through a callback the host
 * sets.
 */
package co.fenlero.passenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.models.rest.Bookmark;
import co.fenlero.passenger.utils.Utils;

import com.daimajia.androidanimations.library.Techniques;

import java.util.ArrayList;
import java.util.List;

public class BookmarksAdapter extends ArrayAdapter<Bookmark> {

    private LayoutInflater inflater = null;
    private List<Bookmark> items;
    private TextView textCheckAll;
    private CheckBox checkBoxAll;
    private View buttonDone;
    /**
     * Reused by getListChecked, which clears and refills it on each call, so a list returned
     * earlier changes as well.
     */
    private List<String> listChecked;

    private ValueCallback<Integer> onClickListenerBookTrip;

    /**
     * Chooses the row layout in getView; false shows the normal rows.
     */
    private boolean checkAll;

    public BookmarksAdapter(Context context, List<Bookmark> items, View buttonDone, CheckBox checkBoxAll, TextView textCheckAll) {
        super(context, 0, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.listChecked = new ArrayList<>();
        this.buttonDone = buttonDone;
        this.checkBoxAll = checkBoxAll;
        this.textCheckAll = textCheckAll;
    }

    public List<Bookmark> getListBookmarkChecked() {
        List<Bookmark> listBookmark = new ArrayList<>();
        for (Bookmark bookmark : items) {
            if (bookmark.isChecked()) {
                listBookmark.add(bookmark);
            }
        }
        return listBookmark;
    }

    public List<String> getListChecked() {
        listChecked.clear();
        for (Bookmark bookmark : items) {
            if (bookmark.isChecked()) {
                listChecked.add(bookmark.getId());
            }
        }
        return listChecked;
    }

    public void showCheckAll(boolean isCheck) {
        checkAll = isCheck;
        // Redraws every row so that getView inflates the layout matching the new mode.
        this.notifyDataSetChanged();
    }

    public void checkAll(boolean isCheck) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(isCheck);
        }
        this.notifyDataSetChanged();
    }

    public void setCheck(int position, boolean isCheck) {
        getItem(position).setChecked(isCheck);
        // Counted after the item is updated, so the new state is included; for example, with 3
        // items and 2 already checked, checking the third gives 3, which shows the done button and
        // switches the label to uncheck all.
        int countCheck = getListChecked().size();
        if (countCheck > 0) {
            Utils.showView(Techniques.SlideInUp, buttonDone);
        } else {
            Utils.hideView(Techniques.SlideOutDown, buttonDone);
            textCheckAll.setText(getContext().getString(R.string.check_all));
            checkBoxAll.setChecked(false);
        }
        if (countCheck == items.size()) {
            textCheckAll.setText(getContext().getString(R.string.uncheck_all));
            checkBoxAll.setChecked(true);
        }
    }

    public void setOnClickListenerBookTrip(ValueCallback<Integer> onClickListener) {
        onClickListenerBookTrip = onClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        if (checkAll) {
            // A fresh view is inflated for each row, and the checkbox state is set before its
            // listener is attached, so binding a row does not call setCheck.
            view = inflater.inflate(R.layout.item_bookmarks_check, parent, false);
            ((TextView) view.findViewById(R.id.pickUp)).setText(getItem(position).getLocation_from().getName());
            ((TextView) view.findViewById(R.id.dropOff)).setText(getItem(position).getLocation_to().getName());
            ((ImageView) view.findViewById(R.id.inverse)).setImageResource(R.drawable.ic_button_change_route_points_inactive);
            ((CheckBox) view.findViewById(R.id.checkbox)).setChecked(getItem(position).isChecked());
            ((CheckBox) view.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    setCheck(position, b);
                }
            });
        } else {
            view = inflater.inflate(R.layout.item_bookmarks, parent, false);
            ((TextView) view.findViewById(R.id.pickUp)).setText(getItem(position).getLocation_from().getName());
            ((TextView) view.findViewById(R.id.dropOff)).setText(getItem(position).getLocation_to().getName());
            ((ImageView) view.findViewById(R.id.inverse)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calls inverse() on the item, then redraws so the row shows the item's
                    // updated endpoints.
                    getItem(position).inverse();
                    BookmarksAdapter.this.notifyDataSetChanged();
                }
            });
            ((TextView) view.findViewById(R.id.book_trip)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onClickListenerBookTrip != null) {
                        // Passes the row position captured when this view was bound; if no
                        // callback has been set, the tap is ignored.
                        onClickListenerBookTrip.onReceiveValue(position);
                    }
                }
            });
        }

        return view;
    }

}
