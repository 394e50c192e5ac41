package co.fenlero.passenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import co.fenlero.passenger.R;

import java.util.List;

/**
 * The reasons for cancelling a trip. CancelTrip keeps at most one checked; the last row is the
 * "others" reason, which comes with the user's own text.
 */
public class CancelTripAdapter extends ArrayAdapter<CancelTripAdapter.Check> {

    private LayoutInflater inflater = null;

    public CancelTripAdapter(Context context, List<Check> items) {
        super(context, 0, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The text of the checked reason, or null when none is checked.
     */
    public String getReason() {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isChecked())
                return getItem(i).getText();
        }
        return null;
    }

    /**
     * True while a reason is checked, so it can be sent.
     */
    public boolean isEnabled() {
        return getReason() != null;
    }

    /**
     * True when the last row, the free-text reason, is checked.
     */
    public boolean isOthersCheked() {
        return getCount() > 0 && getItem(getCount() - 1).isChecked();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cancel_trip, parent, false);
            holder = new ViewHolder();
            holder.text = (CheckedTextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(getItem(position).getText());
        holder.text.setChecked(getItem(position).isChecked());

        return convertView;
    }

    private class ViewHolder {
        CheckedTextView text;
    }

    /**
     * One reason and whether it is checked.
     */
    public static class Check {

        String text;
        boolean isChecked;

        public Check(String text, boolean isChecked) {
            this.text = text;
            this.isChecked = isChecked;
        }

        public String getText() {
            return text;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }
}
