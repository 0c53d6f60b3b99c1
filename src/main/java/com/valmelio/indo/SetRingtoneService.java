package com.valmelio.indo;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes AUDIO_ITEM the default sound of RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM): copies the bundled asset (under AUDIO_FOLDER), the local file
 * or the download to the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store as that kind of sound and sets it as the default. Broadcasts RINGTONE_SET, or ERROR.
 * The callers have secured WRITE_SETTINGS and the storage permission before they start it.
 */
@SuppressWarnings("deprecation")
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		AudioItem item = (AudioItem) intent.getParcelableExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean done = false;
		try {
			if (item != null && item.uri != null && item.uri.length() > 0 && !item.source.isLive()) {
				Uri sound = copyToMediaStore(item, folder, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				done = true;
			}
		} catch (IOException | RuntimeException e) {
			done = false;
		}
		Intent result = new Intent(done ? "com.valmelio.indo.SetRingtoneService.RINGTONE_SET" : "com.valmelio.indo.SetRingtoneService.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
		final String message = getString(done ? R.string.sound_set : R.string.unable_to_set_sound, getString(
				type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		} else if (item.isLocal()) {
			return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
		}
		return new URL(item.uri).openStream();
	}

	/** Copies the item's audio into the shared folder for type and returns its media store uri. */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0) name = item.title + ".mp3";
		String extension = MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		InputStream in = open(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				String relativePath = directory + "/";
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
				replace(resolver, table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);
				Uri sound = resolver.insert(table, values);
				if (sound == null) throw new IOException("Could not add " + name + " to the media store");
				OutputStream out = resolver.openOutputStream(sound);
				if (out == null) throw new IOException("Could not write " + sound);
				copy(in, out);
				return sound;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			// Before the copy: below Q, dropping a row deletes the file it points to.
			replace(resolver, table, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Uri sound = resolver.insert(table, values);
			if (sound == null) throw new IOException("Could not add " + file + " to the media store");
			return sound;
		} finally {
			in.close();
		}
	}

	/** Drops an earlier row for the same file; a row this app does not own stays. */
	private static void replace(ContentResolver resolver, Uri table, String where, String... args) {
		try {
			resolver.delete(table, where, args);
		} catch (SecurityException e) {
			// kept: MediaStore gives the new row its own name
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[16384];
			int count;
			while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
		} finally {
			out.close();
		}
	}
}
