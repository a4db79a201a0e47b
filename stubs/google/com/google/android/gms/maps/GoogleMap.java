package com.google.android.gms.maps;

import android.graphics.PointF;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap. It keeps what the app puts on the map (polygons,
 * markers, camera, zoom limit, padding, style, location layer) and its fragment's view draws the
 * polygons and markers as plain shapes, in the Web Mercator projection.
 */
public final class GoogleMap {

    /**
     * Stand-in for GoogleMap.InfoWindowAdapter. The app's adapter adds no methods, and the
     * stand-in map opens no info windows.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Size in dp of the whole world at zoom 0. */
    static final double TILE_SIZE_DP = 256;
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final List<PolygonOptions> polygons = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = MIN_ZOOM;
    private LatLngBounds cameraBounds;
    private float maxZoomPreference = MAX_ZOOM;
    private MapStyleOptions mapStyle;
    private InfoWindowAdapter infoWindowAdapter;
    private boolean myLocationEnabled;

    /** The view that draws this map, while the fragment has one; it gives the map its size. */
    View view;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
        redraw();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            fitBounds(update.bounds, update.padding);
        } else {
            cameraTarget = update.target;
            cameraZoom = clampZoom(update.zoom);
            cameraBounds = null;
        }
        redraw();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        redraw();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The camera never zooms in past this; a closer camera is zoomed out to it. */
    public void setMaxZoomPreference(float maxZoom) {
        maxZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoom));
        cameraZoom = clampZoom(cameraZoom);
        redraw();
    }

    /** Pixels on each side of the view that the camera leaves out when centring and fitting. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        redraw();
    }

    // What the map holds, for tests.

    public List<PolygonOptions> getPolygons() {
        return Collections.unmodifiableList(polygons);
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    /** The bounds of the last fitting move, or null when the camera last moved to a point. */
    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }

    public float getMaxZoomPreference() {
        return maxZoomPreference;
    }

    /** Left, top, right and bottom padding. */
    public int[] getPadding() {
        return padding.clone();
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Where the point falls in a view of this size, with the camera target at its centre. */
    PointF toScreen(LatLng point, int width, int height, float density) {
        double scale = TILE_SIZE_DP * density * Math.pow(2, cameraZoom);
        double dx = x(point.longitude) - x(cameraTarget.longitude);
        // take the shorter way around the world
        if (dx > 0.5) dx -= 1;
        else if (dx < -0.5) dx += 1;
        double dy = y(point.latitude) - y(cameraTarget.latitude);
        float centerX = padding[0] + (width - padding[0] - padding[2]) / 2f;
        float centerY = padding[1] + (height - padding[1] - padding[3]) / 2f;
        return new PointF((float) (centerX + dx * scale), (float) (centerY + dy * scale));
    }

    private void fitBounds(LatLngBounds bounds, int boundsPadding) {
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        if (width == 0 || height == 0)
            throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");

        double west = x(bounds.southwest.longitude);
        double spanX = x(bounds.northeast.longitude) - west;
        // a west edge east of the east edge means the bounds cross the 180th meridian
        if (spanX < 0) spanX += 1;
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        double spanY = south - north;

        double freeWidth = Math.max(1, width - padding[0] - padding[2] - 2 * boundsPadding);
        double freeHeight = Math.max(1, height - padding[1] - padding[3] - 2 * boundsPadding);
        double worldSize = TILE_SIZE_DP * view.getResources().getDisplayMetrics().density;
        // A zero span gives an infinite zoom on that axis, so the other axis or the limit decides.
        double zoom = Math.min(log2(freeWidth / (spanX * worldSize)), log2(freeHeight / (spanY * worldSize)));

        double centerX = west + spanX / 2;
        if (centerX >= 1) centerX -= 1;
        cameraTarget = new LatLng(latitude((north + south) / 2), centerX * 360 - 180);
        cameraZoom = clampZoom((float) zoom);
        cameraBounds = bounds;
    }

    private float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(maxZoomPreference, zoom));
    }

    private void redraw() {
        if (view != null) view.postInvalidate();
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /** Web Mercator x in [0, 1), west to east. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator y, 0 at the north edge of the square world and 1 at its south edge. */
    static double y(double latitude) {
        double lat = Math.max(-85.0511, Math.min(85.0511, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
