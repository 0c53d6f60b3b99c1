/*
 * parse() tidies the text once, then tries it as RFC 822 and, failing that, as ISO 8601. Each
 * attempt goes through a list of strict SimpleDateFormat patterns that must consume the whole
 * string.
 */
package com.valmelio.indo;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds give their episodes: RFC 822 (RSS pubDate, "Tue, 10 Jun 2025 04:00:00
 * GMT"), ISO 8601 / W3C (Atom, "2025-06-10T04:00:00Z") and a bare year.
 */
public final class DateParser {

	private static final String[] RFC_822 = {
			"d MMM yy HH:mm:ss Z", "d MMM yy HH:mm Z", "d MMM yy HH:mm:ss", "d MMM yy HH:mm", "d MMM yy" };

	private static final String[] ISO_8601 = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy" };

	/** RFC 822 zone names and their offsets. */
	private static final String[][] ZONES = {
			{ "UT", "+0000" }, { "UTC", "+0000" }, { "GMT", "+0000" }, { "Z", "+0000" },
			{ "EST", "-0500" }, { "EDT", "-0400" }, { "CST", "-0600" }, { "CDT", "-0500" },
			{ "MST", "-0700" }, { "MDT", "-0600" }, { "PST", "-0800" }, { "PDT", "-0700" } };

	private DateParser() {
	}

	/** The date the text gives, or null when it is in none of the known forms. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		// Runs of whitespace become one space, so a line-wrapped date still fits the single-space
		// patterns.
		String s = text.trim().replaceAll("\\s+", " ");
		// RFC 822: the day name is optional; zone names become offsets.
		String rfc = s.replaceFirst("^[A-Za-z]+, ?", "");
		for (String[] zone : ZONES) {
			if (rfc.endsWith(" " + zone[0])) {
				// Only the name is cut and its space is kept, so "10 Jun 2025 04:00:00 GMT"
				// becomes "10 Jun 2025 04:00:00 +0000", which "d MMM yy HH:mm:ss Z" reads; with
				// "yy", a four-digit year is read as written.
				rfc = rfc.substring(0, rfc.length() - zone[0].length()) + zone[1];
				break;
			}
		}
		Date date = parse(rfc, RFC_822);
		if (date != null) {
			return date;
		}
		// ISO 8601: "Z" and "+hh:mm" become "+hhmm"; fractions keep their milliseconds.
		String iso = s.replaceFirst("[Zz]$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2")
				.replaceFirst("(\\.\\d{3})\\d+", "$1");
		return parse(iso, ISO_8601);
	}

	private static Date parse(String text, String[] patterns) {
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Non-lenient parsing refuses out-of-range fields, such as day 31 of February, instead
			// of rolling them over.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			// A pattern that reads only a prefix of the text, such as "yyyy" on a full timestamp,
			// is rejected by the length check.
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}
}
