package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.text.ParseException;

/**
 * <p>ConvFloat</p><br>
 *
 * <p>Description: This class is for conversion of Floats <p>
 */
public final class ConvFloat implements Converter {

  private ConvFloat() {
  }

  public final static ConvFloat INSTANCE = new ConvFloat();



  /**
   * Method decodes the base 64 value into a Float and returns it. It parses
   * the result.
   *
   * @param value base 64 encoded String that needs to be converted to a Float value
   * @return Float Object representation of the value
   * @throws ParseException if String value is not convertable
   */
  public Object convert( String value, String encoding ) throws ParseException
  {
    String val = new String( Base64Coder.decode( value ) );
    try {
      // The Float constructor trims whitespace and accepts exponents and an f suffix. For example,
      // "2e-2f" gives 0.02. Values beyond the float range become Infinity rather than an error.
      return new Float( val );
    }
    catch (NumberFormatException e) {
      throw new ParseException("\"" + val + "\" not convertable to Float!", 0);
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
    // A String is returned unchanged. Any other non-Float throws ClassCastException.
    if( obj instanceof String )
      return ( String )obj;

    return ( (Float)obj ).toString();
  }

}
