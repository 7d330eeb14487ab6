package com.lanlaria.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility Class for Date's and Timestamps
 */
public class DateUtils {
	
  public static final long SECOND = 1000;
  public static final long MINUTE = SECOND*60;
  public static final long HOUR    = MINUTE*60;
  public static final long DAY    = HOUR * 24;
	
  // -- Used by the standardFormat() and standardParse() methods
  private static SimpleDateFormat axiomFormat =
    new SimpleDateFormat("dd/MM/yyyy");
  static {
    // Non-lenient, so standardParse rejects "31/02/2001" rather than rolling it into March.
    axiomFormat.setLenient(false);
  }
	
  // -- Utility Methods ------------------------------------------------------------

  /**
   * Returns a date stripped of its time of day
   * @param date The date to be rounded
   * @return Rounded <CODE>Date</CODE>
   */
  public static Date round(Date date) {

    return round(date, new int[] {
      Calendar.YEAR, Calendar.MONTH, Calendar.DATE
    });
  }

  /**
   * Returns a rounded date as per fields array strips fields <B>NOT</B> supplied
   * @param date Date to round
   * @param fields int array of fields to keep, see <CODE>java.util.Calendar</CODE>
   * @return Rounded date
   */
  public static Date round(Date date, int[] fields) {
		

    // Unlisted fields are cleared, so they take their 1 January 1970 00:00 values in the default
    // time zone. Null or empty fields return the epoch itself.
    Date start = new Date(0);
    int fieldCount = (fields == null) ? 0 : fields.length;

    if (fieldCount == 0)
      return start;

    Calendar temp = Calendar.getInstance();
    Calendar ref = Calendar.getInstance();

    temp.clear();
    ref.setTime(date);

    for (int i = 0; i < fieldCount; i++) {

      int field = fields[i];

      temp.set(field, ref.get(field));
    }

    return temp.getTime();
  }

  /**
   * Compares two dates by day, month and year (strips times first.)
   * @param ref Date to compare
   * @param to Date to compare with
   * @return -1 if ref < to,0 if ref == to,1 if ref > to
   */
  public static int compare(Date ref, Date to) {

    return compare(ref, to,
                   new int[] {
      Calendar.YEAR, Calendar.MONTH, Calendar.DATE
    });
  }

  /**
   * Compares two dates using the supplied int array of calendar fields
   * @param ref <CODE>Date</CODE> to compare
   * @param to <CODE>Date</CODE> to compare
   * @param fields int fields array
   * @return -1 if ref < to,0 if ref == to,1 if ref > to
   */
  public static int compare(Date ref, Date to, int[] fields) {

    Date roundRef = round(ref, fields);
    Date roundTo = round(to, fields);

    // Date.compareTo gives -1, 0 or 1; the dates are equal when all listed fields match.
    return roundRef.compareTo(roundTo);
  }

  /**
   * Returns a date of supplied day,month,year 
   * @param year int year
   * @param month int month
   * @param date int day of month
   * @return <CODE>Date</CODE> representation
   */
  public static Date getDate(int year, int month, int date) {

    Calendar cal = Calendar.getInstance();

    // Clearing sets the time of day to local midnight instead of taking the current time.
    // Month is 0-based as in Calendar, and the lenient default calendar rolls out-of-range days
    // over into the next month.
    cal.clear();
    cal.set(year, month, date);

    return cal.getTime();
  }

  /**
   * Formats a <CODE>Date</CODE> into an "dd/mm/yyyy" <STRONG>** REQUIRED **</STRONG> format for Axiom.
   * @param date to format
   * @return String with formated date
   */
  public static String standardFormat(Date date) {

    if (date instanceof java.sql.Date) {
			
      date = toDate((java.sql.Date)date);
    }

    synchronized (axiomFormat) {
      return axiomFormat.format(date);
    }
  }

  /**
   * Parses a String with the form "dd/mm/yyyy"
   * @param date date to parse
   * @return <CODE>Date</CODE> parsed from string
   */
  public static Date standardParse(String date) throws java.text.ParseException {

    // DateFormat.parse may stop before the end of the string, so text after a valid date is
    // ignored.
    synchronized (axiomFormat) {
      return axiomFormat.parse(date);
    }
  }

