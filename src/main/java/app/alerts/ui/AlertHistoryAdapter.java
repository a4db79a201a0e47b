/*
 * Binds AlertBatch entries to list rows, showing each batch's time and threat name, prefixed with
 * the drill label for drills. Each zone gets one freshly inflated card listing that zone's areas,
 * comma-separated. Rows are recycled through a ViewHolder kept as the row's tag, so the three
 * child views are looked up once per inflated row rather than on every bind.
 */
package app.alerts.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.alert.AlertBatch;

import com.tordelix.tzevaadom.R;

import java.util.HashMap;
import java.util.List;

public class AlertHistoryAdapter extends ArrayAdapter<AlertBatch> {
    public List<AlertBatch> alerts;
    public Context context;

    public static class ViewHolder {
        public TextView timeView;
        public TextView threatView;
        public LinearLayout zonesContainer;
    }

    public AlertHistoryAdapter(Context context, List<AlertBatch> alerts) {
        super(context, R.layout.alert_history, alerts);
        this.alerts = alerts;
        this.context = context;
    }

    /**
     * Ids here are list positions, the ArrayAdapter default, so they are not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows use the alert_popup layout even though alert_history is passed to the
            // superclass; since getView is overridden, only this layout is inflated.
            convertView = inflater.inflate(R.layout.alert_popup, null);

            holder = new ViewHolder();
            holder.zonesContainer = convertView.findViewById(R.id.containerZoneCards);
            holder.timeView = convertView.findViewById(R.id.alertTime);
            holder.threatView = convertView.findViewById(R.id.alertThreat);

            convertView.setTag(holder);
        } else {
            // A recycled row still carries the holder that was set as its tag when it was first
            // inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        AlertBatch alert = alerts.get(position);
        // A null entry leaves a recycled row showing whatever it displayed last.
        if (alert != null) {
            holder.timeView.setText(alert.formatTime());
            String threatName = alert.threat.getName(context);
            if (alert.isDrill)
                threatName = context.getString(R.string.drill) + " | " + threatName;
            holder.threatView.setText(threatName);
            // Cards from the row's previous binding are removed first; without this a recycled row
            // would show the old zones plus the new ones.
            holder.zonesContainer.removeAllViews();
            for (HashMap.Entry<String, List<String>> entry : alert.groupByZone().entrySet()) {
                String zoneName = entry.getKey();
                List<String> areas = entry.getValue();
                String areasString = TextUtils.join(", ", areas);

                View zoneCard = LayoutInflater.from(context).inflate(R.layout.zone_card, null);
                TextView zonesTV = zoneCard.findViewById(R.id.zoneName);
                zonesTV.setText(zoneName);
                TextView citiesTV = zoneCard.findViewById(R.id.cities);
                citiesTV.setText(areasString);
                // Each card is newly inflated, so only drills need a colour change and nothing has
                // to be reset for ordinary batches.
                if (alert.isDrill)
                    ((TextView) zoneCard.findViewById(R.id.zoneName)).setTextColor(context.getResources().getColor(R.color.drillColor));
                holder.zonesContainer.addView(zoneCard);
            }
        }
        return convertView;
    }
}
