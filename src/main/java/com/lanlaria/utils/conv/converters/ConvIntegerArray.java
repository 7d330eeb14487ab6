package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.text.ParseException;
import java.util.Vector;

/**
 * <p>ConvIntegerArray</p><br>
 *
 * <p>Description: This class is for conversion of Integer arrays <p>
 */
public final class ConvIntegerArray implements Converter {

  private ConvIntegerArray() {
  }

  public final static ConvIntegerArray INSTANCE = new ConvIntegerArray();



  /**
   * Method converts the base 64 value, a list of base 64 encoded ITEM
   * elements, into an Integer array and returns it.
   *
   * @param value base 64 encoded String that needs to be converted to an Integer array
   * @return Integer array value
   */

  public Object convert( String value, String encoding )
  {
    value = new String( Base64Coder.decode( value ) );
    int start = 0;
    int end = 0;
    Vector items = new Vector();
    // Each ITEM payload is itself Base64 of a decimal. For example, "<ITEM>MQ==</ITEM>" gives [1].
    // No ITEM yields an empty array, and a non-numeric item throws NumberFormatException.
    while( start>-1 ) {
      start = value.indexOf( "<ITEM>", end );
      if( start>-1 )
        start = start + 6;
      end = value.indexOf( "</ITEM>", start );
      if( start>-1 )
        items.add( new Integer(new String( Base64Coder.decode( value.substring( start, end ))) ));
    }
    return ( Integer[] )items.toArray( new Integer[0] );
  }

  /**
   * Method converts the Integer array into a String and returns it.
   *
   * @param obj Integer array that needs to be converted to a String value
   * @return String representation of the Integer array
   */
  public String convert( Object obj, String encoding ) throws ParseException
  {
    // Each element becomes one line, "<ITEM>base64</ITEM>". An unsupported encoding falls back to
    // the platform default charset. A null element throws NullPointerException.
    if( obj instanceof Integer[] ) {
      StringBuffer sbuf = new StringBuffer();
      Integer items[] = ( Integer[] )obj;
      int i = 0;
      while( i < items.length ) {
        sbuf.append( "<ITEM>" );
        try {
          sbuf.append( Base64Coder.encode( items[i].toString().getBytes(encoding) ) );
        }
        catch (Exception ex) {
          sbuf.append( Base64Coder.encode( items[i].toString().getBytes() ) );
        }
        sbuf.append( "</ITEM>\n" );
        i++;
      }
      return sbuf.toString();
    }
    else {
      throw new ParseException( "String array not found. Can't convert", 0 );
    }
  }

}
