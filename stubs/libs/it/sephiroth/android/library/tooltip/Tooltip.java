// Stand-in for it.sephiroth.android.library.tooltip.Tooltip: a text shown in an Android
// PopupWindow above its anchor (with a small arrow pointing at it, and a light overlay on the
// anchor if asked), closed by a touch as the close policy says or when its time is up.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * show posts open after the show delay. open gives up if a popup already exists or the anchor has
 * left its window; otherwise it builds the text and optional arrow, measures them to centre the
 * popup above the anchor, and schedules the timed close. The touch interceptor applies the close
 * policy only once the activate delay has passed since shownAt. Dismissal cancels the pending
 * close and takes the highlight off the anchor. popup is never cleared, so a Tooltip opens at most
 * once and a second show does nothing.
 */
public class Tooltip {

    /**
     * Only TOP is defined, while the library's Gravity also has BOTTOM, LEFT, RIGHT and CENTER.
     */
    public enum Gravity {
        TOP
    }

    /** What a touch inside or outside the tooltip does: close it, and keep it from the views below. */
    public static class ClosePolicy {
        private boolean insideClose, insideConsume, outsideClose, outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static class Builder {
        private final int id;
        private View anchor;
        private ClosePolicy closePolicy = new ClosePolicy();
        private long closeAfter;
        private long activateDelay;
        private long showDelay;
        private int styleId;
        private CharSequence text;
        private boolean arrow;
        private boolean overlay;

        public Builder(int id) {
            this.id = id;
        }

        /** Only Gravity.TOP exists: the tooltip goes above the anchor. */
        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            return this;
        }

        /** closeAfter: milliseconds after which it closes by itself; 0 for never. */
        public Builder closePolicy(ClosePolicy policy, long closeAfter) {
            closePolicy = policy;
            this.closeAfter = closeAfter;
            return this;
        }

        /** Touches close it only this many milliseconds after it is shown. */
        public Builder activateDelay(long ms) {
            activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            showDelay = ms;
            return this;
        }

        /** A TextView style for the text. */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private final Context context;
    private final Builder builder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismiss = this::dismiss;
    private PopupWindow popup;
    private long shownAt;

    private Tooltip(Context context, Builder builder) {
        this.context = context;
        this.builder = builder;
    }

    public static Tooltip make(Context context, Builder builder) {
        return new Tooltip(context, builder);
    }

    public void show() {
        handler.postDelayed(this::open, builder.showDelay);
    }

    private void open() {
        final View anchor = builder.anchor;
        // The screen may have gone during the show delay.
        if (popup != null || !anchor.isAttachedToWindow()) return;
        float density = context.getResources().getDisplayMetrics().density;

        TextView text = new TextView(context, null, 0, builder.styleId);
        text.setText(builder.text);
        if (text.getBackground() == null) {
            int pad = (int) (8 * density);
            text.setPadding(pad, pad, pad, pad);
            text.setBackgroundColor(Color.DKGRAY);
            text.setTextColor(Color.WHITE);
        }
        LinearLayout content = new LinearLayout(context);
        content.setId(builder.id);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(text);
        if (builder.arrow) {
            Path triangle = new Path();
            triangle.moveTo(0, 0);
            triangle.lineTo(2, 0);
            triangle.lineTo(1, 1);
            triangle.close();
            ShapeDrawable shape = new ShapeDrawable(new PathShape(triangle, 2, 1));
            shape.getPaint().setColor(text.getBackground() instanceof ColorDrawable
                    ? ((ColorDrawable) text.getBackground()).getColor() : Color.DKGRAY);
            View arrow = new View(context);
            arrow.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (16 * density), (int) (8 * density));
            params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            content.addView(arrow, params);
        }
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        content.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final ClosePolicy policy = builder.closePolicy;
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup is touch modal: touches outside it then do not reach the views below.
        popup.setFocusable(policy.outsideConsume);
        popup.setOutsideTouchable(policy.outsideClose);
        popup.setTouchInterceptor((v, event) -> {
            // A touch-modal popup gets touches beside it as ACTION_DOWN outside its bounds.
            boolean down = event.getAction() == MotionEvent.ACTION_DOWN;
            boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE || (down && (event.getX() < 0
                    || event.getY() < 0 || event.getX() >= v.getWidth() || event.getY() >= v.getHeight()));
            if (!outside && !down) return false;
            boolean active = SystemClock.uptimeMillis() - shownAt >= builder.activateDelay;
            if (active && (outside ? policy.outsideClose : policy.insideClose)) dismiss();
            return outside || policy.insideConsume;
        });

        final ShapeDrawable highlight = new ShapeDrawable(new OvalShape());
        if (builder.overlay) {
            highlight.getPaint().setColor(Color.argb(0x55, 0xFF, 0xFF, 0xFF));
            highlight.setBounds(0, 0, anchor.getWidth(), anchor.getHeight());
            anchor.getOverlay().add(highlight);
        }
        popup.setOnDismissListener(() -> {
            handler.removeCallbacks(dismiss);
            anchor.getOverlay().remove(highlight);
        });

        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        int x = Math.max(0, at[0] + (anchor.getWidth() - content.getMeasuredWidth()) / 2);
        int y = at[1] - content.getMeasuredHeight();
        shownAt = SystemClock.uptimeMillis();
        popup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, x, y);
        if (builder.closeAfter > 0) handler.postDelayed(dismiss, builder.closeAfter);
    }

    private void dismiss() {
        if (popup != null && popup.isShowing()) popup.dismiss();
    }
}
