/*
 * Runs a vibration for a work request and reports its result through a completer. attachCompleter
 * applies the locale, reads an optional pattern from the worker's input data (or uses the short
 * default) and starts a one-shot vibration. It then schedules a DelayedCompleter so the future
 * resolves with success after a fixed delay rather than at once.
 */
package app.vibrate.work;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import app.config.VibrationPatterns;

import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.Vibrate.VibrateWorker;

import java.util.Timer;
import java.util.TimerTask;

public final class VibrateResolver implements CallbackToFutureAdapter.Resolver<ListenableWorker.Result> {
  public final VibrateWorker worker;

  @Override
  public final Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
    final VibrateWorker worker = this.worker;
    SSEService.SseUtils.applyLocale(worker.context);

      try {
        long[] pattern = null;
        // The pattern arrives boxed under the "PATTERN" key; a missing key or any other type
        // leaves pattern null. A null element throws on unboxing, which the catch below absorbs:
        // nothing vibrates, but the work still completes.
        final Object object = worker.getInputData().getKeyValueMap().get("PATTERN");
        if (object instanceof Long[]) {
          final Long[] longs = (Long[]) object;
          pattern = new long[longs.length];
          for (int i = 0; i < longs.length; i++) {
            pattern[i] = longs[i];
          }
        }

        if (pattern == null) {
          pattern = VibrationPatterns.shortVibratePattern;
        }

        final Vibrator vibrator = (Vibrator) worker.context.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once on both paths; createWaveform needs API 26,
        // so older devices use the array overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
          vibrator.vibrate(pattern, -1);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    // the work is reported as finished five seconds later
    final long completionDelay = 5 * 1000L;

    // Scheduled even when vibrating threw, so the work is still completed. The timer is
    // cancelled once the task has run, so its thread ends.
    final Timer timer = new Timer();
    final TimerTask timerTask = new DelayedCompleter(worker, completer) {
      @Override
      public void run() {
        super.run();
        timer.cancel();
      }
    };
    timer.schedule(timerTask, completionDelay);
    // The returned string only labels the future for debugging.
    return "vibrateWorker";
  }

  public VibrateResolver(VibrateWorker worker) {
    this.worker = worker;
  }
}
