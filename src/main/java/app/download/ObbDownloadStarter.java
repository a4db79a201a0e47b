/*
 * Adapts a DownloadObbWorker to the callback-to-future bridge that listenable workers use. When
 * attachCompleter runs, it applies the saved locale and, if notifications are allowed, moves the
 * worker to the foreground with a zero-progress notification. It then hands the completer to a
 * DownloadTask that fetches UrlConfig.obbUrl.
 */
package app.download;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import app.config.UrlConfig;
import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;

public final class ObbDownloadStarter implements CallbackToFutureAdapter.Resolver<ListenableWorker.Result> {
    public final DownloadObbWorker worker;

    public ObbDownloadStarter(DownloadObbWorker downloadObbWorker) {
        this.worker = downloadObbWorker;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        DownloadObbWorker downloadObbWorker = this.worker;
        SseUtils.applyLocale(downloadObbWorker.context);
        // Without notification permission the worker is not moved to the foreground, and the
        // download runs with no progress notification.
        if (Notifications.hasNotificationPermission(downloadObbWorker.context)) {
            downloadObbWorker.setForegroundAsync(downloadObbWorker.buildProgressNotification(0));
        }
        // From here on the DownloadTask holds the completer and is what resolves the worker's
        // result.
        downloadObbWorker.new DownloadTask(completer).execute(UrlConfig.obbUrl);
        // Label describing this pending operation
        return "DownloadingObbWorker";
    }
}
