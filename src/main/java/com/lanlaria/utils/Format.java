package com.lanlaria.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parsing helpers for formatted values.
 */
public class Format
{
	/**
	 * Parses a date with a SimpleDateFormat mask.
	 * @param value the date text.
	 * @param mask the mask.
	 * @return the date.
	 * @throws ParseException if the text does not fit the mask.
	 */
	public static Date getDate(String value, String mask) throws ParseException
	{
		return new SimpleDateFormat(mask).parse(value);
	}
}
