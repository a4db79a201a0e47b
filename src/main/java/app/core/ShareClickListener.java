package app.core;

import android.content.Intent;
import android.view.View;

import app.config.UrlConfig;
import app.core.model.AlertEvent;
import com.tordelix.tzevaadom.AlertView;
import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService;

/**
 * Share button on AlertView: sends the alert's title, time and areas as plain text, laid out
 * like InstructionView's share.
 */
public class ShareClickListener implements View.OnClickListener {
    public final AlertView activity;

    public ShareClickListener(AlertView activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final AlertEvent alert = AlertView.selectedAlert;
        // the same time text as the screen shows: dates, then the time range
        String time = SSEService.SseUtils.formatDates(alert.getTimes())
                + " (" + SSEService.SseUtils.formatTimeRange(alert.getTimes()) + ")";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                activity.buildTitle() + "\n" + time + "\n\n"
                        + alert.getRegionsText(activity) + "\n\n"
                        + activity.getString(R.string.appName) + "\n" + UrlConfig.systemsPageUrl);
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.shareAlert)));
    }
}
