/*
 * Shows the accepting driver's name, plate, rating and avatar in a translucent, titleless dialog
 * that onCreate fills in from the Driver passed to the constructor. A null driver leaves the
 * layout's own content, and any touch on the root view dismisses the dialog.
 */
package co.fenlero.passenger.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.models.ws.Driver;

import com.squareup.picasso.Picasso;

public class DriverAcceptedTrip extends Dialog {
    Driver driver;

    public DriverAcceptedTrip(Context context, Driver driver) {
        super(context, R.style.ThemeTranslucent);
        this.driver = driver;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because a window feature can't be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_accepted_trip);
        findViewById(R.id.dialog_rootView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DriverAcceptedTrip.this.dismiss();
                // Returning false means the dismissing touch is not consumed.
                return false;
            }
        });
        if (driver != null) {
            ((TextView) findViewById(R.id.name)).setText(driver.getName());
            ((TextView) findViewById(R.id.plate_number)).setText(driver.getLicense_plate());
            AppCompatRatingBar ratingBar = (AppCompatRatingBar) findViewById(R.id.ratingBar);
            // A zero or negative rating leaves the label with its layout text, though the bar is
            // still set.
            if (driver.getAverage_rating() > 0) {
                ((TextView) findViewById(R.id.rating)).setText(driver.getAverage_rating() + "");
            }
            ratingBar.setRating(driver.getAverage_rating());
            // Layers 1 and 2 get the primary color; layer 0 keeps its own.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

            // A null or empty URL skips loading; a failed load shows the default profile picture.
            if (driver.getAvatar_url() != null && !driver.getAvatar_url().equals("")) {
                Picasso.with(getContext()).load(driver.getAvatar_url()).error(R.drawable.ic_default_picture_profile).into(((ImageView) findViewById(R.id.avatar)));
            }
        }

    }
}
