/*
 * Draws a filled circle seen through a hole in a gray overlay and slides a tuk-tuk bitmap across
 * it in an endless left-to-right sweep. onMeasure forces the height to width/1.6 and calls init,
 * which rebuilds the animator and bitmaps for that size. The animator listener stores each x
 * position in value and, using flags set by start, stop and restart, decides whether to redraw, so
 * a stop lets the bitmap coast to the center and rest there.
 */
package co.fenlero.passenger.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import co.fenlero.passenger.R;

public class TukTukView extends View {
    private Paint circlePaint;
    private int viewWidthHalf;
    private int viewHeightHalf;
    /**
     * Length in milliseconds of one sweep across the view.
     */
    private int duration = 1500;
    private ValueAnimator valueAnimator;
    private Bitmap tuk;
    private float value, valueCenter;
    private Bitmap background;
    /**
     * isMoreCenter marks a stop made while the bitmap was past center; stopDraw means it is still
     * coasting toward center after a stop.
     */
    private boolean isStart = false, isMoreCenter, stopDraw, stop = false;
    private int radius = 0;

    public TukTukView(Context context) {
        super(context);
    }

    public TukTukView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs on every measure pass, so the bitmap is decoded and the overlay reallocated each time.
     */
    private void init() {
        // A started animator is replaced by one for the new size, which starts in its place.
        boolean started = valueAnimator != null && valueAnimator.isStarted();
        if (started)
            valueAnimator.cancel();
        valueAnimator = new ValueAnimator();
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimatorListener());

        viewWidthHalf = this.getMeasuredWidth() / 2;
        viewHeightHalf = this.getMeasuredHeight() / 2;

        // A width of 320 gives a half width of 160 and a radius of 100; onMeasure makes the height
        // 200, so the circle spans the full height.
        radius = (int) (viewWidthHalf / 1.6);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        tuk = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tuk_tuk);

        // gray overlay with a transparent circular hole in the middle; at least 1 px before the
        // first measure pass
        background = Bitmap.createBitmap(Math.max(1, getMeasuredWidth()), Math.max(1, getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas cnvs = new Canvas(background);
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.bg_gray));
        cnvs.drawRect(0, 0, cnvs.getWidth(), cnvs.getHeight(), paint);
        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        cnvs.drawCircle(viewWidthHalf, viewHeightHalf, radius, paint);

        // Left x that centers the bitmap, e.g. 160 - 64/2 = 128 for a 64 px wide bitmap.
        valueCenter = viewWidthHalf - tuk.getWidth() / 2;
        value = valueCenter;
        if (started)
            animateTuk();
    }

    private void animateTuk() {
        if (valueAnimator != null) {
            // Starts fully off the left edge and ends at the right edge, so each loop enters and
            // leaves the view.
            valueAnimator.setFloatValues(0 - tuk.getWidth(), this.getMeasuredWidth());
            valueAnimator.setDuration(duration);
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.setRepeatMode(ValueAnimator.RESTART);
            valueAnimator.start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension(this.getMeasuredWidth(), (int) (this.getMeasuredWidth() / 1.6));
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The overlay is drawn last so the bitmap shows only inside the circular hole.
        canvas.drawCircle(viewWidthHalf, viewHeightHalf, radius, circlePaint);
        canvas.drawBitmap(tuk, value, viewHeightHalf - tuk.getHeight() / 2, circlePaint);
        canvas.drawBitmap(background, 0, 0, circlePaint);
    }

    public void start() {
        if (valueAnimator != null) {
            if (!valueAnimator.isStarted()) {
                animateTuk();
            }
        } else {
            // Before the first measure pass the size is zero; that pass makes the animator again
            // for the real size and starts it.
            init();
            animateTuk();
        }
    }

    /**
     * A finished stop leaves isStart false, so redraws resume only when the sweep next reaches
     * center, with no jump.
     */
    public void restart() {
        if (valueAnimator != null) {
            stop = false;
        }
    }

    /**
     * The animator keeps running; these flags make the listener redraw until value reaches
     * valueCenter and then stop redrawing.
     */
    public void stop() {
        if (valueAnimator != null) {
            isMoreCenter = value > valueCenter;
            stopDraw = true;
            stop = true;
        }
    }

    private class ValueAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            value = (float) valueAnimator.getAnimatedValue();
            // When stopped past center, frames are skipped until the loop wraps to the left; from
            // there every frame up to center is drawn.
            if (stop) {
                if (stopDraw && value <= valueCenter) {
                    postInvalidate();

                    isMoreCenter = false;
                }

                // E.g. with center 128 and a stop at 200, frames up to 320 are skipped, frames
                // from -64 are drawn, and drawing ends once value reaches 128.
                if (value >= valueCenter && !isMoreCenter) {
                    stopDraw = false;
                    isStart = false;
                }

            } else {
                // After a start nothing is redrawn until the sweep first reaches center; isStart
                // then keeps every later frame drawn.
                if (isStart || value >= valueCenter) {
                    isStart = true;
                    postInvalidate();
                }
            }
        }
    }
}
