/*
 * Formats a millisecond duration as zero-padded minutes and seconds.
 */
package app.garrero;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {
	/**
	 * Minutes are not capped at 59, and the sign comes only from the flag; for example, 3,723,000
	 * ms gives "62:03".
	 */
	public static String formatTime(long milliseconds, boolean negative) {
		return String.format(Locale.getDefault(), "%s%02d:%02d", negative ? "-" : "",
				TimeUnit.MILLISECONDS.toMinutes(milliseconds),
				TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
	}
}
