/*
 * Logger that writes to android.util.Log under a fixed tag and prefixes each message with a
 * bracketed list of subcategories. The loggable level is probed once, at construction, so debug
 * output follows the tag's level as it was then. Error messages are written with no level check.
 */
package app.sesame;

import android.util.Log;

import java.util.Locale;

public final class TaggedLogger {
	private final LogWrapper logger;
	private final String tag;
	private final String tagPrefix;
	private final int logLevel;

	private TaggedLogger(String categoryTag, String formattedTagPrefix) {
		tagPrefix = formattedTagPrefix;
		tag = categoryTag;
		logger = new LogWrapper(tag);
		logLevel = findLogLevel();
	}

	public TaggedLogger(String categoryTag, String... subcategories) {
		this(categoryTag, formatTag(subcategories));
	}

	/**
	 * Builds the prefix: no subcategories give an empty prefix, and net and ble give "[net,ble] "
	 * with a trailing space. A comma is added only once something follows the opening bracket.
	 */
	private static String formatTag(String... subcategories) {
		if (subcategories.length == 0) {
			return "";
		}
		StringBuilder formatTagForPrinting = new StringBuilder();
		formatTagForPrinting.append('[');
		for (String sub : subcategories) {
			if (formatTagForPrinting.length() > 1) {
				formatTagForPrinting.append(",");
			}
			formatTagForPrinting.append(sub);
		}
		formatTagForPrinting.append(']').append(' ');
		return formatTagForPrinting.toString();
	}

	// Lowest level (from VERBOSE up) that is loggable for the tag; 8 if none is.
	private final int findLogLevel() {
		int level;
		for (level = 2; 7 >= level && !Log.isLoggable(tag, level); level++) {
		}
		return level;
	}

	private final String formatMessage(String format, Object... params) {
		String prefixAndMessage;
		// Without params the format is used as it stands, so a literal % needs no escaping; with
		// params it is formatted in Locale.US.
		if (params != null && params.length > 0) {
			prefixAndMessage = String.format(Locale.US, format, params);
		} else {
			prefixAndMessage = format;
		}
		return tagPrefix.concat(prefixAndMessage);
	}

	private final boolean isLoggable(int level) {
		// Compares against the level cached at construction; with logLevel 4 (INFO), debug level 3
		// is rejected.
		return logLevel <= level;
	}

	public final void logDebug(String format, Object... params) {
		if (this.isLoggable(3)) {
			Log.d(tag, formatMessage(format, params));
		}
	}

	public final void logError(String format, Object... params) {
		Log.e(tag, formatMessage(format, params));
	}
}
