package app.alerts.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.tordelix.tzevaadom.R;

/**
 * Info window of the map markers: fills map_info_window with the marker's title and snippet.
 */
public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    public LayoutInflater inflater;

    public MapInfoWindowAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /** The map's own frame is kept; only its contents are replaced. */
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /** The marker's title over its snippet, which may run to several lines. */
    public View getInfoContents(Marker marker) {
        View view = inflater.inflate(R.layout.map_info_window, null);
        ((TextView) view.findViewById(R.id.infoTitle)).setText(marker.getTitle());
        ((TextView) view.findViewById(R.id.infoSnippet)).setText(marker.getSnippet());
        return view;
    }
}
