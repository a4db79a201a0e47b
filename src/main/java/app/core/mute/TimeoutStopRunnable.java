/*
 * Posted by TimeoutPreparedListener; stops the running sound through SoundPlayer.stopSound after
 * the 10-second limit.
 */
package app.core.mute;

import android.util.Log;

public final class TimeoutStopRunnable implements Runnable {
    @Override
    public void run() {
        Log.d(SoundPlayer.TAG, "Stopping sound due to timeout");
        SoundPlayer.stopSound();
    }
}
