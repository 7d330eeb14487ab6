package com.lanlaria.safe.utils.html;

import com.lanlaria.safe.utils.ConvertToManagementXML;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Helpers for the console's HTML pages.
 */
public class HTMLHelper
{
	/**
	 * Fills each ${key} placeholder of the content with its value; unknown placeholders stay.
	 * @param content the page text.
	 * @param p the values; they are put in as they are.
	 * @return the filled text.
	 */
	public static String replacePropertiesInContent(String content, Properties p)
	{
		for (Enumeration e = p.propertyNames(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			content = content.replace("${" + key + "}", p.getProperty(key));
		}
		return content;
	}

	/**
	 * Escapes text for use in HTML, attributes included.
	 * @param s the text.
	 * @return the escaped text, "" for null.
	 */
	public static String makeHTMLSafe(String s)
	{
		return s == null ? "" : ConvertToManagementXML.escape(s);
	}
}
