/*
 * Lists candidate addresses for a pick-up or drop-off choice, each with a star icon whose taps are
 * reported by position through a callback the host sets. Rows are recycled through a ViewHolder
 * stored in the view's tag. Optional home and work entries are expected at the head of the list
 * and get their own icon with the star hidden.
 */
package co.fenlero.passenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.models.Address;

import java.util.List;

public class ChooseAddressFavouritesAdapter extends ArrayAdapter<Address> {

    private LayoutInflater inflater = null;
    /**
     * Fixed at construction; isDropOff picks the default point icon, and the other two say whether
     * home and work rows lead the list.
     */
    private boolean isDropOff = false, isShowHome = false, isShowWork = false;
    private ValueCallback<Integer> onClickListenerFavourites;

    public ChooseAddressFavouritesAdapter(Context context, List<Address> items, boolean isDropOff, boolean isShowHome, boolean isShowWork) {
        super(context, 0, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isDropOff = isDropOff;
        this.isShowHome = isShowHome;
        this.isShowWork = isShowWork;
    }

    public void setOnClickListenerFavourites(ValueCallback<Integer> onClickListenerFavourites) {
        this.onClickListenerFavourites = onClickListenerFavourites;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_address_favourites, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.fullName = (TextView) convertView.findViewById(R.id.fullName);
            holder.favourites = (ImageView) convertView.findViewById(R.id.img_favourites);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reset on every bind because a recycled view may still carry the hidden star or the home
        // or work icon of an earlier row.
        holder.favourites.setVisibility(View.VISIBLE);
        holder.icon.setImageResource(isDropOff ? R.drawable.ic_drop_off_point : R.drawable.ic_pick_up_point);

        if (isShowHome && position == 0) {
            holder.icon.setImageResource(R.drawable.ic_home);
            holder.favourites.setVisibility(View.GONE);
        }
        // Work sits at position 1 when home is shown and at position 0 otherwise; for example,
        // with both flags set, row 0 gets the home icon and row 1 the work icon.
        if ((isShowWork && isShowHome && position == 1) ||
                (isShowWork && !isShowHome && position == 0)) {
            holder.icon.setImageResource(R.drawable.ic_work);
            holder.favourites.setVisibility(View.GONE);
        }

        holder.distance.setText(getItem(position).getDistance());
        // An empty distance string hides the field instead of leaving a blank gap.
        holder.distance.setVisibility(getItem(position).getDistance().equals("") ? View.GONE : View.VISIBLE);

        holder.name.setText(getItem(position).getName());
        holder.fullName.setText(getItem(position).getFullName());

        holder.favourites.setImageResource(getItem(position).isFavourites() ? R.drawable.ic_favourites : R.drawable.ic_favourites_inactive);
        // Replaced on each bind so that a recycled view reports the position it currently shows.
        holder.favourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListenerFavourites != null) {
                    onClickListenerFavourites.onReceiveValue(position);
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        ImageView icon;
        TextView distance, name, fullName;
        ImageView favourites;
    }

}
