package com.lanlaria.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Static string helpers: literal replace, split, join and a one-line form of Properties.
 */
public class StrUtils
{
	/**
	 * Replaces every occurrence of literal text.
	 * @param s the string.
	 * @param find the text to find.
	 * @param repl the replacement.
	 * @return the new string (s itself when find is empty or absent).
	 */
	public static String replace(String s, String find, String repl)
	{
		if (s == null || find == null || find.length() == 0)
			return s;
		return s.replace(find, repl);
	}

	/**
	 * Splits a string on a literal delimiter.
	 * @param s the string.
	 * @param delim the delimiter.
	 * @param keepEmpty true to keep empty fields, else they are dropped.
	 * @return the fields.
	 */
	public static String[] split(String s, String delim, boolean keepEmpty)
	{
		ArrayList list = new ArrayList();
		if (s != null)
		{
			int start = 0;
			int pos;
			while ((pos = s.indexOf(delim, start)) >= 0)
			{
				list.add(s.substring(start, pos));
				start = pos + delim.length();
			}
			list.add(s.substring(start));
		}
		while (!keepEmpty && list.remove(""));
		return (String[]) list.toArray(new String[0]);
	}

	/**
	 * Splits a string on a literal delimiter into trimmed, non-empty fields.
	 * @param s the string.
	 * @param delim the delimiter.
	 * @return a Vector of String fields (empty for "" or null).
	 */
	public static Vector vectSplit(String s, String delim)
	{
		Vector v = new Vector();
		String[] fields = split(s, delim, true);
		for (int i = 0; i < fields.length; i++)
		{
			String f = fields[i].trim();
			if (f.length() > 0)
				v.add(f);
		}
		return v;
	}

	/**
	 * Joins strings with a separator.
	 * @param s the strings.
	 * @param sep the separator.
	 * @return the joined string ("" for null).
	 */
	public static String join(String[] s, String sep)
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; s != null && i < s.length; i++)
		{
			if (i > 0)
				out.append(sep);
			out.append(s[i]);
		}
		return out.toString();
	}

	/**
	 * Writes Properties as one line of URL-encoded key=value pairs joined by '&'.
	 * @param p the properties.
	 * @return the line.
	 */
	public static String covertPropertiesToString(Properties p)
	{
		StringBuffer out = new StringBuffer();
		try
		{
			for (Enumeration e = p.propertyNames(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				if (out.length() > 0)
					out.append('&');
				out.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(p.getProperty(key), "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new IllegalStateException(ex.getMessage());
		}
		return out.toString();
	}

	/**
	 * Reads the line written by covertPropertiesToString.
	 * @param s the line.
	 * @return the properties.
	 */
	public static Properties covertStringToProperties(String s)
	{
		Properties p = new Properties();
		String[] pairs = split(s, "&", false);
		try
		{
			for (int i = 0; i < pairs.length; i++)
			{
				int eq = pairs[i].indexOf('=');
				p.setProperty(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new IllegalStateException(ex.getMessage());
		}
		return p;
	}
}