  /**
   * Converts an array of strings into an array of dates based on mask
   * @param dateStr String array of dates
   * @param mask The mask used for forming dates
   * @return Converted <CODE>Date</CODE> array
   */
  public static Date[] toDateArray(String[] dateStr, String mask) throws Exception {

    int len = dateStr.length;
    Date[] dates = new Date[len];

    for (int i = 0; i < len; i++) {

      dates[i] = com.lanlaria.utils.Format.getDate(dateStr[i], mask);
    }

    return dates;
  }

  /**
   * Converts <CODE>java.sql.Date</CODE> in <CODE>java.util.Date</CODE>
   * @param date   <CODE>java.sql.Date</CODE> to convert
   * @return Converted <CODE>java.util.Date</CODE>
   */
  public static Date toDate(java.sql.Date date) {
		
    return (date == null) ? null : new Date(date.getTime());
  }

  /**
   * Converts <CODE>java.sql.Timestamp</CODE> in <CODE>java.util.Date</CODE>
   * @param timestamp   <CODE>java.sql.TimeStamp</CODE> to convert
   * @return Converted <CODE>java.util.Date</CODE>
   */
  public static Date toDate(Timestamp timestamp) {
		
    return (timestamp == null) ? null : new Date(timestamp.getTime());
  }

 /**
   * Breaks a duration value (in ms) into its more readable components.
   * @param ms The millisecond value of the duration.
   * @return long array, units[0] = days...
   */
  public static long[] durationUnits(long ms) {

    return durationUnits(ms, null);
  }

  /**
   * Breaks a duration value (in ms) into its more readable 
   * components.
   * @param ms The millisecond value of the duration.
   * @param units The <code>long</code> array to receive the data in the following order: days, hours, mins, secs, ms
   * @return the filled in units array
   */
  public static long[] durationUnits(long ms, long[] units) {

    // Only as many units as the array holds are filled, with no rounding. A 5-long array gets
    // days, hours, mins, secs and ms, so 90061001 gives {1, 1, 1, 1, 1}. A shorter array drops the
    // smaller units. Slots beyond five are left untouched. Negative ms give parts that all carry
    // the sign, since long division truncates toward zero: -90000 gives 0, 0, -1, -30, 0.
    if (units == null) {

      units = new long[5];
    }

    if (units.length == 0) {

      return units;
    }

    // -- Days

    long days = ms/DAY;

    units[0] = days;

    if (units.length == 1) {

      return units;
    }

    ms -= (days*DAY);

    // -- Hours

    long hours = ms/HOUR;

    units[1] = hours;

    if (units.length == 2) {

      return units;
    }

    ms -= (hours*HOUR);

    // Mins

    long mins = ms/MINUTE;

    units[2] = mins;

    if (units.length == 3) {

      return units;
    }

    ms -= (mins*MINUTE);

    // Secs

    long secs = ms/SECOND;

    units[3] = secs;

    if (units.length == 4) {

      return units;
    }

    ms -= (secs*SECOND);

    // Millisecs

    units[4] = ms;

    return units;
  }

  /**
   * Format the duration (in ms) in the common Axiom duration format:<br>
   * <code>d Days h:m.s</code>.  No field is zero-filled.  "1", for 
   * example, is a valid number of "days".
   * @param ms Input millisecond value
   * @return formatted string in the above format.
   */
  public static String millisToAxiomDuration(long ms) {

    StringBuffer sb = new StringBuffer(32);

    // Four slots, so milliseconds are dropped: 90061001 becomes "1 Days 1:1.1".
    long[] parts = new long[4];

    parts = durationUnits(ms, parts);

    sb.append(parts[0]);
    sb.append(" Days ");
    sb.append(parts[1]);
    sb.append(":");
    sb.append(parts[2]);
    sb.append(".");
    sb.append(parts[3]);

    return sb.toString();
  }

