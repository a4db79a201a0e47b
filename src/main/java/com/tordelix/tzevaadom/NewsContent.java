/*
 * Shows one system message, taken from the launching intent or fetched by id, and maps the cities
 * it names. onCreate hides the map, uses the message JSON in the intent if there is one, and
 * otherwise starts LoadMessageTask with the id. showMessage fills the text views and, when the
 * message lists city ids, reveals the map and requests it. onMapReady then draws each city's
 * polygon and fits the camera through zoomToPoints. The map is requested only from showMessage, so
 * systemMessage is already set when onMapReady reads it.
 */
package com.tordelix.tzevaadom;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.util.Linkify;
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
import com.tordelix.tzevaadom.SSE.SSEService;

import app.core.MapHalfHeightRunnable;
import app.cities.CityData;
import app.config.UrlConfig;
import app.core.model.AlertPolygon;
import app.core.model.NotificationMessage;
import app.core.net.AlertsApi;
import app.alerts.ui.MapInfoWindowAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class NewsContent extends AppCompatActivity implements OnMapReadyCallback {

    public static final int NO_FLAG = 0;
    public TextView titleView;
    public TextView timeView;
    public TextView messageView;
    public GoogleMap map;
    public NotificationMessage systemMessage;
    public AdView adView;
    public boolean mapRequested = false;

    /**
     * Passes both the id and the JSON so the new screen can skip the download. Any failure, such
     * as a null message, is swallowed and nothing opens.
     */
    public static void openMessage(Activity activity, NotificationMessage message){
        try {
            Intent intent = new Intent(activity, NewsContent.class);
            intent.putExtra("systemMessageID", message.id);
            intent.putExtra("systemMessageJSON", message.json.toString());
            activity.startActivity(intent);
        } catch (Exception ignored){}
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        try {
            // Night mode is read from the uiMode bits of the configuration; a dark style is
            // applied in night mode, and any failure keeps the default style.
            boolean isDarkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            if (isDarkTheme) {
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_dark));
            }
        } catch (Exception ignored) {
        }

        // Upper zoom limit; it is lowered to 12 below for a single city and restored later by
        // zoomToPoints.
        map.setMaxZoomPreference(18.0f);

        map.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater()));
        // The location layer is turned on only when fine location is already granted, and its own
        // button is hidden.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }

        // Fixed starting view at zoom 8, replaced once the city polygons are fitted.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(31.593193, 34.820964), 8));

        // Only cities whose polygon has points are drawn, and the camera is fitted to the vertices
        // of all those polygons together.
        if (!systemMessage.cityIds.isEmpty()) {
            List<Integer> cities = systemMessage.cityIds;

            List<LatLng> points = new ArrayList<>();
            for (Integer id : cities) {
                AlertPolygon polygon = CityData.getPolygon(this, id);
                if (polygon.hasPoints()) {
                    points.addAll(polygon.points);
                    // Hue 0 with full saturation and full value gives opaque pure red.
                    float[] color = new float[3];
                    color[0] = 0;
                    color[1] = 1;
                    color[2] = 1;
                    int markerColor = Color.HSVToColor(color);
                    map.addPolygon(polygon.toPolygonDefault(markerColor));
                }
            }

            if (!points.isEmpty()) {
                // A single city caps the zoom at 12 before the camera is fitted.
                if (cities.size() == 1) {
                    map.setMaxZoomPreference(12.0f);
                }

                zoomToPoints(points);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SSEService.SseUtils.applyRtlLayout(this);

        setContentView(R.layout.news_content_layout);

        titleView = findViewById(R.id.title);
        timeView = findViewById(R.id.time);
        messageView = findViewById(R.id.message);

        titleView.setText("");
        timeView.setText("");
        messageView.setText("");

        // The map and its logo stay hidden until showMessage knows whether the message lists any
        // cities.
        findViewById(R.id.map).setVisibility(View.GONE);
        findViewById(R.id.mapLogo).setVisibility(View.GONE);

        try {
            View mapView = findViewById(R.id.map);
            View contentView = findViewById(android.R.id.content);
            // Posted so that it runs later on the main thread, once the views are in place, with
            // the content view and the map view as its arguments.
            contentView.post(new MapHalfHeightRunnable(contentView, mapView));
        } catch (Exception ignored) {
        }

        try {
            MobileAds.initialize(this);
            adView = findViewById(R.id.adView);
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The volume keys adjust the alarm stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        // The JSON extra is tried first. If it is missing or fails to parse, systemMessage stays
        // null and the id extra is used instead. An id of -1, the default when that extra is
        // absent, opens Main; any other id is downloaded.
        if (getIntent().hasExtra("systemMessageJSON")) {
            try {
                systemMessage = new NotificationMessage(new JSONObject(getIntent().getStringExtra("systemMessageJSON")));
            }
            catch (Exception ignored)
            {
            }
        }
        if (systemMessage == null) {
            int messageId = getIntent().getIntExtra("systemMessageID", -1);

            if (messageId == -1) {
                startActivity(new Intent(NewsContent.this, Main.class));
            } else {
                new LoadMessageTask(messageId).execute();
            }
        } else {
            showMessage();
        }

    }

    /**
     * A single point is centred at zoom 12, and several points are fitted into bounds with 320
     * pixels of padding, leaving out points with a zero coordinate. If building or applying the
     * bounds throws, the camera centres on the first point at zoom 12. 1.5 seconds later the zoom
     * cap returns to 18.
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

    /**
     * Needs systemMessage to be set. Text between asterisks becomes bold, and the lazy match stops
     * at the nearest closing asterisk: "Go *now* and *stay*" becomes "Go <b>now</b> and
     * <b>stay</b>". The HTML is parsed in legacy mode on Android N and later, and with the older
     * call before that. Web links and phone numbers are then made tappable.
     */
    public void showMessage() {
        titleView.setText(systemMessage.getTitle(this));
        timeView.setText(systemMessage.formatDate());
        String messageText = systemMessage.getBody(this).replaceAll("\\*(.*?)\\*", "<b>$1</b>");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messageView.setText(Html.fromHtml(messageText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            messageView.setText(Html.fromHtml(messageText));
        }
        Linkify.addLinks(messageView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);

        if (!systemMessage.cityIds.isEmpty()) {
            try {
                findViewById(R.id.map).setVisibility(View.VISIBLE);
                findViewById(R.id.mapLogo).setVisibility(View.VISIBLE);
                // mapRequested keeps the map from being requested twice if showMessage runs again.
                if (!mapRequested) {
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                    if (mapFragment != null) {
                        mapFragment.getMapAsync(this);
                        mapRequested = true;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        else
        {
            // A message with no cities keeps the map and its logo hidden.
            findViewById(R.id.map).setVisibility(View.GONE);
            findViewById(R.id.mapLogo).setVisibility(View.GONE);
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
     * Downloads one message from systemMessagesUrl followed by "/" and the id, off the main
     * thread. An I/O error gives an empty string and the screen stays blank. A reply that is not
     * valid JSON opens Main instead.
     */
    public class LoadMessageTask extends AsyncTask<Void, Void, String> {
        public int messageId;

        public LoadMessageTask(int messageId) {
            super();
            this.messageId = messageId;
        }

        @Override
        public String doInBackground(Void... params) {
            String data = "";
            try {
                data = AlertsApi.httpGet(NewsContent.this, UrlConfig.systemMessagesUrl + "/" + messageId);
            } catch (IOException err) {
            }
            return data;
        }
        @Override
        public void onPostExecute(String result) {
            if (!result.isEmpty()) {
                try {
                    systemMessage = new NotificationMessage(new JSONObject(result));
                    showMessage();
                } catch (JSONException e) {
                    startActivity(new Intent(NewsContent.this, Main.class));
                }
            }
        }
    }
}
