/*
 * Shows a booking id with its pick-up and drop-off text in a translucent, titleless dialog; the
 * three strings come from the constructor and are written into the layout in onCreate.
 */
package co.fenlero.passenger.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import co.fenlero.passenger.R;

public class MoreDetails extends Dialog {
    String booking_id, dropOff, pickUp;

    public MoreDetails(Context context, String booking_id, String pickUp, String dropOff) {
        super(context, R.style.ThemeTranslucent);
        this.booking_id = booking_id;
        this.pickUp = pickUp;
        this.dropOff = dropOff;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Has to precede setContentView, since the feature can't be requested after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_details);
        findViewById(R.id.dialog_rootView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the root view closes the dialog without consuming the event.
                MoreDetails.this.dismiss();
                return false;
            }
        });
        ((TextView) findViewById(R.id.booking_id)).setText(booking_id);
        ((TextView) findViewById(R.id.pickUp)).setText(pickUp);
        ((TextView) findViewById(R.id.dropOff)).setText(dropOff);
    }
}
