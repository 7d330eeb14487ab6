/*
 * Writes two Debug messages to a StringWriter and two println calls through DateAppenderStream,
 * then compares the exact text of each.
 */
package com.lanlaria.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Debug output on a plain writer (SafeDebugOutput) and standard output with time stamps
 * (SystemStreamTimeStampEnable) keep one line per message.
 */
public class DebugStreamsTest
{
	@Test
	public void debugMessagesAboveLevelOneEndTheirLines()
	{
		StringWriter out = new StringWriter();
		Debug db = new Debug(getClass(), out);
		// With the date turned off, the output holds no time and can be compared exactly.
		db.setDisplayDate(false);
		db.out("one", 2);
		db.out("two", 2);
		assertEquals(getClass().getName() + " - one\n" + getClass().getName() + " - two\n", out.toString());
	}

	@Test
	public void dateAppenderPrefixesEachLineOnce() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The quoted pattern 'D' prints a fixed D, so the time stamp is predictable.
		DateAppenderStream out = new DateAppenderStream(bytes, "STD", "'D'");
		out.println("a\n\nb");
		out.println("c");
		out.flush();
		String n = System.lineSeparator();
		// Each line inside the text gets the prefix, including the empty one. Only the line that
		// println itself ends uses the platform separator.
		assertEquals("<D><STD>a\n<D><STD>\n<D><STD>b" + n + "<D><STD>c" + n, bytes.toString("UTF-8"));
	}
}
