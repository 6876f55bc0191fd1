// Stand-in for the Dropbox Core API v1 SDK (not served), working on a local folder.
package com.dropbox.client2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RESTUtility {

	/** The date form of Entry.modified, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
	static DateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** Returns null when the text is not in the Dropbox date form. */
	public static Date parseDate(String date) {
		try {
			return dateFormat().parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
