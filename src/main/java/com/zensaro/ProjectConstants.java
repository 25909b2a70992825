package com.zensaro;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Constants shared by the app and the web API.
 */
public class ProjectConstants {

	/**
	 * How dates are written to the database and to JSON. Sorts as text in time order.
	 */
	public static final SimpleDateFormat STANDARD_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
}
