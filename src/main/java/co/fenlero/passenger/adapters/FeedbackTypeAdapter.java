/*
 * Shows feedback types as spinner-style text rows, naming each in the language chosen through
 * LocaleHelper, and remembers the code of the type the host selects.
 */
package co.fenlero.passenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.fenlero.passenger.models.rest.TripFeedbackType;
import co.fenlero.passenger.utils.LocaleHelper;

import java.util.List;

public class FeedbackTypeAdapter extends ArrayAdapter<TripFeedbackType> {

    private LayoutInflater inflater = null;
    /**
     * Empty until setSelectType is called; after that it holds the chosen item's code.
     */
    private String type = "";

    public FeedbackTypeAdapter(Context context, List<TripFeedbackType> items) {
        super(context, 0, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public String getType() {
        return type;
    }

    public void setSelectType(int position) {
        type = getItem(position).getCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent and reused when convertView is supplied, so only the text
            // is rebound.
            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
        }
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        // Language position 0 shows getName; any other position shows getName_khmer.
        textView.setText(LocaleHelper.get().getPositionLanguage() == 0 ? getItem(position).getName() : getItem(position).getName_khmer());
        return convertView;
    }
}
