package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>ConvDate</p><br>
 *
 * <p>Description: This class handles the conversion and storage of the
 * java.util.Date type </p>
 */
public final class ConvDate implements Converter {

  private DateFormat dateFormatter = null;

  public ConvDate(String dateFormat) {
    super();
    if (dateFormat == null) {
      throw new IllegalArgumentException("'dateFormat' can not be null!");
    }
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
    // Non-lenient parsing rejects out-of-range fields. With "dd/MM/yyyy", "45/98/2001" fails
    // instead of rolling over into a later date.
    sdf.setLenient(false);
    this.dateFormatter = sdf;
  }

  /**
   * The formatter is used as given, so its leniency stays as the caller set it. It is held by
   * reference.
   */
  public ConvDate(DateFormat dateFormatter) {
    super();
    if (dateFormatter == null) {
      throw new IllegalArgumentException("'dateFormatter' can not be null!");
    }
    this.dateFormatter = dateFormatter;
  }


  /**
   * Method decodes the base 64 value into a Date and returns it. It parses
   * the results.
   *
   * @param value base 64 encoded String that needs to be converted to a Date value
   * @return Date Object representation of the value
   * @throws ParseException if String value is not convertable
   */
  public synchronized Object convert( String value, String encoding  ) throws ParseException
  {
    // Synchronized because DateFormat keeps internal parse state. DateFormat.parse(String) may
    // stop before the end, so "23/02/2001 10:30" yields just the date.
    String val = new String(Base64Coder.decode(value));
    try {
      return dateFormatter.parse(val);
    }
    catch (ParseException e) {
      // Only a SimpleDateFormat can report its pattern, so other formatters get a message without
      // one.
      if (dateFormatter instanceof SimpleDateFormat) {
        throw new ParseException("\"" + val + "\" not convertible to Date using pattern \"" + ((SimpleDateFormat) dateFormatter).toPattern() + "\"!", 0);
      }
      else {
        throw new ParseException("\"" + val + "\" not convertible to Date!", 0);
      }
    }

  }


  /**
   * Method converts the Object obj into a String and returns it.
   *
   * @param obj Object that need to be converted to a String value
   * @return String representation of Object value
   */
  public synchronized String convert( Object obj, String encoding ) throws ParseException
  {
    // A String is returned unchanged. Any other non-Date throws ClassCastException.
    if( obj instanceof String )
      return ( String )obj;

    return dateFormatter.format( (Date)obj );
  }



}
