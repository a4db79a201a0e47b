/*
 * Shows a merged history of alert events and notification messages in a RecyclerView. updateItems
 * rebuilds the shared item list from both sources and sorts it with PriorityComparator.
 * onBindViewHolder styles each row by which of the two the item holds and attaches an
 * AlertClickListener. refreshAlerts rewrites the time text of visible rows, recomputes
 * notification pinning and re-sorts, redrawing everything only when the order changed. Because
 * holders are recycled, binding first resets colours, background and icons before applying the
 * item's own look.
 */
package app.alerts.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.alert.AlertBatch;
import app.cities.AlertPrefs;
import app.core.model.AlertArea;
import app.core.model.AlertEvent;
import app.core.model.HistoryItem;
import app.core.model.NotificationMessage;
import app.core.model.PriorityComparator;
import app.core.model.ThreatType;
import app.util.StringUtil;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlertListAdapter extends RecyclerView.Adapter {
    /**
     * Final, so it is cleared and refilled in place; every adapter position indexes into this
     * list.
     */
    public final List<HistoryItem> items;
    /**
     * Passed unchanged to each row's click listener, which casts it to ActivityContainer.
     */
    public final ActivityProvider host;
    public final Context context;

    public static class AlertViewHolder extends RecyclerView.ViewHolder {
        public TextView timeView;
        public TextView titleView;
        public TextView subtitleView;

        public LinearLayout iconsContainer;

        public AlertViewHolder(View view) {
            super(view);
            timeView = view.findViewById(R.id.alertTime);
            titleView = view.findViewById(R.id.alertTitle);
            subtitleView = view.findViewById(R.id.alertSubtitle);
            iconsContainer = view.findViewById(R.id.imgs_threats_container);
        }

    }

    public AlertListAdapter(Context context, ActivityProvider host) {
        this.items = new ArrayList<>();
        this.context = context;
        this.host = host;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the HistoryItem; refreshAlerts compares these same ids to detect
        // reordering.
        return items.get(position).id;
    }

    /**
     * Declares no methods; AlertClickListener relies on implementations also being
     * ActivityContainer.
     */
    public interface ActivityProvider {
    }

    public void updateItems(List<AlertEvent> alerts, List<NotificationMessage> notifications) {
        // Cleared before merging, so passing null for both lists leaves the adapter empty.
        items.clear();
        List<HistoryItem> mergedItems = new ArrayList<>();
        if (alerts != null) {
            for (AlertEvent alert : alerts)
                mergedItems.add(new HistoryItem(alert));
        }
        if (notifications != null) {
            for (NotificationMessage notification : notifications)
                mergedItems.add(new HistoryItem(notification));
        }
        // Sorting happens before the items are added, so the RecyclerView sees only
        // PriorityComparator order; notifyDataSetChanged then rebinds every row.
        Collections.sort(mergedItems, new PriorityComparator());
        items.addAll(mergedItems);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlertViewHolder myHolder = (AlertViewHolder) holder;
        HistoryItem item = items.get(position);
        // Reset first, because a recycled holder may still show a drill, an instruction or another
        // alert's styling.
        myHolder.timeView.setTextColor(context.getResources().getColor(R.color.colorAccent));
        myHolder.iconsContainer.setBackground(context.getResources().getDrawable(R.drawable.bg_iconalert));
        // Icon views are looked up by the resource names threat0 to threat8, nine in all; the null
        // check skips any of them the layout lacks.
        for (int i = 0; i <= 8; i++) {
            int id = context.getResources().getIdentifier(StringUtil.concat("threat", i), "id", context.getPackageName());
            View view = myHolder.itemView.findViewById(id);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        int id = context.getResources().getIdentifier("instruction", "id", context.getPackageName());
        View view = myHolder.itemView.findViewById(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }


        AlertEvent alert = item.event;
        if (alert != null) {
            String cities = alert.getRegionsText(context);
            // Only drill-only events get the drill prefix, time colour and background.
            if (alert.isDrillOnly()) {
                cities = context.getString(R.string.drill) + " | " + cities;
                myHolder.timeView.setTextColor(context.getResources().getColor(R.color.drillColor));
                myHolder.iconsContainer.setBackground(context.getResources().getDrawable(R.drawable.bg_iconalert_drill));
            }

            myHolder.titleView.setText(cities);

            // Selected cities come first, then cities in selected zones, then the rest
            List<String> selectedNames = new ArrayList<>();
            List<String> zoneNames = new ArrayList<>();
            List<String> otherNames = new ArrayList<>();
            // Each preference is a pipe-separated list; cities are matched against
            // String.valueOf(area.id), zones against area.areaId.
            List<String> selectedCities = Arrays.asList(AlertPrefs.getSelectedCities(context).split("\\|"));
            List<String> selectedZones = Arrays.asList(AlertPrefs.getSelectedRegions(context).split("\\|"));
            boolean extraCitiesEnabled = AlertPrefs.isSecondaryEnabled(context);
            List<String> extraCities = Arrays.asList(AlertPrefs.getSelectedSecondaryCities(context).split("\\|"));
            for (AlertBatch batch : alert.alerts) {
                for (AlertArea area : batch.alerts) {
                    String name = area.getName(context);
                    // A name already placed in any bucket is skipped, so an area repeated across
                    // batches is listed once, in the bucket of its first occurrence.
                    if (!otherNames.contains(name) && !selectedNames.contains(name) && !zoneNames.contains(name)) {
                        String areaId = String.valueOf(area.id);
                        // A city counts as selected if it is in the main selection, or in the
                        // secondary list while secondary cities are enabled. Example: area 5 only
                        // in the secondary list with secondary disabled falls through to the zone
                        // check.
                        if (!selectedCities.contains(areaId) && (!extraCities.contains(areaId) || !extraCitiesEnabled)) {
                            if (selectedZones.contains(area.areaId)) {
                                zoneNames.add(name);
                            } else {
                                otherNames.add(name);
                            }
                        } else {
                            selectedNames.add(name);
                        }
                    }
                }
            }
            // Appending gives the final order of selected, then zone, then other names, each group
            // in first-seen order.
            selectedNames.addAll(zoneNames);
            selectedNames.addAll(otherNames);

            myHolder.subtitleView.setText(SSEService.SseUtils.join(", ", selectedNames));

            myHolder.timeView.setText(alert.getTitle(context));

            List<Integer> threatTypes = new ArrayList<>();
            // Icon threatN is shown exactly when some type has code N, so codes outside 0 to 8 get
            // no icon. Example: types 0 and 3 show threat0 and threat3 and hide the other seven.
            for (ThreatType type : alert.types)
                threatTypes.add(type.type);
            for (int i = 0; i <= 8; i++) {
                int viewId = context.getResources().getIdentifier(StringUtil.concat("threat", i), "id", context.getPackageName());
                // Unlike the reset loop, there is no null check here, so the row layout is
                // expected to contain all nine threat views and the instruction view.
                myHolder.itemView.findViewById(viewId).setVisibility(threatTypes.contains(i) ? View.VISIBLE : View.GONE);
            }
            int instructionId = context.getResources().getIdentifier("instruction", "id", context.getPackageName());
            myHolder.itemView.findViewById(instructionId).setVisibility(View.GONE);
        } else {
            NotificationMessage notification = item.notification;
            if (notification != null) {
                myHolder.titleView.setText(notification.getTitle(context));
                myHolder.timeView.setText(notification.getTimeText(context));
                // Text between asterisks becomes bold: "*Go in* now" turns into "<b>Go in</b>
                // now". The lazy .*? keeps two starred spans separate instead of bolding
                // everything between the first and last asterisk.
                String body = notification.getBody(context).replaceAll("\\*(.*?)\\*", "<b>$1</b>");
                // The flags overload of Html.fromHtml exists from API 24 (N); older devices use
                // the one-argument form.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    myHolder.subtitleView.setText(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    myHolder.subtitleView.setText(Html.fromHtml(body));
                }
                int instructionId = context.getResources().getIdentifier("instruction", "id", context.getPackageName());
                myHolder.itemView.findViewById(instructionId).setVisibility(View.VISIBLE);
                // Instruction type 1 gets the ending colour and background; every other
                // notification gets the plain instruction look.
                if (notification.isInstructionType1()) {
                    myHolder.timeView.setTextColor(context.getResources().getColor(R.color.instructionEndingColor));
                    myHolder.iconsContainer.setBackground(context.getResources().getDrawable(R.drawable.bg_iconalert_instruction_ending));
                } else {
                    myHolder.timeView.setTextColor(context.getResources().getColor(R.color.instructionColor));
                    myHolder.iconsContainer.setBackground(context.getResources().getDrawable(R.drawable.bg_iconalert_instruction));
                }
            }
        }

        // A new listener is attached on each bind, so a recycled view opens the item now at this
        // position.
        myHolder.itemView.setOnClickListener(new AlertClickListener(item, host));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.alert_history, parent, false);
        return new AlertViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Pinned items sort first, then newer times before older ones. Exceptions are caught and
     * ignored: per row in the first loop, and for the whole method in the outer try.
     */
    public void refreshAlerts(RecyclerView recyclerView) {
        try {
            boolean updateNeeded = false;
            List<Integer> originalOrder = new ArrayList<>();

            for (int i = 0; i <= items.size() - 1; i++) {
                try {
                    // Only rows currently laid out have a holder; off-screen positions return null
                    // and get their text on their next bind.
                    RecyclerView.ViewHolder mholder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (mholder != null) {
                        AlertViewHolder holder = (AlertViewHolder) mholder;
                        HistoryItem item = items.get(i);
                        AlertEvent alert = item.event;
                        if (alert != null) {
                            holder.timeView.setText(alert.getTitle(context));
                        } else {
                            NotificationMessage notification = item.notification;
                            if (notification == null) continue;
                            holder.timeView.setText(notification.getTimeText(context));
                        }
                    }
                } catch (Exception ex) {
                }
            }

            for (HistoryItem i : items) {
                originalOrder.add(i.id);
            }

            // Seconds since the epoch, compared with pinUntil; an item stays pinned while now is
            // strictly less. Example: with pinUntil 1000, now 999 pins and now 1000 unpins.
            int now = (int) (System.currentTimeMillis() / 1000);
            for (HistoryItem item : items) {
                NotificationMessage notification = item.notification;
                // Only notifications are re-evaluated; event items keep whatever pinned value they
                // already have.
                if (notification != null)
                    item.pinned = now < notification.pinUntil;
            }

            Collections.sort(items, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    HistoryItem x1 = (HistoryItem) o1;
                    HistoryItem x2 = (HistoryItem) o2;

                    if (x1.pinned != x2.pinned)
                        return x1.pinned ? -1 : 1;

                    // Descending time: with x1.time 50 and x2.time 80 this returns 30, so the
                    // newer x2 sorts first.
                    return x2.time - x1.time;
                }
            });

            // Sorting keeps the size, so the check passes and positions are compared by id. Only a
            // changed order calls notifyDataSetChanged, because the visible time texts were
            // already set in place.
            if (originalOrder.size() == items.size()) {
                for (int i = 0; i < originalOrder.size(); i++) {
                    if (!originalOrder.get(i).equals(items.get(i).id)) {
                        updateNeeded = true;
                        break;
                    }
                }
            }
            if (updateNeeded)
                notifyDataSetChanged();
        } catch (Exception ex) {
        }
    }

    /**
     * Adds bottomSpacing pixels below every item, the last one included.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        public final int bottomSpacing;

        public SpacingDecoration(int bottomSpacing) {
            this.bottomSpacing = bottomSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = bottomSpacing;
        }
    }
}
