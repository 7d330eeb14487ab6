package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.text.ParseException;

/**
 * <p>ConvDouble</p><br>
 *
 * <p>Description: This class is for conversion of Doubles <p>
 */
public final class ConvDouble implements Converter {

  private ConvDouble() {
  }

  public final static ConvDouble INSTANCE = new ConvDouble();



  /**
   * Method decodes the base 64 value into a Double and returns it. It parses
   * the result.
   *
   * @param value base 64 encoded String that needs to be converted to a Double value
   * @return Double Object representation of the value
   * @throws ParseException if String value is not convertable
   */
  public Object convert( String value, String encoding ) throws ParseException
  {
    String val = new String( Base64Coder.decode( value ) );
    try {
      // The Double constructor trims whitespace and accepts exponents and an f or d suffix. So
      // "1e4" gives 10000.0 and "5.1f" gives 5.1. An empty string becomes a ParseException.
      return new Double( val );
    }
    catch (NumberFormatException e) {
      throw new ParseException("\"" + val + "\" not convertable to Double!", 0);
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
    // A String is returned unchanged. Any other non-Double throws ClassCastException.
    if( obj instanceof String )
      return ( String )obj;

    return ( (Double)obj ).toString();
  }

}
