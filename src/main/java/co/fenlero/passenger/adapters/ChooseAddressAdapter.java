/*
 * Binds Address items to reusable list rows for the address picker. Each row's views are looked up
 * once, kept in a ViewHolder set as the row's tag, and refilled from the item on every call, so a
 * recycled row shows its current item. One flag, fixed at construction, picks the pick-up or
 * drop-off icon for every row.
 */
package co.fenlero.passenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.models.Address;

import java.util.List;

/**
 * Place rows with a point icon, name, full address and distance; autocomplete rows have no
 * distance, and then the label is hidden.
 */
public class ChooseAddressAdapter extends ArrayAdapter<Address> {

    private LayoutInflater inflater = null;
    /**
     * Set once in the constructor and never changed, so switching a list between pick-up and
     * drop-off needs a new adapter.
     */
    private boolean isDropOff = false;

    public ChooseAddressAdapter(Context context, List<Address> items, boolean isDropOff) {
        super(context, 0, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isDropOff = isDropOff;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_choose_address, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.fullName = (TextView) convertView.findViewById(R.id.fullName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Address item = getItem(position);
        holder.icon.setImageResource(isDropOff ? R.drawable.ic_drop_off_point : R.drawable.ic_pick_up_point);
        holder.distance.setText(item.getDistance());
        // getDistance must not be null here, because equals is called on it; an empty string hides
        // the label with GONE, so the name and address take its space.
        holder.distance.setVisibility(item.getDistance().equals("") ? View.GONE : View.VISIBLE);
        holder.name.setText(item.getName());
        holder.fullName.setText(item.getFullName());

        return convertView;
    }

    private class ViewHolder {
        ImageView icon;
        TextView distance, name, fullName;
    }
}
