package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;

/**
 * Stand-in for the map view inside Google Play services' SupportMapFragment: draws the map's
 * polygons and markers as plain shapes on a plain background (no tiles).
 */
final class MapCanvas extends View {
    private static final int BACKGROUND = Color.rgb(0xE8, 0xE8, 0xE0);

    private final GoogleMap map;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapCanvas(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each frame starts from one flat colour. Google Maps shows map tiles here, and this stub
        // has none.
        canvas.drawColor(BACKGROUND);
        int width = getWidth();
        int height = getHeight();
        float density = getResources().getDisplayMetrics().density;

        for (PolygonOptions polygon : map.getPolygons()) {
            Path path = new Path();
            for (LatLng point : polygon.getPoints()) {
                PointF p = map.toScreen(point, width, height, density);
                if (path.isEmpty()) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            path.close();
            fillPaint.setColor(polygon.getFillColor());
            canvas.drawPath(path, fillPaint);
            strokePaint.setColor(polygon.getStrokeColor());
            strokePaint.setStrokeWidth(polygon.getStrokeWidth());
            canvas.drawPath(path, strokePaint);
        }

        // A marker is a dot in its icon's hue, red without an icon.
        float radius = 6 * density;
        strokePaint.setColor(Color.DKGRAY);
        strokePaint.setStrokeWidth(density);
        // Google Maps draws each marker as a pin image whose tip sits on the position. This stub
        // instead draws a circle centred on the position, over the polygons.
        for (Marker marker : map.getMarkers()) {
            PointF p = map.toScreen(marker.getPosition(), width, height, density);
            BitmapDescriptor icon = marker.getIcon();
            float hue = icon == null ? 0 : icon.getHue();
            fillPaint.setColor(Color.HSVToColor(new float[] {hue, 1, 1}));
            canvas.drawCircle(p.x, p.y, radius, fillPaint);
            canvas.drawCircle(p.x, p.y, radius, strokePaint);
        }
    }
}
