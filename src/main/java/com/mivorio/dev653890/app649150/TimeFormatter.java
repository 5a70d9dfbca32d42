/*
 * Formats a millisecond play position as a clock string for the time views, dropping parts of a
 * second.
 */
package com.mivorio.dev653890.app649150;

import java.util.Locale;

/**
 * Formats a play position for the time views.
 */
final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * "m:ss" under an hour, else "h:mm:ss"; "0:00" for 0 or less.
	 */
	static String format(final int millis)
	{
		if (millis <= 0)
		{
			return "0:00";
		}
		// Integer division truncates, so 59,999 ms is "0:59"; 3,725,000 ms gives 3725 s, 1 hour,
		// (3725/60)%60 = 2 minutes and 5 s, so "1:02:05".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours == 0)
		{
			// Locale.US keeps ASCII digits under any device locale.
			return String.format(Locale.US, "%d:%02d", minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
	}
}
