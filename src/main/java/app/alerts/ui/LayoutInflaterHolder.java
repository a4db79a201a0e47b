package app.alerts.ui;

import android.view.LayoutInflater;

/**
 * Keeps a LayoutInflater for use by the implemented callback.
 */
public class LayoutInflaterHolder implements c.b.b.b.k.b_2.a_2 {
    public LayoutInflater inflater;

    public LayoutInflaterHolder(LayoutInflater inflater) {
        this.inflater = inflater;
    }
}
