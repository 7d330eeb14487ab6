package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Properties;

/**
 * <p>ConvProperties </p><br>
 *
 * <p>Description: This class is for conversion of Properties <p>
 */
public final class ConvProperties implements Converter {

  public final static ConvProperties INSTANCE = new ConvProperties();


  /**
   * Method decodes the base 64 value into a Properties object and returns it.
   * It parses the result.
   *
   * @param value base 64 encoded String that needs to be converted to a Properties value
   * @return Properties Object representation of the value
   * @throws ParseException if String value is not convertable
   */
  public Object convert( String value, String encoding ) throws ParseException
  {
    // Decoded with the default charset, then re-encoded with encoding for load. Any load failure,
    // including an unsupported encoding, is reported as a ParseException.
    String val = new String( Base64Coder.decode( value ) );
    try {
      Properties myProperties = new Properties();
      try {
        // Properties.load(InputStream) reads the bytes as ISO 8859-1.
        myProperties.load( new ByteArrayInputStream( val.getBytes( encoding ) ) );
      }
      catch( Exception ex ) {
        ParseException pe = new ParseException("\"" + val + "\" not convertable to Properties!", 0);
        pe.initCause( ex );
        throw pe;
      }

      return myProperties;

    }
    catch (NumberFormatException e) {
      throw new ParseException("\"" + val + "\" not convertable to Properties!", 0);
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
    // store always adds a timestamp comment line, so the same Properties gives different text at
    // different times. Any failure, such as a non-Properties obj or an unsupported encoding,
    // returns null.
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ((Properties)obj).store( out, null );
      return new String( out.toByteArray(), encoding );
    }
    catch( Exception ex ) {
      return null;
    }
  }

}
