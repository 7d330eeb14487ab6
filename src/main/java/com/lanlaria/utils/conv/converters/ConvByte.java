package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.text.ParseException;

/**
 * <p>ConvByte</p><br>
 *
 * <p>Description: This class handles the conversion and storage of the
 * java.lang.Byte type </p>
 */
public final class ConvByte implements Converter {

  private ConvByte() {
  }

  public final static ConvByte INSTANCE = new ConvByte();


  /**
   * Method decodes the base 64 value into a Byte and returns it. It parses
   * the results.
   *
   * @param value base 64 encoded String that needs to be converted to a Byte value
   * @return Byte Object representation of the value
   * @throws ParseException if String value is not convertable
   */
  public Object convert( String value, String encoding ) throws ParseException
  {
    // Decoded with the platform default charset. The Byte constructor accepts only decimal
    // -128..127 with no surrounding spaces, so "127" parses and "128" becomes a ParseException.
    String val = new String( Base64Coder.decode( value ) );
    try {
      return new Byte( val );
    }
    catch (NumberFormatException e) {
      throw new ParseException("\"" + val + "\" not convertable to Byte!", 0);
    }
  }

  /**
   * Method converts the Object obj into a String and returns it.
   *
   * @param obj Object that need to be converted to a String value
   * @return String representation of Object value
   */
  public String convert( Object obj, String encoding ) throws ParseException
  {

    // A String is returned unchanged. Any other non-Byte throws ClassCastException.
    if( obj instanceof String )
      return ( String )obj;

    return ( (Byte)obj).toString();
  }






}
