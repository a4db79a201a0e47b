package app.core;

import android.view.View;
import android.view.ViewGroup;

/**
 * Posted once the screen is laid out: gives the map half the height of the content view.
 */
public class MapHalfHeightRunnable implements Runnable {
    public final View content;
    public final View map;

    public MapHalfHeightRunnable(View content, View map) {
        this.content = content;
        this.map = map;
    }

    @Override
    public void run() {
        ViewGroup.LayoutParams params = map.getLayoutParams();
        params.height = content.getHeight() / 2;
        map.setLayoutParams(params);
    }
}
