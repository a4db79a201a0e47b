/*
 * Answers ContentResolver queries for single values from the app's SharedPreferences. It only
 * reads: insert, update, delete and getType do nothing.
 */
package com.tordelix.tzevaadom.Storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordelix.tzevaadom.SSE.SSEService;

public class SharedPreferencesProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		// projection carries the key, the default value and the type ("0" for a string, otherwise a boolean)
		String key = projection[0];
		String defaultValue = projection[1];
		String type = projection[2];
		SharedPreferences prefs = SSEService.SseUtils.getPreferences(getContext());
		String value;
		if (type.equals("0")) {
			value = prefs.getString(key, defaultValue);
		} else {
			// A default that is not "true" (ignoring case) becomes false. The result is returned
			// as the text "true" or "false".
			value = String.valueOf(prefs.getBoolean(key, Boolean.parseBoolean(defaultValue)));
		}
		// The cursor has one column named value and exactly one row. The uri, selection and sort
		// arguments are ignored, and a missing key yields the given default.
		MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
		cursor.addRow(new Object[]{value});
		return cursor;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}
}
