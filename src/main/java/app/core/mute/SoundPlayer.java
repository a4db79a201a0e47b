/*
 * Plays alert sounds through one static MediaPlayer on the alarm stream and keeps a mute deadline
 * in preferences. playSound raises volume, lets handleExistingPlayer keep or drop the current
 * sound, then prepareSound sets up the player asynchronously with listeners.
 * TimeoutPreparedListener starts playback and may schedule a stop; completion or error calls
 * resetState. All fields are static and shared with those listeners, and playSound and stopSound
 * synchronize on lock.
 */
package app.core.mute;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.tordelix.tzevaadom.SSE.SSEService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SoundPlayer {
	static final String TAG = "SoundPlayer";
	public static MediaPlayer player;
	public static final Object lock = new Object();
	/**
	 * Path of the sound last prepared; handleExistingPlayer compares new requests against it, and
	 * resetState sets it back to empty.
	 */
	public static String currentSource = "";
	/**
	 * True from a successful setVolumeToMax until decreaseVolume succeeds in resetState.
	 */
	public static boolean volumeChanged = false;
	/**
	 * Set by TimeoutPreparedListener; non-null only while a timed stop is pending.
	 */
	public static Handler timeoutHandler;
	public static Runnable timeoutRunnable;

	/**
	 * The stored value is epoch seconds; the default 0 lies in the past, so an unset preference
	 * means not muted.
	 */
	public static int getMuteUntil(Context context) {
		return SSEService.SseUtils.getPreferences(context).getInt("muteAlerts", 0);
	}

	public static boolean isMuted(Context context) {
		return (int) (System.currentTimeMillis() / 1000L) < getMuteUntil(context);
	}

	/**
	 * duration is in seconds from now, e.g. 600 mutes for the next ten minutes, replacing any
	 * earlier deadline.
	 */
	public static void muteFor(Context context, int duration) {
		final int muteUntil = (int) (System.currentTimeMillis() / 1000L) + duration;
		SSEService.SseUtils.getPreferences(context).edit().putInt("muteAlerts", muteUntil).apply();
	}

	public static String getMuteUntilText(Context context) {
		if (!isMuted(context)) return "";
		try {
			final String languageCode = SSEService.SseUtils.getLanguageCode(context);
			final int muteUntil = getMuteUntil(context);
			final Date muteDate = new Date((long) muteUntil * 1000L);
			final Date currentDate = new Date();

			final Calendar muteCal = Calendar.getInstance();
			muteCal.setTime(muteDate);

			final Calendar now = Calendar.getInstance();
			now.setTime(currentDate);

			// Minutes left are rounded up with a floor of 1: 90 s left gives 2, and 10 s gives 1.
			long diffMillis = muteDate.getTime() - currentDate.getTime();
			double minutesExact = diffMillis / 60000.0;
			long minutes = Math.max(1L, (long) Math.ceil(minutesExact));

			final String timeString = new SimpleDateFormat("HH:mm").format(muteDate);
			// Both checks compare calendar days, so a deadline just after midnight counts as
			// tomorrow even when minutes away.
			final boolean isToday = SSEService.SseUtils.areSameDay(now, muteCal);
			final Calendar tomorrow = (Calendar) now.clone();
			tomorrow.add(Calendar.DAY_OF_YEAR, 1);
			final boolean isTomorrow = SSEService.SseUtils.areSameDay(tomorrow, muteCal);

			return SSEService.SseUtils.formatTimeMessage(languageCode, isToday, isTomorrow, timeString, minutes);

		} catch (Exception e) {
			// Any failure yields an empty string, the same result as when not muted.
			Log.w(TAG, "Error formatting mute until date");
			return "";
		}
	}

	public static void playSound(Context context, String soundPath, int appVolume) {
		synchronized (lock) {
			try {
				Log.d(TAG, "Playing sound: " + soundPath);

				// Volume is raised before the checks below, so also when the request is then
				// ignored; volumeChanged is set only if raising succeeded.
				try {
					SSEService.SseUtils.setVolumeToMax(context);
					volumeChanged = true;
				} catch (Exception e) {
					Log.e(TAG, "Failed to change volume: " + e.getMessage());
				}

				if (handleExistingPlayer(soundPath)) {
					Log.d(TAG, "Handling existing MediaPlayer, skipping new setup");
					return;
				}

				// After handleExistingPlayer returns false, any earlier player has been released,
				// so a new one is made here.
				if (player == null) {
					player = new MediaPlayer();
					Log.d(TAG, "Created new MediaPlayer");
				}

				prepareSound(context, soundPath, appVolume);

			} catch (Exception e) {
				Log.e(TAG, "Error in playSound: " + e.getMessage(), e);
				resetState(context);
			}
		}
	}

	/**
	 * Called from playSound while holding lock; stopSound takes the same lock again, which Java
	 * allows since monitors are reentrant. Returns true to keep the current sound: for the same
	 * path past half its length it restarts, e.g. at 5000 of 8000 ms it seeks to 0, while at 3000
	 * it is left playing. A player playing another sound or sitting idle is released and false
	 * returned.
	 */
	public static boolean handleExistingPlayer(String soundPath) {
		if (player != null) {
			if (player.isPlaying()) {
				if (soundPath.equals(currentSource)) {

					boolean passedHalfway = false;
					try {
						if (player != null && player.isPlaying()) {
							int currentPosition = player.getCurrentPosition();
							int duration = player.getDuration();

							if (duration > 0 && currentPosition > duration / 2) {
								passedHalfway = true;
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "Error checking song position: " + e.getMessage());
					}

					if (passedHalfway) {
						Log.d(TAG, "Restarting same sound from beginning");
						player.seekTo(0);
						return true;
					} else {
						Log.d(TAG, "Same sound playing, hasn't passed half - ignoring request");
						return true;
					}
				} else {
					Log.d(TAG, "Stopping current sound to play new one");
					stopSound();
				}
			} else {
				Log.d(TAG, "Cleaning up idle MediaPlayer");
			}
			releasePlayer();
		}
		return false;
	}

	/**
	 * Expects player to be a fresh non-null MediaPlayer. The stream type must be set before
	 * preparing; prepareAsync returns at once and playback starts later in
	 * TimeoutPreparedListener.
	 */
	public static void prepareSound(Context context, String soundPath, int appVolume) {
		try {
			player.setDataSource(context, Uri.parse(soundPath));
			player.setAudioStreamType(AudioManager.STREAM_ALARM);

			// Clamps to 0..100, then uses a log curve: 50 gives about 0.15, and 99 or more gives 1
			// (the cap, since 100 would give log(0)).
			int volume = Math.max(0, Math.min(100, appVolume));
			// An appVolume of 0 gives 0, silence.
			float deviceVolume = (float) Math.min(1, 1 - (Math.log(100 - volume) / Math.log(100)));
			player.setVolume(deviceVolume, deviceVolume);

			player.setOnPreparedListener(new TimeoutPreparedListener());
			player.setOnCompletionListener(new SoundCompletionListener(context));
			player.setOnErrorListener(new SoundErrorListener(context));

			player.prepareAsync();
			// Set only once prepareAsync succeeded; on failure resetState clears it anyway.
			currentSource = soundPath;
		} catch (Exception e) {
			Log.e(TAG, "Error setting up MediaPlayer: " + e.getMessage(), e);
			resetState(context);
		}
	}

	/**
	 * Stops without releasing or restoring volume; the stopped player is released by the next
	 * playSound, which finds it idle.
	 */
	public static void stopSound() {
		synchronized (lock) {
			try {
				cancelTimeout();

				if (player != null && player.isPlaying()) {
					player.stop();
					Log.d(TAG, "Sound stopped");
				}
			} catch (Exception e) {
				Log.e(TAG, "Error stopping sound: " + e.getMessage());
			}
		}
	}

	/**
	 * Releases the player, restores volume once and clears the source, after a natural end or a
	 * failure alike. Volume is lowered only if playSound raised it, and the flag is cleared only
	 * on success, so a failed restore is retried next time.
	 */
	public static void resetState(Context context) {
		releasePlayer();
		if (volumeChanged) {
			try {
				SSEService.SseUtils.decreaseVolume(context);
				volumeChanged = false;
				Log.d(TAG, "Volume restored");
			} catch (Exception e) {
				Log.e(TAG, "Error restoring volume: " + e.getMessage());
			}
		}
		currentSource = "";
	}

	/**
	 * The timeout is cancelled first so a pending stop cannot hit a later player. If stopping or
	 * releasing throws, the reference is still dropped, so the next playSound builds a new player.
	 */
	public static void releasePlayer() {
		try {
			cancelTimeout();

			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
				player = null;
				Log.d(TAG, "MediaPlayer released");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error releasing MediaPlayer: " + e.getMessage());
			player = null;
		}
	}

	/**
	 * Acts only when both are set and then clears them, so a repeated call does nothing.
	 */
	public static void cancelTimeout() {
		if (timeoutHandler != null && timeoutRunnable != null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
			timeoutHandler = null;
			timeoutRunnable = null;
		}
	}
}
