/*
 * Activity that shows one alert event on a map together with its batches, times and description.
 * onCreate resolves the event from the launching intent into the static selectedAlert, sets up the
 * action bar title and layout, then requests the map asynchronously. When the map arrives,
 * onMapReady fills the views and passes the event through mapAlertsToCities to drawAlertMarkers,
 * which draws polygons and markers and then calls zoomToPoints to fit the camera. selectedAlert
 * and useSimplifiedMarkers must be set before drawing, because both are read there.
 */
package com.tordelix.tzevaadom;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AlertItemClickListener;
import app.core.ShareClickListener;
import app.alert.AlertBatch;
import app.cities.CityData;
import app.core.model.AlertArea;
import app.core.model.AlertEvent;
import app.core.model.AlertPolygon;
import app.core.model.ThreatType;
import app.alerts.ui.AlertHistoryAdapter;
import app.alerts.ui.MapInfoWindowAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AlertView extends AppCompatActivity implements OnMapReadyCallback {
    public GoogleMap googleMap;
    public AdView adView;
    /**
     * Holds every drawn marker position. drawAlertMarkers also uses it as the zoom list when
     * zoomOnly is false, so it grows across calls.
     */
    public List<LatLng> alertPoints = new ArrayList<>();
    public BottomSheetBehavior sheetBehavior;
    public ListView alertList;
    public TextView titleView, descriptionView, timeView;
    public AlertHistoryAdapter alertAdapter;
    public Button shareButton;
    /**
     * Static, so it outlives the activity instance. onCreate assigns it only on a matching intent,
     * so otherwise the previously shown event stays selected.
     */
    public static AlertEvent selectedAlert;
    /**
     * When true, polygons are neither drawn nor used for zooming, and only points are shown;
     * onMapReady sets it from the area count.
     */
    public boolean useSimplifiedMarkers = false;
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Starts from a fixed default view; drawAlertMarkers later moves the camera to the alert's
        // points.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(31.593193, 34.820964), 8.0f));

        this.googleMap = googleMap;

        // A style that fails to load is ignored and the default map style remains.
        try {
            final int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_dark));
            }
        } catch (Exception ignored) {
        }

        // The detail views are filled only when an event is selected; otherwise they keep their
        // layout defaults.
        if(selectedAlert != null) {
            alertList = findViewById(R.id.alertListView);

            titleView = findViewById(R.id.alertTitle);
            titleView.setText(selectedAlert.getTitle(this));
            titleView.setMovementMethod(new ScrollingMovementMethod());
            timeView = findViewById(R.id.alertTime);

            List cities = selectedAlert.getTimes();
            // Shows the dates followed by the time range in parentheses, both derived from the
            // same list of times.
            timeView.setText(SSEService.SseUtils.formatDates(cities) + " (" + SSEService.SseUtils.formatTimeRange(cities) + ")");

            descriptionView = findViewById(R.id.alertDescription);
            // The description is shown only when it is non-blank.
            if (!SSEService.SseUtils.isNullOrBlank(selectedAlert.description)) {
                descriptionView.setText(selectedAlert.description);
                descriptionView.setVisibility(View.VISIBLE);
            }

            alertAdapter = new AlertHistoryAdapter(this, selectedAlert.alerts);
            alertList.setAdapter(alertAdapter);
            alertList.setOnItemClickListener(new AlertItemClickListener(this));
            shareButton = findViewById(R.id.share);
            shareButton.setOnClickListener(new ShareClickListener(this));
        }

        if(this.googleMap != null) {
            this.googleMap.setMaxZoomPreference(18);
            this.googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater()));
            // The my-location layer is enabled only with fine location permission, and its button
            // is hidden.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.googleMap.setMyLocationEnabled(true);
                this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }

            final AlertEvent alert = selectedAlert;
            if(alert != null) {
                // Flattens all batches, keeping repeated areas, only to count them against the
                // marker limit.
                final List<AlertArea> areas = new ArrayList<>();

                for (final AlertBatch alertBatch : alert.alerts) {
                    areas.addAll(alertBatch.alerts);
                }

                if (areas.size() != 0) {
                    // For example, 500 areas give simplified markers on API 29 or lower (limit
                    // 300) but full polygons above it (limit 700).
                    final int markersLimit = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ? 300 : 700;
                    this.useSimplifiedMarkers = areas.size() > markersLimit;
                    drawAlertMarkers(mapAlertsToCities(alert.alerts), false);
                }
            }
        }

        try {
            // Ad setup failures are only logged, so the map still works without ads.
            MobileAds.initialize(this);

            adView = findViewById(R.id.adView);
            adView.loadAd(new AdRequest.Builder().build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception here, for example a null action or missing extras, is swallowed and leaves
        // selectedAlert unchanged.
        try {
            final Intent intent = getIntent();
            if (intent.getAction().equals("notify")) {
                // The time defaults to now in epoch seconds when the extra is absent.
                final int time = intent.getIntExtra("time", (int) (System.currentTimeMillis() / 1000));
                final int threatID = intent.getIntExtra("threatID", 0);

                final List<String> citiesNames = intent.getStringArrayListExtra("citiesNames");
                final ArrayList<String> cityNames = new ArrayList<>();
                // Maps each localized name back to the city's stored name by comparing it with
                // every city's localized name; the first match wins and an unmatched name is kept
                // as given.
                for (final String localizedName : citiesNames) {
                    boolean hasMatch = false;
                    for (final AlertArea city : CityData.getCities(this)) {
                        final String name = city.getName(this);
                        if (name.equals(localizedName)) {
                            cityNames.add(city.name);
                            hasMatch = true;
                            break;
                        }
                    }

                    if (!hasMatch)
                        cityNames.add(localizedName);
                }

                final boolean isDrill = intent.getBooleanExtra("isDrill", false);
                final AlertBatch alertBatch = new AlertBatch(this, time, threatID, isDrill, cityNames);

                selectedAlert = new AlertEvent(alertBatch);
            } else if (intent.getAction().equals("WIDGET")) {
                final int alertID = intent.getIntExtra("alertID", -1);
                if(alertID != -1) {
                    // The history is parsed from the "last_history" preferences, with the alert24
                    // setting passed to parseHistory; the first event with a matching id is
                    // selected, and no match leaves the selection unchanged.
                    final SharedPreferences prefs = getSharedPreferences("last_history", Context.MODE_PRIVATE);
                    final String history = prefs.getString("HistoryAlerts", "");
                    final List<AlertEvent> historyAlerts = AlertEvent.parseHistory(this, history, SSEService.SseUtils.getPreferences(this).getBoolean(getString(R.string.alert24), false));

                    for (final AlertEvent historyAlert : historyAlerts) {
                        if(historyAlert.id == alertID) {
                            selectedAlert = historyAlert;
                            break;
                        }
                    }
                }
            }
        } catch (final Exception ignored) { }

        // Applied before the content view and title are set up.
        SSEService.SseUtils.applyRtlLayout(this);

        // buildTitle reads selectedAlert, so it must run after the intent has been handled above.
        setTitle(buildTitle());
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setCustomView(R.layout.action_bar_long_title_layout);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        if (getSupportActionBar() != null && getSupportActionBar().getCustomView() != null) {
            final TextView titleTextView = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);

            if (titleTextView != null) {
                titleTextView.setText(buildTitle());
                // A repeat limit of -1 scrolls the marquee forever; the view needs focus for the
                // marquee to move.
                titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                titleTextView.setMarqueeRepeatLimit(-1);
                titleTextView.setFocusable(true);
                titleTextView.setFocusableInTouchMode(true);
                titleTextView.requestFocus();
            }
        }

        // The views that onMapReady() looks up come from this layout.
        setContentView(R.layout.alert_view);

        sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.sheet));
        // The details sheet starts collapsed.
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // onMapReady is called later, once the map is loaded; a missing fragment is ignored
            // and no map is shown.
            mapFragment.getMapAsync(this);
        } catch (final Exception ignored) { }

        // Volume keys then adjust the alarm stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    /**
     * With zoomOnly false, zoomPoints is alertPoints itself, so the points persist across
     * calls. With zoomOnly true, zoom points go to a fresh list and nothing is drawn.
     */
    public void drawAlertMarkers(HashMap<AlertArea, List<ThreatType>> areas, boolean zoomOnly) {
        try {
            // A null selectedAlert throws here and the catch below skips all drawing.
            final boolean isDrill = selectedAlert.isDrillOnly();
            final List<LatLng> zoomPoints = zoomOnly ? new ArrayList<LatLng>() : alertPoints;

            // Records every processed area id, so repeats of an id can be counted.
            final List<Integer> drawnAreas = new ArrayList<>();
            for (AlertArea area : areas.keySet()) {
                final List<ThreatType> threats = areas.get(area);
                ThreatType type;
                // With several threats, the one whose type comes earliest in priority is chosen;
                // for types 4 and 7, type 7 wins because it precedes 4.
                if (threats.size() == 1) {
                    type = threats.get(0);
                } else {
                    type = null;
                    // threat types in the order in which one is picked for the marker
                    final int[] priority = {2, 7, 6, 1, 5, 4, 3, 0, 8, 9};
                    outer:
                    for (int priorityType : priority) {
                        for (ThreatType threat : threats) {
                            if (threat.type == priorityType) {
                                type = threat;
                                break outer;
                            }
                        }
                    }
                    // Falls back to the first threat when none of its types is in the priority
                    // list.
                    if (type == null)
                        type = threats.get(0);
                }

                final float hue = type.getHue();
                final int color = type.getColor();

                AlertPolygon polygon = area.getPolygon(this);
                ArrayList<LatLng> threatPoints = getThreatPoints(area.id, new LatLng(area.lat, area.lng));
                // Zoom points are collected only on the first appearance of an area id.
                if (Collections.frequency(drawnAreas, area.id) == 0) {
                    if (!this.useSimplifiedMarkers && polygon.hasPoints())
                        zoomPoints.addAll(polygon.points);

                    // Threat points are skipped for zooming when the first one has a zero
                    // coordinate.
                    if (!threatPoints.isEmpty() && (threatPoints.get(0).latitude != 0 && threatPoints.get(0).longitude != 0))
                        zoomPoints.addAll(threatPoints);
                }

                // Drawing continues while an id has appeared at most three times before, so one id
                // is drawn at most four times.
                if(!zoomOnly && (Collections.frequency(drawnAreas, area.id) <= 3)) {
                    if (!this.useSimplifiedMarkers && polygon.hasPoints())
                        googleMap.addPolygon(polygon.toPolygonDefault(color));

                    for (LatLng threatPoint : threatPoints) {
                        // Points with a zero latitude or longitude get no marker.
                        if (threatPoint.latitude != 0 && threatPoint.longitude != 0) {
                            final MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(threatPoint);
                            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(hue));
                            // The marker is titled "region: area", and its snippet lists all of
                            // the area's threats with the drill prefix if needed.
                            markerOptions.title(area.getRegion(this).getText(this) + ": " + area.getName(this));
                            markerOptions.snippet(joinAlertNames(", ", threats, isDrill));
                            googleMap.addMarker(markerOptions);
                            alertPoints.add(threatPoint);
                        }
                    }
                }

                drawnAreas.add(area.id);

            }
            // A single area caps zoom at 12 before fitting; the delayed reset in zoomToPoints
            // lifts the cap to 18 again.
            if (!zoomPoints.isEmpty()) {
                if (areas.size() == 1 && !zoomOnly)
                    googleMap.setMaxZoomPreference(12);
                zoomToPoints(zoomPoints);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void zoomToPoints(List<LatLng> points) {
        // An empty list leaves the camera unchanged.
        if (points.size() == 0)
            return;

        try {
            // A single point cannot form bounds, so the camera centres on it at zoom 12.
            if (points.size() == 1) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 12));
                return;
            }
            final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            for (LatLng latLng : points) {
                // Points with a zero coordinate are left out of the bounds.
                if (latLng.latitude != 0 && latLng.longitude != 0) {
                    boundsBuilder.include(latLng);
                }
            }

            // build() throws when no point was included, and newLatLngBounds throws before the map
            // has been laid out; both cases fall back to the first point at zoom 12.
            final LatLngBounds bounds = boundsBuilder.build();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 320));
        } catch (Exception ignored) {
            try {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 12));
            } catch (final Exception ignored1) {
            }
        }
        try {
            // 1500 ms later, the setMaxZoomPreference(18) call made in onMapReady() is repeated.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        googleMap.setMaxZoomPreference(18);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1500);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges batches into a map from each area to its distinct threats in first-seen order; for
     * example, batch 1 (X, Y) and batch 2 (X) give X to [1, 2] and Y to [1]. Grouping relies on
     * AlertArea equality, and HashMap iteration order is unspecified.
     */
    public final HashMap<AlertArea, List<ThreatType>> mapAlertsToCities(List<AlertBatch> batches) {
        final HashMap<AlertArea, List<ThreatType>> areaThreats = new HashMap<>();
        for (final AlertBatch batch : batches) {
            for (final AlertArea area : batch.alerts) {
                final List<ThreatType> threatTypes;

                if (areaThreats.containsKey(area)) {
                    threatTypes = areaThreats.get(area);
                } else {
                    threatTypes = new ArrayList<>();
                }

                // Skips a threat type already recorded for the area.
                if(!threatTypes.contains(batch.threat))
                    threatTypes.add(batch.threat);
                // The put is needed so that a newly created list is stored.
                areaThreats.put(area, threatTypes);
            }
        }

        return areaThreats;
    }

    /**
     * Every name gets the drill prefix when isDrill is true, giving "drill - A, drill - B"; an
     * empty list yields an empty string.
     */
    public final String joinAlertNames(final String delimiter, final List<ThreatType> threats, final boolean isDrill) {

        List<String> names = new ArrayList<>();
        String drillPrefix = isDrill ? getString(R.string.drill) + " - " : "";
        for (final ThreatType threat : threats)
            names.add(drillPrefix + threat.getName(this));

        return TextUtils.join(delimiter, names);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemID = item.getItemId();
        // Treats the action bar's up button as back, then still passes the item to the superclass.
        if (itemID == android.R.id.home) {
           onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Without a selected event, this gives the generic map title; otherwise it joins the event's
     * threat names with " | ".
     */
    public final String buildTitle()
    {
        final AlertEvent alert = selectedAlert;
        if (alert == null) {
            return getString(R.string.mapTitle);
        }

        return joinAlertNames(" | ", alert.types, alert.isDrillOnly());
    }

    /**
     * By default the area's own point is returned; a few listed ids return several fixed points
     * instead, and each of these points gets its own marker.
     */
    public ArrayList<LatLng> getThreatPoints(final int cityId, final LatLng areaPoint) {
        List<LatLng> points;
        switch (cityId) {
            default: points = Collections.singletonList(areaPoint); break;
            case 135:
                points = Arrays.asList(
                        new LatLng(31.2484, 34.4134),
                        new LatLng(31.2424, 34.4075),
                        new LatLng(31.2476, 34.4031)
                );
                break;
            case 136:
                points = Arrays.asList(
                        new LatLng(31.2372, 34.4264),
                        new LatLng(31.2384, 34.4319)
                );
                break;
            case 200:
                points = Arrays.asList(
                        new LatLng(31.3989, 34.5982),
                        new LatLng(31.3976, 34.5938),
                        new LatLng(31.3899, 34.5952));
                break;
            case 220:
                points = Arrays.asList(
                        new LatLng(31.4479, 34.5523),
                        new LatLng(31.4499, 34.5455)
                );
                break;
            case 1759:
                points = Arrays.asList(
                        new LatLng(31.5063, 34.5989),
                        new LatLng(31.5094, 34.5945));
                break;
            case 293:
                points = Arrays.asList(
                        new LatLng(31.6111, 34.7684),
                        new LatLng(31.6291, 34.7727)
                );
        }
        // Copies into a mutable ArrayList when the list is not already one; the singleton and
        // fixed-size lists above are not.
        return (points instanceof ArrayList) ? (ArrayList<LatLng>) points : new ArrayList<>(points);
    }
}
