/*
 * Static text helpers. formatTime truncates milliseconds to whole seconds and hands them to
 * formatDuration, which splits them into hours, minutes and seconds. formatProgress passes sizes
 * through the platform's short file-size formatter into a template the caller supplies.
 */
package com.valmelio.indo;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for the players: playing times and download progress.
 * <p>
 * Times read "m:ss" below an hour and "h:mm:ss" from an hour on, so 0 is "0:00".
 * <p>
 * The download templates ({@code R.string.downloading_x_of_y_bytesize} and
 * {@code R.string.downloading_x_bytesize}) are {@link String#format} patterns: {@code %1$s} is the
 * size received so far and {@code %2$s} the total size, each written by
 * {@link Formatter#formatShortFileSize} (e.g. "Downloading %1$s of %2$s", "Downloading %1$s").
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** A playing position or duration in milliseconds as "m:ss" or "h:mm:ss". */
	public static String formatTime(long millis) {
		// Integer division truncates; e.g. 59999 ms shows as "0:59", not "1:00".
		return formatDuration(millis / 1000);
	}

	/** A duration in seconds as "m:ss" or "h:mm:ss". */
	public static String formatDuration(long seconds) {
		// Negative input clamps to 0. E.g. 3725 s gives hours 1, minutes 62 % 60 = 2 and seconds
		// 5, so "1:02:05", while 125 s gives "2:05". Locale.US keeps ASCII digits whatever the
		// device locale.
		long s = Math.max(0, seconds);
		long hours = s / 3600;
		long minutes = s / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, s % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, s % 60);
	}

	/** Fills the template with the bytes received and the total, both as file sizes. */
	public static String formatProgress(Context context, long bytes, long totalBytes, String template) {
		return String.format(template, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
	}

	/** Fills the template with the bytes received when the total is unknown. */
	public static String formatProgress(Context context, long bytes, String template) {
		// Only %1$s is filled here; a template that also uses %2$s would throw a missing-argument
		// exception.
		return String.format(template, Formatter.formatShortFileSize(context, bytes));
	}

	/** A byte count in kilobytes, the unit of the download progress bars (an int holds them). */
	public static int scaleBytes(long bytes) {
		// E.g. 5,000,000 bytes gives 4882 after truncation; a count above Integer.MAX_VALUE
		// kilobytes is clamped rather than wrapped by the cast.
		return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
	}
}
