package app.download;

import b.g.a.b_2;
import b.g.a.d_2;

import app.config.UrlConfig;
import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;

/**
 * Starts the OBB download for a DownloadObbWorker, promoting the worker to the foreground first
 * when notifications are allowed.
 */
public final class ObbDownloadStarter implements d_2 {
    public final DownloadObbWorker worker;

    public ObbDownloadStarter(DownloadObbWorker downloadObbWorker) {
        this.worker = downloadObbWorker;
    }

    @Override
    public final Object a(b_2 completer) {
        DownloadObbWorker downloadObbWorker = this.worker;
        // The locale is applied before building the foreground notification, so its text matches
        // the chosen app language.
        SseUtils.applyLocale(downloadObbWorker.appContext);
        if (Notifications.hasNotificationPermission(downloadObbWorker.appContext)) {
            // Foreground status is requested only with notification permission, because its info
            // is built around a notification.
            downloadObbWorker.setForegroundAsync(downloadObbWorker.createForegroundInfo(0));
        }
        // The task receives the completer, so the download result is reported through it rather
        // than through this return value.
        downloadObbWorker.new DownloadTask(completer).execute(UrlConfig.obbUrl);
        // Label describing this pending operation
        return "DownloadingObbWorker";
    }
}
