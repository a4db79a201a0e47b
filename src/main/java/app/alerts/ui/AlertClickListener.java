/*
 * Opens the detail screen for a tapped history row. An alert event is handed to AlertView through
 * its static selectedAlert field before that activity starts; otherwise a notification goes to
 * InstructionView.open, and a row with neither does nothing.
 */
package app.alerts.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.core.ActivityContainer;
import app.core.model.AlertEvent;
import app.core.model.HistoryItem;
import app.core.model.NotificationMessage;

import com.tordelix.tzevaadom.AlertView;
import com.tordelix.tzevaadom.InstructionView;

public final class AlertClickListener implements View.OnClickListener {
    public final HistoryItem item;
    public final AlertListAdapter.ActivityProvider host;

    public AlertClickListener(HistoryItem item, AlertListAdapter.ActivityProvider host) {
        this.item = item;
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        AlertEvent alert = item.event;
        if (alert != null) {
            // The host is cast to ActivityContainer to reach its activity, so a provider that is
            // not one throws ClassCastException here.
            Activity activity = ((ActivityContainer) host).activity;
            AlertView.selectedAlert = alert;
            Intent intent = new Intent();
            intent.setClass(activity, AlertView.class);
            activity.startActivity(intent);
            return;
        }
        NotificationMessage notification = item.notification;
        if (notification != null) {
            InstructionView.open(((ActivityContainer) host).activity, notification);
        }
    }
}
