/*
 * Binds UserNotification items to rows, caching each row's title, date and marker views in a
 * ViewHolder kept as the row's tag. The read state comes from each item's isOpen flag; the adapter
 * only shows it and never changes it.
 */
package co.fenlero.passenger.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.models.rest.UserNotification;

import java.util.List;

/**
 * Notification rows: title, date (already in display form) and, while unread, a marker and a bold
 * title.
 */
public class NotificationAdapter extends ArrayAdapter<UserNotification> {

    private LayoutInflater inflater = null;

    public NotificationAdapter(Context context, List<UserNotification> items) {
        super(context, 0, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_notification, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            // The marker is a plain View and needs no cast, since only its visibility is changed.
            holder.unread = convertView.findViewById(R.id.unread);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserNotification item = getItem(position);
        holder.title.setText(item.getTitle());
        holder.date.setText(item.getCreated());
        // Reset on every bind, so a recycled row does not keep the read state of another.
        holder.title.setTypeface(null, item.isOpen() ? Typeface.NORMAL : Typeface.BOLD);
        // INVISIBLE rather than GONE keeps the marker's space, so the titles of read and unread
        // rows stay lined up.
        holder.unread.setVisibility(item.isOpen() ? View.INVISIBLE : View.VISIBLE);

        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView date;
        View unread;
    }
}
