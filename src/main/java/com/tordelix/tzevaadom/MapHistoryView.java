/*
 * Fetches a history of alert counts per area, draws it on a map and fits the camera to it.
 * onCreate lays out the screen and asks for the map. onMapReady styles the map and only then
 * starts LoadHistoryTask, because drawing needs the map. The task downloads the JSON off the main
 * thread and hands it to addHistoryMarkers, which shades each known area's polygon by its share of
 * the busiest area's count, adds markers from getAreaPoints and collects them in points.
 * zoomToPoints then frames those markers and, after a delay, lifts the zoom cap set for a single
 * marker.
 */
package com.tordelix.tzevaadom;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tordelix.tzevaadom.SSE.SSEService;

import app.cities.CityData;
import app.config.UrlConfig;
import app.core.model.AlertArea;
import app.core.model.AlertPolygon;
import app.core.net.AlertsApi;
import app.alerts.ui.MapInfoWindowAdapter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MapHistoryView extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Zero, used as the starting value of counters and loop indexes and as the "no threats" shade
     * level.
     */
    public static final int NO_FLAG = 0;

    /**
     * Marker positions collected by addHistoryMarkers and then framed by zoomToPoints.
     */
    public List<LatLng> points = new ArrayList<>();
    /**
     * Set in onMapReady and null before then, so anything that draws must wait for that callback.
     */
    public GoogleMap map;
    public AdView adView;

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Fixed starting view at zoom 8, shown until the history arrives and the camera is fitted
        // to it.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(31.593193, 34.820964), 8));
        this.map = googleMap;

        try {
            // Night mode is read from the uiMode bits of the configuration; in night mode a dark
            // style from a raw resource is applied, and any failure keeps the default style.
            boolean isDarkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            if (isDarkTheme) {
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_dark));
            }
        } catch (Exception ignored) {
        }

        if (map != null) {
            // Upper zoom limit; addHistoryMarkers lowers it to 12 for a single marker, and
            // zoomToPoints restores this value later.
            map.setMaxZoomPreference(18.0f);

            map.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater()));
            // The location layer is turned on only when fine location is already granted, and its
            // own button is hidden.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(false);
            }

            // History loads only once the map exists, because addHistoryMarkers draws straight
            // onto map.
            new LoadHistoryTask().execute();
        }

        try {
            // Ad failures are logged and do not affect the map.
            MobileAds.initialize(this);
            adView = findViewById(R.id.adView);
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title goes into a custom action-bar view so that a long title can scroll as a
        // marquee, repeating without limit; focus is requested because a marquee only runs on a
        // focused or selected view.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SSEService.SseUtils.applyRtlLayout(this);
        setTitle(getString(R.string.a24));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setCustomView(R.layout.action_bar_long_title_layout);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        if (getSupportActionBar() != null && getSupportActionBar().getCustomView() != null) {
            TextView title = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
            if (title != null) {
                title.setText(getString(R.string.a24));
                title.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
                title.setMarqueeRepeatLimit(-1);
                title.setFocusable(true);
                title.setFocusableInTouchMode(true);
                title.requestFocus();
            }
        }
        setContentView(R.layout.alert_view);

        // The sheet view in alert_view is not used on this screen and is hidden.
        findViewById(R.id.sheet).setVisibility(View.GONE);

        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // onMapReady is called once the fragment has a map; if the fragment is missing, the
            // error is ignored and the screen stays without a map.
            mapFragment.getMapAsync(this);
        } catch (Exception ignored) {
        }

        // The volume keys adjust the alarm stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    /**
     * Draws one shaded polygon and one or more markers per history entry. Entry keys are matched
     * to area names from CityData; unknown names are skipped. Any other failure is logged and
     * stops the remaining drawing.
     */
    public void addHistoryMarkers(JSONObject history) {
        try {

            // pointsLast is the same list object as points, so after the loop it holds every
            // marker added below, and that is what gets framed.
            List<LatLng> pointsLast = points;
            List<Integer> cities = new ArrayList<>();

            // First pass: find the largest total over all entries by summing each entry's per-type
            // counts. A JSON error is logged and leaves the maximum of the entries read so far.
            // Example: entries with counts {1:2, 3:1} and {2:5} give totals of 3 and 5, so the
            // maximum is 5.
            int maxThreatsAll = NO_FLAG;
            try {
                Iterator<String> jsonIterator = history.keys();
                while (jsonIterator.hasNext()) {
                    String key = jsonIterator.next();

                    JSONObject cityEntry = history.getJSONObject(key);
                    JSONObject threats = cityEntry.getJSONObject("threats");
                    Iterator<String> threatsIterator = threats.keys();
                    int cityTotal = NO_FLAG;
                    while(threatsIterator.hasNext()){
                        String threat = threatsIterator.next();
                        cityTotal += threats.getInt(threat);
                    }
                    if (cityTotal > maxThreatsAll) {
                        maxThreatsAll = cityTotal;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            List<String> locationList = new ArrayList<>();
            // On an empty history, names() returns null, so the outer catch ends the method before
            // anything is drawn.
            JSONArray names = history.names();
            for (int i = NO_FLAG; i < names.length(); i++) {
                locationList.add(names.getString(i));
            }

            // The city list is reduced to areas whose name is a history key; if two areas share a
            // name, the later one in the list replaces the earlier one.
            List<AlertArea> cityList = CityData.getCities(this);
            Map<String, AlertArea> actualAreas = new HashMap<>();
            for (AlertArea city : cityList) {
                if (locationList.contains(city.name)) {
                    actualAreas.put(city.name, city);
                }
            }

            Iterator<String> jsonIterator = history.keys();
            while(jsonIterator.hasNext()){
                String key = jsonIterator.next();
                AlertArea area = actualAreas.get(key);
                // a name missing from the city list is skipped
                if (area == null) continue;
                JSONObject cityEntry = history.getJSONObject(key);
                // "last" is treated as seconds since the epoch and multiplied by 1000 into
                // milliseconds for Date; only the time of day is shown, in the device's default
                // time zone.
                long last = cityEntry.getInt("last");

                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                String date = dateFormat.format(new Date(last * 1000));
                JSONObject threats = cityEntry.getJSONObject("threats");
                List<String> threatList = new ArrayList<>();
                Iterator<String> threatsIterator = threats.keys();
                int totalThreats = NO_FLAG;
                // Each threat key must be a whole number. Keys 0 to 9 pick their own label, and
                // any other number uses the type8 label. A key that is not a number throws, and
                // the outer catch stops the rest of the drawing. Each key adds a "label: count"
                // line and adds its count to totalThreats.
                while(threatsIterator.hasNext()){
                    String threat = threatsIterator.next();
                    int threatInt = Integer.parseInt(threat);
                    int threatRes;
                    if (threatInt == 0) {
                        threatRes = R.string.type0;
                    } else if (threatInt == 1) {
                        threatRes = R.string.type1;
                    } else if (threatInt == 2) {
                        threatRes = R.string.type2;
                    } else if (threatInt == 3) {
                        threatRes = R.string.type3;
                    } else if (threatInt == 4) {
                        threatRes = R.string.type4;
                    } else if (threatInt == 5) {
                        threatRes = R.string.type5;
                    } else if (threatInt == 6) {
                        threatRes = R.string.type6;
                    } else if (threatInt == 7) {
                        threatRes = R.string.type7;
                    } else if (threatInt == 8) {
                        threatRes = R.string.type8;
                    } else if (threatInt == 9) {
                        threatRes = R.string.type9;
                    } else {
                        threatRes = R.string.type8;
                    }
                    if(threatInt < 0 || threatInt > 9) {
                        threatInt = 8;
                    }
                    int threatCount = threats.getInt(threat);
                    totalThreats += threatCount;
                    threatList.add(getString(threatRes) + ": " + threatCount);
                }

                AlertPolygon polygon = area.getPolygon(this);
                ArrayList<LatLng> areaPoints = getAreaPoints(area.id, new LatLng(area.lat, area.lng));
                if (polygon.hasPoints()) {
                    // The shade level scales this entry's total against the largest total, up to
                    // 144, and is 0 when either total is 0. Example: a total of 3 against a
                    // maximum of 12 gives 3 / 12 × 144 = 36. A polygon without points is not
                    // drawn, but its markers still are.
                    map.addPolygon(polygon.toPolygon(Color.RED, totalThreats == NO_FLAG || maxThreatsAll == NO_FLAG
                            ? NO_FLAG : (int) ((float) totalThreats / maxThreatsAll * 144)));
                }

                for (LatLng point : areaPoints) {
                    // Points with a zero latitude or longitude are skipped, so they are neither
                    // drawn nor framed.
                    if (point.latitude == 0 || point.longitude == 0) {continue;}

                    // The title reads "region: name". The snippet joins the threat lines with ", "
                    // and puts the last alert time on a new line, for example "label: 2, label: 1"
                    // followed by "14:03:22".
                    map.addMarker(new MarkerOptions()
                            .position(point)
                            .title(area.getRegion(this).getText(this) + ": " + area.getName(this))
                            .snippet(TextUtils.join(", ", threatList) + "\n" + date));
                    points.add(point);
                }
                cities.add(area.id);
            }
            // With one marker, the zoom cap drops to 12 so the camera cannot zoom in too far;
            // zoomToPoints raises it again later.
            if (!pointsLast.isEmpty()) {
                if (pointsLast.size() == 1) {
                    map.setMaxZoomPreference(12.0f);
                }
                zoomToPoints(pointsLast);
            }
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    /**
     * A single point is centred at zoom 12, and several points are fitted into bounds with 320
     * pixels of padding. Points with a zero coordinate are left out of the bounds. If building or
     * applying the bounds throws, for example when every point was left out, the camera centres on
     * the first point at zoom 12. 1.5 seconds later the zoom cap returns to 18, undoing any lower
     * cap the caller set.
     */
    public void zoomToPoints(List<LatLng> allAreaPoints) {
        if (allAreaPoints.size() == 0) {
            return;
        }
        try {
            if (allAreaPoints.size() == 1) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(allAreaPoints.get(0), 12f));
                return;
            }

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (LatLng point : allAreaPoints) {
                if (point.latitude == 0 || point.longitude == 0) {continue;}

                boundsBuilder.include(point);
            }
            LatLngBounds bounds = boundsBuilder.build();

            int padding = 320;
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        } catch (Exception error) {
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(allAreaPoints.get(0), 12f));
            } catch (Exception ignored){}
        }
        try {
            // The restore is delayed so that the camera move is applied under the caller's lower
            // cap first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        map.setMaxZoomPreference(18.0f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1500L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow in the action bar acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the history JSON off the main thread and draws it in onPostExecute on the main
     * thread. An I/O error yields an empty string, which onPostExecute treats as nothing to draw.
     * Text that is not valid JSON is logged and also draws nothing.
     */
    public class LoadHistoryTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... params) {
            String data = "";
            try {
                data = AlertsApi.httpGet(MapHistoryView.this, UrlConfig.historicalCountUrl);
            } catch (IOException err) {
            }
            return data;
        }

        @Override
        public void onPostExecute(String result) {
            if(!result.equals("")) {
                try {
                    JSONObject object = new JSONObject(result);
                    addHistoryMarkers(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Area ids listed in the cases get a fixed set of two or three marker positions; any other id
     * gets one marker at the given centre. Each call returns a new list, which the caller only
     * reads.
     */
    public ArrayList<LatLng> getAreaPoints(int cityId, LatLng center) {
        switch (cityId) {
            case 1759:
                return new ArrayList<>(
                        Arrays.asList(new LatLng(31.5063, 34.5989), new LatLng(31.5094, 34.5945)));
            case 293:
                return new ArrayList<>(
                        Arrays.asList(new LatLng(31.6111, 34.7684), new LatLng(31.6291, 34.7727)));
            case 220:
                return new ArrayList<>(
                        Arrays.asList(new LatLng(31.4479, 34.5523), new LatLng(31.4499, 34.5455)));
            case 200:
                return new ArrayList<>(
                        Arrays.asList(new LatLng(31.3989, 34.5982), new LatLng(31.3976, 34.5938), new LatLng(31.3899, 34.5952)));
            case 136:
                return new ArrayList<>(
                        Arrays.asList(new LatLng(31.2372, 34.4264), new LatLng(31.2384, 34.4319)));
            case 135:
                return new ArrayList<>(
                        Arrays.asList(new LatLng(31.2484, 34.4134), new LatLng(31.2424, 34.4075), new LatLng(31.2476, 34.4031)));
            default:
                return new ArrayList<>(Collections.singletonList(center));
        }
    }

}