  /** 
   * Converts the specified axiom duration string into a number of milliseconds
   * @param ax_dur The axiom duration string
   * @return  The number of milliseconds described in the input string.
   * @exception java.lang.IllegalArgumentException - If the input was badly
   * formed.
   */
  public static long axiomDurationToMillis(String ax_dur)
    throws IllegalArgumentException {

    String sDays;
    String sHours;
    String sMins;
    String sSecs;
    int q, p = 0;

    // -- Attempt to parse individual components as strings.

    q = ax_dur.indexOf(' ');

    if (q == -1) {
      throw new IllegalArgumentException();
    }
    sDays = ax_dur.substring(0, q);

    p = q + 1;

    q = ax_dur.indexOf(' ', p);

    if (q == -1) {
      throw new IllegalArgumentException();
    }

    // The second word, normally "Days", is skipped without being checked.
    p = q + 1;

    q = ax_dur.indexOf(':', p);

    if (q == -1) {
      throw new IllegalArgumentException();
    }
    sHours = ax_dur.substring(p, q);

    p = q + 1;

    q = ax_dur.indexOf('.', p);

    if (q == -1) {
      throw new IllegalArgumentException();
    }
    sMins = ax_dur.substring(p, q);

    p = q + 1;

    sSecs = ax_dur.substring(p);

    // -- Parse components as long integers

    long lDays = Long.parseLong(sDays);
    // Long.parseLong throws NumberFormatException, a subclass of IllegalArgumentException, so bad
    // numbers also surface as the declared exception.
    long lHours = Long.parseLong(sHours);
    long lMins = Long.parseLong(sMins);
    long lSecs = Long.parseLong(sSecs);

    // Example: "1 Days 1:1.1" gives 90061000.
    return lDays*DAY + lHours*HOUR + lMins*MINUTE + lSecs*SECOND;
  }

  /**
   * Duration as String representation
   * @param ms ms value
   * @return The ms as String
   */
  public static String durationToString(long ms) {

    // Three slots, so seconds and milliseconds are dropped. 90061001 gives "1 day 01:01", and a
    // whole number of days gives just "2 days".
    long[] parts = durationUnits(ms, new long[3]);
    long days = parts[0];
    long hours = parts[1];
    long mins = parts[2];

    StringBuffer sb = new StringBuffer(32);

    sb.append((days + " day" + ((days != 1 &&
                                 days != -1) ? "s" : "")));

    if ((hours != 0) || (mins != 0)) {

      String hStr = "" + hours;

      if (hStr.length() == 1) {

        hStr = "0" + hStr;
      }

      String mStr = "" + mins;

      if (mStr.length() == 1) {

        mStr = "0" + mStr;
      }

      sb.append(" ");
      sb.append(hStr);
      sb.append(":");
      sb.append(mStr);
    }

    return sb.toString();
  }

  /**
   *
   * Converts a java.utl.Date to an Axiom date string.
   */
  public static String DateToAxiomString(Date date) {
		
    return (date == null) ? null : standardFormat(date);
  }

  /** 
   * Converts an Axiom date string to an java.util.Date.
   */
  public static Date AxiomStringToDate(String date) {
		
    try {
      return (date == null) ? null : standardParse(date);
    } catch (ParseException e) {
      // An unparseable string yields null, the same as a null input.
      return null;
    }
  } 
	
  /**
   * Presents a timeInMillis value in the form of a string
   * in the form hh:mm:ss.mmm
   *
   * @return The time presentation string.
   * 
  */
  public static String millisToTime(long timeInMillis) {
    Calendar timePresentation = Calendar.getInstance();
    timePresentation.setTimeInMillis(timeInMillis);
    // Fields are read in a zero-offset zone, so the value is shown as a time of day in GMT.
    timePresentation.setTimeZone(TimeZone.getTimeZone("GMT-0"));
    // HOUR_OF_DAY is the 24-hour field, so 13:00 reads as "13", and whole days are dropped.
    // 3723004 gives "01:02:03.004".
    String presentationH = Integer.toString(timePresentation.get(Calendar.HOUR_OF_DAY));
    String presentationM = Integer.toString(timePresentation.get(Calendar.MINUTE));
    String presentationS = Integer.toString(timePresentation.get(Calendar.SECOND));
    String presentationms = Integer.toString(timePresentation.get(Calendar.MILLISECOND));
    // Left-pads to two digits. HOUR, MINUTE and SECOND never exceed two digits, so the substring
    // end stays non-negative.
    presentationH = "00".substring(0,2-presentationH.length()) + presentationH;
    presentationM = "00".substring(0,2-presentationM.length()) + presentationM;
    presentationS = "00".substring(0,2-presentationS.length()) + presentationS;
    presentationms = "000".substring(0,3-presentationms.length()) + presentationms;
    return new String(presentationH+":"+presentationM+":"+presentationS+"."+presentationms);
  } 

	
}
