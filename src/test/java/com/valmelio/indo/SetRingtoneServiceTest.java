/*
 * Drives SetRingtoneService through one intent in a Robolectric sandbox and checks its four
 * effects: the bundled asset's bytes land in a media-store row, that row's URI becomes the system
 * notification sound, the row is flagged IS_NOTIFICATION, and a RINGTONE_SET broadcast goes out.
 * The test builds the service, registers an in-memory stream for the expected row, then calls
 * onHandleIntent directly. The work therefore runs on the test thread, and every effect can be
 * checked right after the call returns.
 */
package com.valmelio.indo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the stream to its end in 8 KB chunks, with -1 from read marking the end, then closes
	 * it, so the asset can be compared byte for byte with what the service wrote.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void bundledTrackBecomesTheDefaultNotificationSound() throws Exception {
		// Audio148726's first track, bundled under the screen's asset folder
		String[] track = {"Audio148726", app.getResources().getStringArray(R.array.Audio148726_track_files)[0]};
		// The item holds a path relative to the folder extra; the comparison below opens folder +
		// "/" + uri, so that is the file the copy must match.
		AudioItem item = new AudioItem();
		item.uri = track[1];
		item.title = "Bundled";
		item.source = AudioItem.Source.ASSET;

		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", track[0])
				.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// create() runs onCreate only, so nothing is copied until onHandleIntent is called below,
		// after the output stream is registered.
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		// the sandbox's media store numbers its first row 1; its own file streams can't be closed
		// on this JVM, so the copy is caught here
		Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
		ShadowContentResolver media = shadowOf(app.getContentResolver());
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Registered before the call, so that when the service opens an output stream on row 1 its
		// bytes go into this buffer.
		media.registerOutputStream(row, written);

		service.onHandleIntent(intent);

		// The setting must hold the row's content URI as a string, exactly as built above.
		assertEquals(row.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		assertArrayEquals(read(app.getAssets().open(track[0] + "/" + track[1])), written.toByteArray());
		try (Cursor sound = app.getContentResolver().query(row, null, null, null, null)) {
			assertTrue(sound.moveToFirst());
			assertEquals(1, sound.getInt(sound.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
		}
		// Any broadcast with the RINGTONE_SET action passes, whatever else was sent before it.
		boolean announced = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			announced |= "com.valmelio.indo.SetRingtoneService.RINGTONE_SET".equals(sent.getAction());
		}
		assertTrue(announced);
	}
}
