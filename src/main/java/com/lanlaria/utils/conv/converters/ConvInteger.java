package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.text.ParseException;

/**
 * <p>ConvInteger</p><br>
 *
 * <p>Description: This class is for conversion of Integers <p>
 */
public final class ConvInteger implements Converter {

  private ConvInteger() {
  }

  public final static ConvInteger INSTANCE = new ConvInteger();



  /**
   * Method decodes the base 64 value into an Integer and returns it. It parses
   * the result.
   *
   * @param value base 64 encoded String that needs to be converted to an Integer value
   * @return Integer value of the value
   * @throws ParseException if String value is not convertable
   */
  public Object convert( String value, String encoding ) throws ParseException
  {
    String val = new String( Base64Coder.decode( value ) );
    try {
      // The Integer constructor does not trim. So "     8656" fails, and "99999999999999999"
      // overflows int; both become a ParseException.
      return new Integer(val);
    }
    catch (NumberFormatException e) {
      throw new ParseException("\"" + val + "\" not convertable to Integer!", 0);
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
    // A String is returned unchanged. Any other non-Integer throws ClassCastException.
    if( obj instanceof String )
      return ( String )obj;

    return ( (Integer)obj ).toString();
  }

}
