/*
 * Timer task that ends a pending work future. When the timer fires, run() sets a success result on
 * the completer it holds, so VibrateResolver can finish the vibration work after a delay.
 */
package app.vibrate.work;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import com.tordelix.tzevaadom.Vibrate.VibrateWorker;

import java.util.TimerTask;

public class DelayedCompleter extends TimerTask {

  public final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

  @Override
  public void run()
  {
    completer.set(ListenableWorker.Result.success());
  }

  public DelayedCompleter(VibrateWorker worker, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
    this.completer = completer;
  }
}
