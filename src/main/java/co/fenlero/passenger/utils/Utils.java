package co.fenlero.passenger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.Toast;

import co.fenlero.passenger.App;
import co.fenlero.passenger.R;
import co.fenlero.passenger.ui.activities.LoginActivity;
import co.fenlero.passenger.ui.activities.MainActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens: formats, toasts, view animations, location and image files.
 */
public class Utils {

    /**
     * local@domain.tld, the same shape Android's own email pattern accepts.
     */
    public static final Pattern EMAIL_ADDRESS = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    private static final long ANIMATION_DURATION = 500;

    /**
     * The animation last started on each view, so a new one can stop it before it ends and sets a
     * visibility the new one does not want.
     */
    private static final Map<View, YoYo.YoYoString> animations = new WeakHashMap<>();

    /**
     * Money amounts with two decimals and a dot, whatever the app language: 10 gives "10.00".
     */
    /**
     * A server timestamp with its six-digit fraction (microseconds) cut to the milliseconds that
     * SimpleDateFormat's SSS reads.
     */
    public static String toMilliseconds(String timestamp) {
        return timestamp.replaceFirst("(\\.\\d{3})\\d+", "$1");
    }

    public static DecimalFormat getDecimalFormat() {
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    }

    public static void showToastCheckNetwork() {
        Toast.makeText(App.get(), App.get().getString(R.string.toast_check_network), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows each toast; Android queues them, so they appear one after another.
     */
    public static void showToasts(List<Toast> toasts) {
        for (Toast toast : toasts) {
            toast.show();
        }
    }

    /**
     * Makes the view visible and plays the animation on it.
     */
    public static void showView(Techniques technique, View view) {
        stopAnimation(view);
        view.setVisibility(View.VISIBLE);
        animations.put(view, YoYo.with(technique)
                .duration(ANIMATION_DURATION)
                .playOn(view));
    }

    /**
     * Plays the animation on the view and hides it (GONE) when the animation has run to its end.
     */
    public static void hideView(Techniques technique, final View view) {
        stopAnimation(view);
        animations.put(view, YoYo.with(technique)
                .duration(ANIMATION_DURATION)
                .withListener(new Animator.AnimatorListener() {
                    private boolean canceled;

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A canceled hide was replaced by a newer animation, which decides the
                        // visibility.
                        if (!canceled)
                            view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        canceled = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(view));
    }

    private static void stopAnimation(View view) {
        YoYo.YoYoString running = animations.remove(view);
        if (running != null)
            running.stop(false);
    }

    /**
     * With both the GPS and the network provider off, asks the user to switch location on. The
     * settings screen is started for LOCATION_SOURCE_SETTINGS, so MainActivity asks for updates
     * again when it returns.
     */
    public static void checkLocation(final Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.location_off_title))
                    .setMessage(activity.getString(R.string.location_off_message))
                    .setPositiveButton(activity.getString(R.string.location_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                    MainActivity.LOCATION_SOURCE_SETTINGS);
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.cancel), null)
                    .show();
        }
    }

    /**
     * The stored token was rejected: the account is removed and the login screen starts as a new
     * task, so Back cannot return to the signed-in screens.
     */
    public static void redirectToLogin(final Activity activity) {
        AccountTookxi.get().removeAccount(activity, new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    /**
     * The file path behind a gallery Uri: the DATA column of a content Uri, or the path of a file
     * Uri. Null when the content provider has no such row.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();

        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            cursor.close();
        }
        return path;
    }

    /**
     * A new, time-stamped jpg file in the app's pictures folder, for the camera to write to.
     */
    public static File getOutputMediaFile() {
        File directory = App.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!directory.exists())
            directory.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(directory, "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Cuts the largest centred square out of the picture, scales it to size x size and writes it
     * as a JPEG in the cache folder. Null when the picture cannot be read or the file written.
     */
    public static File cropSquare(String path, int size) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null)
            return null;

        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source,
                (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);

        File file = new File(App.get().getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Draws a view that is not on screen (an inflated marker layout) into a bitmap of its own
     * wrapped size.
     */
    public static Bitmap loadBitmapFromView(Context context, View view) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The theme's selectableItemBackground, used as a list selector.
     */
    public static Drawable getSelectedItemDrawable(Context context) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        Drawable drawable = typedArray.getDrawable(0);
        typedArray.recycle();
        return drawable;
    }
}
