package co.fenlero.passenger.ui.activities;

import android.app.ProgressDialog;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import co.fenlero.passenger.R;

/**
 * Base of the app's activities: one modal progress dialog that screens show while they wait for
 * the server.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * How long showProgressDialogTimer keeps the dialog up when nothing hides it earlier.
     */
    private static final int PROGRESS_TIMEOUT = 10000;

    private ProgressDialog progressDialog;
    private final Handler handler = new Handler();
    private final Runnable hideProgress = new Runnable() {
        @Override
        public void run() {
            hideProgressDialog();
        }
    };

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing() && !isFinishing())
            progressDialog.show();
    }

    public void hideProgressDialog() {
        handler.removeCallbacks(hideProgress);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Shows the dialog and hides it after PROGRESS_TIMEOUT, for waits that have no reply hiding
     * it on every path. A second call starts the time again.
     */
    public void showProgressDialogTimer() {
        showProgressDialog();
        handler.removeCallbacks(hideProgress);
        handler.postDelayed(hideProgress, PROGRESS_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity goes would leak its window.
        hideProgressDialog();
        super.onDestroy();
    }
}
