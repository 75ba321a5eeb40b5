package com.renverex.andronewsapp.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Utils class to get Time in a given TimeZone with 00:00 format
 * 
 * 
 */
public class cTimeUtils {

	/**
	 * Get Current Time of Timezone given
	 * 
	 * @param timezone
	 *            , timezone to get time
	 * @return time in format 00:00
	 */
	public static String getCurrentTime(String timezone) {
		// An unknown zone id falls back to GMT rather than failing.
		TimeZone tz = TimeZone.getTimeZone(timezone);
		Calendar c = Calendar.getInstance(tz);

		String zeroh = "";
		String zerom = "";

		// Hours and minutes under 10 get a leading zero, so 7:05 becomes "07:05" and 14:30 stays
		// "14:30".
		if (c.get(Calendar.HOUR_OF_DAY) < 10) {
			zeroh = "0";
		}
		if (c.get(Calendar.MINUTE) < 10) {
			zerom = "0";
		}

		String time = zeroh + c.get(Calendar.HOUR_OF_DAY) + ":" + zerom
				+ c.get(Calendar.MINUTE);

		return time;
	}
}
