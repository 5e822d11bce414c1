/*
 * Formats epoch milliseconds in the default time zone as year-month-day, two spaces, hour:minute,
 * or returns an empty string if formatting throws.
 */
package com.galdemex.qcard.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	
	public static String formatDate(long curMillis){
		SimpleDateFormat sdf;
		String date;
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
			date = sdf.format(new Date(curMillis));
		} catch (Exception e) {
			date = "";
			e.printStackTrace();
		}
		return date;
	}
}
