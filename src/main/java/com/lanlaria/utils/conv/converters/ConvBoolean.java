package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.text.ParseException;

/**
 * <p>ConvBoolean</p><br>
 *
 * <p>Description: This class handles the conversion and storage of the
 * java.lang.Boolean type </p>
 */
public final class ConvBoolean implements Converter {

  private final static String[] FALSES = {"0", "f", "false", "n", "no"};

  private final static String[] TRUES = {"1", "t", "true", "y", "yes"};

  private ConvBoolean() {
  }

  /**
   * The single shared instance holds no mutable state.
   */
  public final static ConvBoolean INSTANCE = new ConvBoolean();


  /**
   * Method decodes the base 64 value into a Boolean and returns it. It parses
   * the results.
   *
   * @param value base 64 encoded String that needs to be converted to a Boolean value
   * @return Boolean representation of the value
   * @throws ParseException if String value is not convertable
   */
  public Object convert( String value, String encoding ) throws ParseException
  {
    // The value is Base64-decoded using the platform default charset, and encoding is unused.
    // Matching is case-insensitive and FALSES are checked first. For example, "YES" gives TRUE and
    // "Nyet comrade!" throws.
    String val = new String( Base64Coder.decode( value ) );
    for (int i = 0; i < FALSES.length; i++) {
      if (FALSES[i].equalsIgnoreCase(val)) return Boolean.FALSE;
    }
    for (int i = 0; i < TRUES.length; i++) {
      if (TRUES[i].equalsIgnoreCase(val)) return Boolean.TRUE;
    }
    throw new ParseException("\"" + val + "\" not parseable as boolean.", 0);
  }

  /**
   * Method converts the Object obj into a String and returns it.
   *
   * @param obj Object that need to be converted to a String value
   * @return String representation of Object value
   */
  public String convert( Object obj, String encoding ) throws ParseException
  {
    // A String is returned unchanged. Any other non-Boolean throws ClassCastException.
    if( obj instanceof String )
      return ( String )obj;

    return ( (Boolean)obj ).toString();
  }






}
