/*
 * Checks three things in DateUtils: time-of-day text, rounding to local midnight under a time zone
 * other than UTC, and conversion of durations and dates to strings and back.
 */
package com.lanlaria.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DateUtilsTest
{
	@Test
	public void millisToTimeShowsTheTwentyFourHourClock()
	{
		// 13 hours, 2 minutes and 3004 ms format as 13:02:03.004.
		assertEquals("13:02:03.004", DateUtils.millisToTime(13 * DateUtils.HOUR + 2 * DateUtils.MINUTE + 3004));
		// One day plus one hour shows as 01:00:00.000, so whole days are dropped.
		assertEquals("01:00:00.000", DateUtils.millisToTime(DateUtils.DAY + DateUtils.HOUR));
	}

	@Test
	public void roundAndGetDateGiveLocalMidnight()
	{
		// The default zone applies to the whole JVM, so it is restored in finally for the tests
		// that follow.
		TimeZone saved = TimeZone.getDefault();
		// Berlin was an hour ahead of UTC at the epoch, so a kept epoch hour would show as 01:00.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(DateUtils.round(new Date()));
			assertEquals(0, cal.get(Calendar.HOUR_OF_DAY));
			cal.setTime(DateUtils.getDate(2020, Calendar.MARCH, 5));
			assertEquals(0, cal.get(Calendar.HOUR_OF_DAY));
			assertEquals(5, cal.get(Calendar.DATE));
			// Midnight plus 15 hours is still 5 March. compare is expected to return 0 for two
			// times on the same day.
			assertEquals(0, DateUtils.compare(DateUtils.getDate(2020, Calendar.MARCH, 5), new Date(cal.getTimeInMillis() + 15 * DateUtils.HOUR)));
		}
		finally
		{
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void durationsConvertBothWays()
	{
		long ms = 2 * DateUtils.DAY + 3 * DateUtils.HOUR + 4 * DateUtils.MINUTE + 5 * DateUtils.SECOND;
		assertEquals("2 Days 3:4.5", DateUtils.millisToAxiomDuration(ms));
		assertEquals(ms, DateUtils.axiomDurationToMillis("2 Days 3:4.5"));
		assertEquals("2 days 03:04", DateUtils.durationToString(ms));
		assertEquals("23/02/2001", DateUtils.DateToAxiomString(DateUtils.AxiomStringToDate("23/02/2001")));
	}
}
