package app.vibrate.work;

import androidx.work.ListenableWorker;

import b.g.a.b_2;

import com.tordelix.tzevaadom.Vibrate.VibrateWorker;

import java.util.TimerTask;

/**
 * Completes the pending work with a fixed result when the timer fires.
 */
public class DelayedCompleter extends TimerTask {

  public final b_2 completer;

  @Override
  public void run()
  {
    completer.a(new ListenableWorker.a_2.c_2());
  }

  public DelayedCompleter(VibrateWorker worker, b_2 completer) {
    this.completer = completer;
  }
}
