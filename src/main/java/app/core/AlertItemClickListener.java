package app.core;

import android.view.View;
import android.widget.AdapterView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tordelix.tzevaadom.AlertView;

import java.util.Collections;

/**
 * Row click on AlertView's batch list: zooms the map to the areas of that batch, without drawing
 * them again, and lowers the sheet so the map shows.
 */
public class AlertItemClickListener implements AdapterView.OnItemClickListener {
    public final AlertView activity;

    public AlertItemClickListener(AlertView activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // zoomOnly true only gathers the batch's points and zooms to them
        activity.drawAlertMarkers(activity.mapAlertsToCities(
                Collections.singletonList(AlertView.selectedAlert.alerts.get(position))), true);
        activity.sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
}
