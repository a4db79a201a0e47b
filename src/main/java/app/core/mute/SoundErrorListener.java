/*
 * On a MediaPlayer error, logs the what and extra codes and runs SoundPlayer.resetState to release
 * the player, restore volume and clear the source.
 */
package app.core.mute;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public final class SoundErrorListener implements MediaPlayer.OnErrorListener {
    public final Context context;
    public SoundErrorListener(Context context) {
        this.context = context;
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(SoundPlayer.TAG, "MediaPlayer error: what=" + what + ", extra=" + extra);
        SoundPlayer.resetState(context);
        // Returning true marks the error handled, so MediaPlayer skips the completion listener and
        // resetState runs once.
        return true;
    }
}
