/*
 * Shows one system message in an activity: formatted text in an expandable bottom sheet, cards
 * grouping city names by zone, and a map outlining the message's cities. The open method passes
 * the message as an id and as JSON, and onCreate parses the JSON or, failing that, fetches the
 * message by id through LoadInstructionTask, or goes to Main when there is no id. showMessage
 * fills the views, colours them by instruction type and requests the map once, so onMapReady
 * always runs after message is set. onMapReady draws the city polygons and calls fitBounds, which
 * sets padding, moves the camera and lifts the zoom cap after 1.5 seconds.
 */
package com.tordelix.tzevaadom;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.core.net.AlertsApi;
import app.config.UrlConfig;
import app.core.model.AlertArea;
import app.core.model.AlertPolygon;
import app.core.model.NotificationMessage;
import app.cities.CityData;
import app.alerts.ui.MapInfoWindowAdapter;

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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class InstructionView extends AppCompatActivity implements OnMapReadyCallback {
	/**
	 * The message shown; it stays null until the intent JSON parses or the server fetch succeeds,
	 * and the share click, showMessage and onMapReady all read it.
	 */
	public NotificationMessage message;
	public LinearLayout citiesContainer;
	public Button shareButton;
	public AdView adView;

	/**
	 * Becomes true once getMapAsync has been called, so a later showMessage call does not register
	 * the map callback again.
	 */
	public boolean mapRequested = false;

	/**
	 * Puts both the id and the JSON into the intent so onCreate can fall back to a server fetch by
	 * id; any exception, such as one from a null json field, is swallowed and nothing opens.
	 */
	public static void open(Activity activity, NotificationMessage message) {
		try {
			Intent i = new Intent(activity, InstructionView.class);
			i.putExtra("systemMessageID", message.id);
			i.putExtra("systemMessageJSON", message.json.toString());
			activity.startActivity(i);
		} catch (Exception e) {}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setCustomView(R.layout.action_bar_long_title_layout);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		// Clears the custom title until showMessage sets one that depends on the message type.
		setActionBarTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		SSEService.SseUtils.applyRtlLayout(this);

		setContentView(R.layout.instruction_view);

		titleView = findViewById(R.id.instructionTitle);
		timeView = findViewById(R.id.instructionTime);
		messageView = findViewById(R.id.instructionMessage);
		citiesContainer = findViewById(R.id.instructionContainerCitiesCard);

		// The text views start empty and are filled only by showMessage, which may run later after
		// a network fetch.
		titleView.setText("");
		timeView.setText("");
		messageView.setText("");

		try {
			MobileAds.initialize(this);
			adView = findViewById(R.id.adView);
			adView.loadAd(new AdRequest.Builder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Makes the hardware volume keys adjust the alarm stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_ALARM);

		// The JSON extra is tried first; a parse failure leaves message null, so the id path below
		// takes over.
		if (getIntent().hasExtra("systemMessageJSON")) {
			try {
				String jsonObj = getIntent().getStringExtra("systemMessageJSON");
				JSONObject json = new JSONObject(jsonObj);
				message = new NotificationMessage(json);
			} catch (Exception ignored) {
			}
		}

		if (message == null) {
			// -1 marks a missing id; with neither a usable JSON nor an id, the app goes to Main
			// instead.
			int messageId = getIntent().getIntExtra("systemMessageID", -1);
			if (messageId == -1) {
				startActivity(new Intent(this, Main.class));
			} else {
				// load message from server:
				new LoadInstructionTask(messageId).execute();
			}
		} else {
			showMessage();
		}

		shareButton = findViewById(R.id.share);

		// Sharing reads message on click; a click before the fetched message arrives does nothing.
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (message == null) return;
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						message.getTitle(InstructionView.this)
								+ "\n" + message.formatDate() + "\n\n"
								+ message.getBody(InstructionView.this) + "\n\n"
								+ getString(R.string.appName) + "\n" + UrlConfig.systemsPageUrl);
				startActivity(Intent.createChooser(sendIntent, getString(R.string.shareAlert)));
			}
		});
	}

	public TextView titleView;
	public TextView timeView;
	public TextView messageView;
	public GoogleMap map;

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		try {
			// Masks uiMode down to its night bits, so only the night setting decides whether the
			// dark map style loads.
			boolean isDarkModeOn = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
					== Configuration.UI_MODE_NIGHT_YES;
			if (isDarkModeOn) {
				map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_dark));
			}
		} catch (Exception ignored) {
		}

		// 18 is the normal zoom cap; fitBounds restores this same value after a temporary
		// single-city cap.
		map.setMaxZoomPreference(18);

		map.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater()));

		// The location dot is shown only when fine location is already granted, and its button
		// stays hidden.
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			map.setMyLocationEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(false);
		}

		// Places the camera at a fixed point and zoom 8 before any fit, so the map has a view even
		// when no polygon has points.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(31.593193, 34.820964), 8));

		// message is non-null here because the map is requested only from showMessage.
		if (!message.cityIds.isEmpty()) {
			List<Integer> cityIds = this.message.cityIds;
			List<LatLng> points = new ArrayList<>();
			for (Integer cityId : cityIds)
			{
				// Each city id becomes a polygon; cities without points add neither a shape nor
				// points to the fit.
				AlertPolygon polygon = CityData.getPolygon(InstructionView.this, cityId);
				if (polygon.hasPoints()) {
					points.addAll(polygon.points);
					// add polygon to the map:
					int color = message.isInstructionType1() ? Color.HSVToColor(new float[] { 140, 0.6f, 0.6f })
							: getResources().getColor(R.color.instructionColor);
					// Instruction type 1 draws polygons in HSV hue 140, saturation 0.6, value 0.6;
					// any other type uses instructionColor.
					map.addPolygon(polygon.toPolygonDefault(color));
				}
			}

			if (!points.isEmpty()) {

				// A single city caps the zoom at 14 for the fit below; the cap is lifted 1.5 s
				// after the fit.
				if (cityIds.size() == 1) {
					map.setMaxZoomPreference(14);
				}

				try {
					// Posting waits until layout so the root height is measured. For example, a
					// 2000 px root at density 2.5 gives a bottom padding of 2000 − 450 = 1550 px.
					// If posting throws, a fixed 400 dp padding is used.
					View rootView = findViewById(android.R.id.content);
					rootView.post(new Runnable() {
						@Override
						public void run() {
							fitBounds(points,
									rootView.getHeight() - (int) (180 * getResources().getDisplayMetrics().density)
							);
						}
					});
				} catch (Exception ignored) {
					fitBounds(points, (int) (400 * getResources().getDisplayMetrics().density));
				}
			}
		}
	}

	/**
	 * Fits the camera to the points: an empty list does nothing, and a single point gets zoom 12.
	 * Otherwise it builds bounds from the points with a nonzero latitude and longitude and keeps a
	 * 100 px edge margin. Any exception, including the one LatLngBounds.Builder.build throws when
	 * every point was skipped, falls back to zoom 12 on the first point.
	 */
	public void fitBounds(List<LatLng> path, int bottomPadding) {
		if (path.size() == 0) {
			return;
		}

		try {
			if (path.size() == 1) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(path.get(0), 12));
				return;
			}

			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

			for (LatLng point : path)
			{
				// A point with either coordinate exactly 0 is left out of the bounds.
				if (point.latitude == 0
						|| point.longitude == 0) {
					continue;
				}

				boundsBuilder.include(point);
			}
			LatLngBounds latLngBounds = boundsBuilder.build();
			// apply the bottom padding to the map
			// The bottom padding keeps the fitted bounds above the bottom sheet; it must be
			// set before the camera move for the move to respect it.
			map.setPadding(0, 0, 0, bottomPadding);
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100));


		} catch (Exception e) {
			try {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(path.get(0), 12));
			} catch (Exception ignored) {}
		}

		// After 1.5 seconds the zoom limit goes back to 18; the camera keeps the zoom chosen
		// above.
		try {
			final int zoomLevel = 18;
			// The no-argument Handler posts to the looper of the calling thread, here the main
			// thread from which the map callbacks run.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						map.setMaxZoomPreference(zoomLevel);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the sheet from message and requests the map; it runs once message is set, from
	 * onCreate or after a fetch.
	 */
	public void showMessage() {
		titleView.setText(message.getTitle(this));
		timeView.setText(message.formatDate());
		// Turns starred spans into bold HTML without being greedy, so "*a* and *b*" becomes
		// "<b>a</b> and <b>b</b>" rather than one bold run.
		String body = message.getBody(this).replaceAll("\\*(.*?)\\*", "<b>$1</b>");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			messageView.setText(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
		} else {
			messageView.setText(Html.fromHtml(body));
		}
		// Links are added after the HTML text is set, so they apply to the rendered text.
		Linkify.addLinks(messageView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);

		// Type 1 messages use the ending colour and update title on the action bar, status bar and
		// time view; all others use instructionColor and the single-alert title.
		if (message.isInstructionType1()) {
			setActionBarTitle(getString(R.string.orefUpdateTitle));

			try {
				if (getSupportActionBar() != null) {
					ColorDrawable colorDrawable
							= new ColorDrawable(getResources().getColor(R.color.instructionEndingColor));
					getSupportActionBar().setBackgroundDrawable(colorDrawable);
				}

				timeView.setTextColor(getResources().getColor(R.color.instructionEndingColor));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Window window = getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(getResources().getColor(R.color.instructionEndingColor));
				}
			} catch (Exception ignored) {
			}
		} else {
			setActionBarTitle(getString(R.string.flashAlertsSingle));

			try {
				if (getSupportActionBar() != null) {
					ColorDrawable colorDrawable
							= new ColorDrawable(getResources().getColor(R.color.instructionColor));
					getSupportActionBar().setBackgroundDrawable(colorDrawable);
				}

				timeView.setTextColor(getResources().getColor(R.color.instructionColor));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Window window = getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(getResources().getColor(R.color.instructionColor));
				}
			} catch (Exception ignored) {
			}
		}

		LinearLayout sheet = findViewById(R.id.sheet);
		// The sheet opens expanded, and after layout it gets a minimum of half the root height;
		// for example, a 1800 px root gives at least 900 px.
		BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
		try {
			View rootView = findViewById(android.R.id.content);
			rootView.post(new Runnable() {
				@Override
				public void run() {
					final int minHeight = rootView.getHeight() / 2;
					if (sheet.getHeight() < minHeight) {
						sheet.setMinimumHeight(minHeight);
					}
				}
			});
		} catch (Exception ignored) {}

		// Old cards are removed first, so a repeated call does not duplicate zones.
		citiesContainer.removeAllViews();

		// group the localized city names by their localized zone name
		HashMap<String, List<String>> areas = new HashMap<>();
		// Groups city names by zone name in a HashMap, so the order of the zone cards follows hash
		// order, not message order.
		for (AlertArea area : message.getAreas(this)) {
			String zoneName = area.getRegion(this).getText(this);
			String cityName = area.getName(this);
			List<String> cities = areas.get(zoneName);
			if (cities == null) {
				List<String> newCities = new ArrayList<>();
				newCities.add(cityName);
				areas.put(zoneName, newCities);
				continue;
			}
			cities.add(cityName);
		}

		// With no areas, the cities card is hidden rather than left empty.
		if (areas.isEmpty()) {
			citiesContainer.setVisibility(View.GONE);
		} else {
			for (String areaLocalizedName : areas.keySet()) {
				String cityNames = TextUtils.join(", ", areas.get(areaLocalizedName));
				View zoneCardView = LayoutInflater.from(this).inflate(
						R.layout.zone_card, null
				);

				((TextView) zoneCardView.findViewById(R.id.zoneName))
						.setText(areaLocalizedName);

				((TextView) zoneCardView.findViewById(R.id.cities))
						.setText(cityNames);

				if (message.isInstructionType1()) {
					((TextView) zoneCardView.findViewById(R.id.zoneName))
							.setTextColor(getResources().getColor(R.color.instructionEndingColor));
				} else {
					((TextView) zoneCardView.findViewById(R.id.zoneName))
							.setTextColor(getResources().getColor(R.color.instructionColor));
				}

				citiesContainer.addView(zoneCardView);
			}
		}

		try {
			// mapRequested stops a second showMessage call from registering the map callback twice.
			if (!mapRequested) {
				// If the map fragment is missing, mapRequested stays false and a later call can
				// try again.
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
				if (mapFragment != null) {
					mapFragment.getMapAsync(this);
					mapRequested = true;
				}
			}
		} catch (Exception ignored) {}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up arrow acts like the back button.
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	public final void setActionBarTitle(String title) {
		// Sets the text of the custom action bar title view and lets
		// long titles scroll as a marquee.
		if (getSupportActionBar() != null && getSupportActionBar().getCustomView() != null) {
			TextView titleView = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
			if (titleView != null) {
				titleView.setText(title);
				titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				// A repeat limit of -1 loops the marquee without end; the focus calls below are
				// needed for a marquee to scroll.
				titleView.setMarqueeRepeatLimit(-1);
				titleView.setFocusable(true);
				titleView.setFocusableInTouchMode(true);
				titleView.requestFocus();
			}
		}
	}

	/**
	 * Fetches the message by id off the main thread and then shows it or falls back to Main.
	 */
	public class LoadInstructionTask extends AsyncTask<Void, Void, String> {

		public int messageId;

		public LoadInstructionTask(int messageId) {
			this.messageId = messageId;
		}

		@Override
		public String doInBackground(Void... params) {
			// An IOException leaves the result empty, which onPostExecute treats as a failed
			// fetch.
			String output = "";
			try {
				output = AlertsApi.httpGet(InstructionView.this, UrlConfig.systemMessagesUrl + "/" + messageId);
			} catch (IOException ignored) {
			}
			return output;
		}

		@Override
		public void onPostExecute(String json) {
			// An empty response or JSON that will not parse sends the user to Main; otherwise
			// message is set before showMessage reads it.
			if (json.isEmpty()) {
				startActivity(new Intent(InstructionView.this, Main.class));
			} else {
				try {
					JSONObject messageJson = new JSONObject(json);
					message = new NotificationMessage(messageJson);
					showMessage();
				} catch (JSONException e) {
					startActivity(new Intent(InstructionView.this, Main.class));
				}
			}

		}
	}

}
