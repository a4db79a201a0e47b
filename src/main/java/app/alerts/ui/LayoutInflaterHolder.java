package app.alerts.ui;

import android.view.LayoutInflater;

import com.google.android.gms.maps.GoogleMap;

/**
 * Keeps a LayoutInflater for use by the implemented callback.
 */
public class LayoutInflaterHolder implements GoogleMap.InfoWindowAdapter {
    public LayoutInflater inflater;

    public LayoutInflaterHolder(LayoutInflater inflater) {
        this.inflater = inflater;
    }
}
