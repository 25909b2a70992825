/*
 * Gson adapter that writes a GregorianCalendar as text in ProjectConstants.STANDARD_DATE_FORMAT.
 * It reads such text back into a Calendar that uses the default time zone and locale.
 */
package com.zensaro.gson.serialiser;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zensaro.ProjectConstants;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MyCalendarSerializer implements JsonSerializer<GregorianCalendar>,
JsonDeserializer<Calendar> {

	@Override
	public JsonElement serialize(GregorianCalendar time, Type type,
			JsonSerializationContext jsonContext) {
		// Only the instant in milliseconds is formatted, so the calendar's own time zone is
		// ignored and the formatter decides the text.
		String dateText = ProjectConstants.STANDARD_DATE_FORMAT.format(time.getTimeInMillis());
		return new JsonPrimitive(dateText);
	}

	@Override
	public Calendar deserialize(JsonElement json, Type type,
			JsonDeserializationContext context) throws JsonParseException {

		final Calendar c = Calendar.getInstance();
		try {
			// A ParseException is rethrown as a JsonParseException that names the rejected text.
			c.setTime(ProjectConstants.STANDARD_DATE_FORMAT.parse(json.getAsString()));
			return c; 
		} catch (ParseException e) {
			throw new JsonParseException(
					"Could not parse json into Calendar: "
							+ json.getAsString());
		}
	}

}
