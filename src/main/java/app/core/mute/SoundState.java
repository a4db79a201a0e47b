/*
 * Static playback state shared by the SoundState listeners; both flags start false and
 * currentSource starts empty.
 */
package app.core.mute;

import android.media.MediaPlayer;

public class SoundState {
    public static MediaPlayer player;
    
    public static boolean isPlaying = false;
    
    public static boolean isSoundActive = false;
    
    public static String currentSource = "";
}
