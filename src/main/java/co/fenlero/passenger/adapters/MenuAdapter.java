/*
 * Serves a fixed six-row menu from two parallel arrays of resource ids, one for titles and one for
 * icons, both read by row position. The title text is resolved through the context on each getItem
 * call. getView reuses row views through a ViewHolder kept as the row's tag.
 */
package co.fenlero.passenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.fenlero.passenger.R;

/**
 * The drawer menu. The row order is the one MainActivity.onItemClick switches on: booking,
 * history, bookmarks, notifications, support, about.
 */
public class MenuAdapter extends BaseAdapter {

    /**
     * Indexed by position alongside ICONS. The row count comes from this array alone, so a new row
     * needs an entry at the same index in both arrays, or getView reads past the end of ICONS.
     */
    private static final int[] TITLES = {
            R.string.menu_booking,
            R.string.menu_history,
            R.string.menu_bookmarks,
            R.string.menu_notifications,
            R.string.menu_support,
            R.string.menu_about
    };

    private static final int[] ICONS = {
            R.drawable.ic_menu_booking,
            R.drawable.ic_menu_history,
            R.drawable.ic_menu_bookmarks,
            R.drawable.ic_menu_notifications,
            R.drawable.ic_menu_support,
            R.drawable.ic_menu_about
    };

    private LayoutInflater inflater = null;
    private Context context;

    public MenuAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public String getItem(int position) {
        return context.getString(TITLES[position]);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions, 0 to 5, so an id names a row only while the array order stays
        // the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_menu, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.icon.setImageResource(ICONS[position]);
        // Goes through getItem, so the title string is looked up again each time the row is bound.
        holder.title.setText(getItem(position));

        return convertView;
    }

    private class ViewHolder {
        ImageView icon;
        TextView title;
    }
}
