// Part of the stand-in for Google Play services maps: the map's view, a plain coloured area with
// the map's lines and markers drawn where the camera puts them.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * Draws lines and markers on a plain land colour with no map tiles; a marker without an icon
 * becomes a red 12 px dot, not the library's default pin.
 */
final class MapCanvas extends View {

    private static final int LAND = Color.rgb(0xE8, 0xE6, 0xDF);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    GoogleMap map;

    MapCanvas(Context context) {
        super(context);
        setBackgroundColor(LAND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (map == null) return;
        Projection projection = map.getProjection();
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.polylines) {
            Path path = new Path();
            for (LatLng point : line.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (path.isEmpty()) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        for (Marker marker : map.markers) {
            if (marker.getPosition() == null) continue;
            Point p = projection.toScreenLocation(marker.getPosition());
            Bitmap image = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getResources());
            // A marker's image stands on its point, centred above it.
            if (image != null) canvas.drawBitmap(image, p.x - image.getWidth() / 2f, p.y - image.getHeight(), paint);
            else canvas.drawCircle(p.x, p.y, 12, paint);
        }
    }
}
