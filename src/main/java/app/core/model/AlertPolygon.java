/*
 * Holds an area outline as a list of LatLng points. It offers a point-in-polygon test and a
 * conversion to Google Maps PolygonOptions for drawing.
 */
package app.core.model;

import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class AlertPolygon {

    public ArrayList<LatLng> points = new ArrayList<>();

    public AlertPolygon(JSONArray coordinates, int id) {
        try {
            for (int i = 0; i < coordinates.length(); i++) {
                // Each entry is a [lat, lng] pair. A malformed entry ends parsing and keeps the
                // points read before it.
                this.points.add(new LatLng(coordinates.getJSONArray(i).getDouble(0), coordinates.getJSONArray(i).getDouble(1)));
            }
        } catch (Exception ignored) {}
    }

    public boolean containsLocation(Location location) {
        if (location == null) return false;
        try {
            LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
            // The true flag asks PolyUtil for geodesic edges. A null location or any exception
            // yields false.
            return PolyUtil.containsLocation(pos, this.points, true);
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean hasPoints() {
        return this.points.size() > 0;
    }

    public PolygonOptions toPolygonDefault(int color) {
        return this.toPolygon(color, 80);
    }

    public PolygonOptions toPolygon(int color, int alpha) {
        PolygonOptions polygon = new PolygonOptions();
        // The fill keeps the color's RGB but swaps in the given alpha. For example, 0xFFFF0000
        // with the default alpha 80 gives a translucent red fill under an opaque red border.
        polygon.fillColor(Color.argb(alpha, (color >> 16) & 0xFF, (color >> 8) & 0xFF, (color >> 0) & 0xFF));
        polygon.strokeColor(color);
        polygon.strokeWidth(5);
        for (LatLng p : this.points) {
            polygon.add(p);
        }
        return polygon;
    }
}
