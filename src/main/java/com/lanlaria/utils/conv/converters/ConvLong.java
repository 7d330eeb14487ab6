package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.text.ParseException;

/**
 * <p>ConvLong</p><br>
 *
 * <p>Description: This class is for conversion of java.lang.Long <p>
 */
public final class ConvLong implements Converter {

  private ConvLong() {
  }

  /**
   * The single shared instance holds no state.
   */
  public final static ConvLong INSTANCE = new ConvLong();


    /**
  * Method decodes the base 64 value into a Long and returns it. It parses
  * the result.
  *
  * @param value base 64 encoded String that needs to be converted to a Long value
  * @return Long Object representation of the value
  * @throws ParseException if String value is not convertable
  */
  public Object convert( String value, String encoding ) throws ParseException
  {
    String val = new String( Base64Coder.decode( value ) );
    try {
      // The Long constructor does not trim. "99999999999999999" fits in a long and parses, while
      // values beyond the long range become a ParseException.
      return new Long( val );
    }
    catch (NumberFormatException e) {
      throw new ParseException("\"" + val + "\" not convertable to Long!", 0);
    }
  }

  /**
   * Method converts the Object obj into a String and returns it.
   *
   * @param obj Object that need to be converted to a String value
   * @return String representation of Object value
   */
  public String convert( Object obj, String encoding )
  {
    // A String is returned unchanged. Any other non-Long throws ClassCastException.
    if( obj instanceof String )
      return ( String )obj;

    return ( (Long)obj ).toString();
  }

}
