package com.lanlaria.utils;

/**
 * Static helpers for delimited strings and literal (non-regex) replacement.
 */
public class XString
{
	/**
	 * Counts the fields of a delimited string.
	 * @param s the string ("" or null has no field).
	 * @param delim the delimiter, taken literally; it may be several characters.
	 * @return the number of fields.
	 */
	public static int getSubstringCount(String s, String delim)
	{
		if (s == null || s.length() == 0)
			return 0;
		int count = 1;
		int pos = s.indexOf(delim);
		while (pos >= 0)
		{
			count++;
			pos = s.indexOf(delim, pos + delim.length());
		}
		return count;
	}

	/**
	 * Returns one field of a delimited string.
	 * @param s the string.
	 * @param idx the 0-based field number.
	 * @param delim the delimiter, taken literally.
	 * @return the field, "" for an empty or missing one ("a" has no field 1), null for a null string.
	 */
	public static String getSubstring(String s, int idx, String delim)
	{
		if (s == null)
			return null;
		if (idx < 0 || idx >= getSubstringCount(s, delim))
			return "";
		int start = 0;
		for (int i = 0; i < idx; i++)
			start = s.indexOf(delim, start) + delim.length();
		int end = s.indexOf(delim, start);
		return end < 0 ? s.substring(start) : s.substring(start, end);
	}

	/**
	 * Returns the last n fields of a delimited string, joined by the delimiter.
	 * @param s the string.
	 * @param n how many fields from the right.
	 * @param delim the delimiter, taken literally.
	 * @return the fields, or the whole string if it has no more than n.
	 */
	public static String getColsFromRight(String s, int n, String delim)
	{
		int count = getSubstringCount(s, delim);
		if (count <= n)
			return s;
		int start = 0;
		for (int i = 0; i < count - n; i++)
			start = s.indexOf(delim, start) + delim.length();
		return s.substring(start);
	}

	/**
	 * Replaces literal text.
	 * @param s the string.
	 * @param find the text to find, taken literally.
	 * @param repl the replacement.
	 * @param all true to replace every occurrence, else only the first.
	 * @return the new string.
	 * @throws XStringException if s or find is null or find is empty.
	 */
	public static String replace(String s, String find, String repl, boolean all) throws XStringException
	{
		if (s == null || find == null || find.length() == 0)
			throw new XStringException("Nothing to replace in " + s + " for " + find);
		StringBuffer out = new StringBuffer();
		int start = 0;
		int pos = s.indexOf(find);
		while (pos >= 0)
		{
			out.append(s.substring(start, pos)).append(repl);
			start = pos + find.length();
			pos = all ? s.indexOf(find, start) : -1;
		}
		out.append(s.substring(start));
		return out.toString();
	}

	/**
	 * Inserts a delimiter every width characters.
	 * @param s the string.
	 * @param width the length of each piece.
	 * @param delim the text put between pieces.
	 * @return the new string, or null for null.
	 */
	public static String splitWithDelimiter(String s, int width, String delim)
	{
		if (s == null)
			return null;
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i += width)
		{
			if (i > 0)
				out.append(delim);
			out.append(s.substring(i, Math.min(s.length(), i + width)));
		}
		return out.toString();
	}
}
