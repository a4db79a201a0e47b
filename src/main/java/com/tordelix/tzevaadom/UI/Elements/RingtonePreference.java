/*
 * A dialog preference that stores one sound as a URI string. The value can be a custom audio file
 * copied into the app's files directory, a raw resource named in soundFiles, an empty string for
 * no sound, or another ringtone URI. The dialog lists the custom entry first, then the raw sounds,
 * and plays a MediaPlayer preview on each tap. The custom entry may open a document picker, whose
 * result the host activity must pass to saveLocalCopy. Taps only change selectedUri. The value is
 * persisted when the dialog closes with OK, and otherwise reloaded from storage.
 */
package com.tordelix.tzevaadom.UI.Elements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

import app.core.AttrIds;
import app.alerts.ui.RingtoneOptionsAdapter;

import com.tordelix.tzevaadom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class RingtonePreference extends DialogPreference {
	public Context context;
	public CharSequence[] soundFiles, soundNames;
	public String defaultSound;
	public MediaPlayer player;
	public String selectedUri;

	final public String fileName, customTitle;

	public RingtonePreference(Context context) {
		this(context, null);
	}

	public RingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// soundFiles and soundNames are matched by index. Either one is null when its attribute is
		// absent.
		TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.ringtonePreference, 0, 0);
		soundFiles = array.getTextArray(R.styleable.ringtonePreference_soundFiles);
		soundNames = array.getTextArray(R.styleable.ringtonePreference_soundNames);
		defaultSound = array.getString(R.styleable.ringtonePreference_android_defaultValue);
		fileName = array.getString(R.styleable.ringtonePreference_customFileName);
		customTitle = context.getString(R.string.customSoundTitle);
		array.recycle();
	}


	public static boolean hasLocalFile(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		return file.exists();
	}

	public final Uri getLocalUri() {
		File file = new File(context.getFilesDir(), fileName);
		if (file.exists()) {
			return Uri.fromFile(file);
		}
		return null;
	}

	/**
	 * Overwrites the custom file in 1 KB chunks and selects it without persisting. A null uri does
	 * nothing, and an I/O failure leaves selectedUri as it was.
	 */
	public void saveLocalCopy(Uri data) {
		if (data == null) {
			return;
		}
		final int BUFFER_SIZE = 1024;

		ContentResolver resolver = context.getContentResolver();
		File outputFile = new File(context.getFilesDir(), fileName);
		try (InputStream inputStream = resolver.openInputStream(data);
			 FileOutputStream outputStream = new FileOutputStream(outputFile)) {

			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, bytesRead);
			}

			selectedUri = getLocalUri().toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the selection is the file URI of a custom file that still exists.
	 */
	public final boolean isCustomSelected() {
		if (selectedUri != null && hasLocalFile(context, fileName)) {
			Uri localFileUri = getLocalUri();
			Uri customSelectedUri = Uri.parse(selectedUri);
			return (localFileUri != null && localFileUri.equals(customSelectedUri));
		}
		return false;
	}

	/**
	 * Uses the same android.resource form that stored selections are compared against.
	 */
	public final Uri getRawUri(String fileName) {
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
			+ context.getPackageName() + "/raw/" + fileName);
	}

	@Override
	public CharSequence getSummary() {
		// Tried in order: an empty selection means no sound, then the custom file, then a raw
		// sound's display name, then the system ringtone title. If none matches, the summary set
		// on the preference is used.
		String summary = null;
		if (selectedUri != null) {
			if (selectedUri.length() == 0) {
				summary = context.getString(R.string.noSound);
			}
			Uri currentSelected = Uri.parse(selectedUri);

			if (summary == null && hasLocalFile(context, fileName)) {
				Uri localFileUri = getLocalUri();
				if (localFileUri != null && localFileUri.equals(currentSelected)) {
					summary = customTitle;
				}
			}

			if (summary == null && soundFiles != null && soundNames != null) {
				for (int i = 0; i < soundFiles.length; i++) {
					if (getRawUri(soundFiles[i].toString()).equals(currentSelected)) {
						summary = soundNames[i].toString();
						break;
					}
				}
			}

			if (summary == null) {
				Ringtone ringtone = RingtoneManager.getRingtone(context, currentSelected);
				if (ringtone != null) {
					String title = ringtone.getTitle(context);
					if (title != null && title.length() > 0)
						summary = title;
				}
			}
		}

		return (summary != null ? summary : super.getSummary());
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// The preview player is released on every close, so nothing keeps playing afterward.
		if (player != null && player.isPlaying()) {
			player.stop();
		}
		if (player != null) {
			player.release();
			player = null;
		}
		// A cancel, or a change the listener rejects, reloads the persisted value and drops any
		// taps made in the dialog.
		if (positiveResult && callChangeListener(selectedUri)) {
			persistString(selectedUri);
			setSummary(getSummary());
		} else {
			onSetInitialValue(true, defaultSound);
		}
	}

	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Insertion order is the dialog order. Index 0 is the custom entry, whose URI stays null
		// unless a custom file is selected. Keys are display names, so two sounds with the same
		// name share one row.
		LinkedHashMap<String, Uri> map = new LinkedHashMap<>();
		Uri customUri = isCustomSelected() ? getLocalUri() : null;
		map.put(customTitle, customUri);
		if (soundFiles != null) {
			for (CharSequence entry : soundFiles) {
				Uri uri = getRawUri(entry.toString());
				String name = null;
				if (soundFiles != null && soundNames != null) {
					int index = Arrays.asList(soundFiles).indexOf(entry);
					name = soundNames[index].toString();
				}
				map.put(name, uri);
			}
		}
		final String[] names = map.keySet().toArray(new String[0]);
		final Uri[] uris = map.values().toArray(new Uri[0]);
		// This stays -1, meaning no checked row, when the stored URI matches no listed option,
		// such as a system ringtone.
		int selected = -1;
		if (this.selectedUri != null) {
			Uri current = Uri.parse(this.selectedUri);
			for (int i = 0; i < uris.length; i++) {
				if (uris[i] != null && uris[i].equals(current) ||
					(uris[i] == null && isCustomSelected() && customTitle.equals(names[i]))) {
					selected = i;
					break;
				}
			}
		}
		final RingtoneOptionsAdapter adapter = new RingtoneOptionsAdapter(context, names,
			uris, selected, this, fileName);
		builder.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = names[which];
				adapter.selectedIndex = which;
				adapter.notifyDataSetChanged();

				if (customTitle.equals(name)) {
					// A custom file that exists but is not selected gets selected and previewed.
					// With no file, or with the file already chosen, the picker opens instead.
					if (hasLocalFile(context, fileName) && !isCustomSelected()) {
						selectedUri = getLocalUri().toString();
						Uri uri = getLocalUri();
						if (uri != null) {
							try {
								if (player == null) {
									player = new MediaPlayer();
								} else {
									player.reset();
								}
								player.setDataSource(context, uri);
								player.setAudioStreamType(AudioManager.STREAM_MUSIC);
								player.prepare();
								player.start();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else {
						if (player != null && player.isPlaying()) {
							player.stop();
						}
						Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
						chooseFile.setType("audio/*");
						chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
						try {
							// The code 1001 must equal the host activity's FILE_PICKER. A
							// non-Activity context opens nothing.
							if (context instanceof Activity) {
								((Activity) context).startActivityForResult(
									Intent.createChooser(chooseFile, context.getString(R.string.customSoundPickerTitle)),
									1001);
							}
						} catch (Exception e) {
							Log.d("Sound Picker", "Unable to open file picker");
						}
					}
				} else {
					if (player == null) {
						player = new MediaPlayer();
					} else {
						player.reset();
					}
					// An empty URI is the no-sound option: nothing plays, but the empty string is
					// still stored.
					Uri uri = uris[which];
					if (uri != null) {
						if (uri.toString().length() > 0) {
							try {
								player.setDataSource(context, uri);
								player.setAudioStreamType(AudioManager.STREAM_MUSIC);
								player.prepare();
								player.start();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						selectedUri = uri.toString();
					} else {
						selectedUri = null;
					}
				}
			}
		});
		// Passing this hands button clicks to DialogPreference, which then calls onDialogClosed
		// with true for OK.
		builder.setPositiveButton(R.string.okay, this);
		builder.setNegativeButton(R.string.close, this);
	}

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			selectedUri = getPersistedString(defaultSound);
		} else {
			if (soundFiles != null && defaultValue != null && defaultValue.toString().length() > 0 &&
				Arrays.asList(soundFiles).indexOf((CharSequence) defaultValue) >= 0) {
				selectedUri = getRawUri(defaultValue.toString()).toString();
			} else {
				selectedUri = (String) defaultValue;
			}
			persistString(selectedUri);
		}
	}
}
