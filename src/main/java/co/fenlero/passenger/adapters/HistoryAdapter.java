/*
 * Binds history items to recycled rows showing time, date, route endpoints, a bookmark toggle and
 * an optional badge. The bookmark icon reflects item.isBookmark(), and taps on it are passed by
 * position to a callback the host sets; the adapter does not change the item itself. The badge
 * reuses the status field and appears only for cancelled or promo items.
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
import co.fenlero.passenger.models.rest.ItemHistory;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<ItemHistory> {

    private LayoutInflater inflater = null;
    private ValueCallback<Integer> onClickListenerBookmark;
    /**
     * Horizontal padding for the badge, read once in pixels from a dimension resource.
     */
    private int padding;

    public HistoryAdapter(Context context, List<ItemHistory> items) {
        super(context, 0, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        padding = context.getResources().getDimensionPixelSize(R.dimen._4);
    }

    public void setOnClickListenerBookmark(ValueCallback<Integer> onClickListener) {
        onClickListenerBookmark = onClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_history, parent, false);
            holder = new ViewHolder();
            holder.btn_bookmark = (ImageView) convertView.findViewById(R.id.btn_bookmark);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.pickUp = (TextView) convertView.findViewById(R.id.pickUp);
            holder.dropOff = (TextView) convertView.findViewById(R.id.dropOff);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemHistory item = getItem(position);
        holder.time.setText(item.getTime());
        holder.date.setText(item.getDate());
        holder.status.setText(item.getStatus());
        holder.pickUp.setText(item.getPlanned_route().getLocation_from().getName());
        holder.dropOff.setText(item.getPlanned_route().getLocation_to().getName());
        holder.btn_bookmark.setImageResource(item.isBookmark() ? R.drawable.ic_bookmark_activated : R.drawable.ic_bookmark);
        // Set again on each bind so that a recycled row reports the position it now shows; taps
        // are ignored until a callback is set.
        holder.btn_bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListenerBookmark != null) {
                    onClickListenerBookmark.onReceiveValue(position);
                }
            }
        });

        // Hidden by default on every bind because a recycled row may still show a badge from an
        // earlier item; the status text set above stays invisible unless a case below applies.
        holder.status.setVisibility(View.GONE);
        if (item.isCancelled()) {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setBackgroundResource(R.drawable.bg_cancelled_text);
            holder.status.setPadding(padding, 0, padding, 0);
            holder.status.setText(getContext().getString(R.string.cancelled));
        }

        // Checked after the cancelled case, so an item that is both cancelled and promo ends up
        // with the promo background and text.
        if (item.isPromo()) {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setBackgroundResource(R.drawable.bg_promo_text);
            holder.status.setPadding(padding, 0, padding, 0);
            holder.status.setText(getContext().getString(R.string.promo));
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView btn_bookmark;
        TextView time;
        TextView date;
        TextView status;
        TextView pickUp;
        TextView dropOff;
    }
}
