package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.conv.Converter;

public class ConvPassThrough  implements Converter {

  private ConvPassThrough() {
  }

  public final static ConvPassThrough INSTANCE = new ConvPassThrough();

   /**
    * Method returns the String value unchanged.
    *
    * @param value String value
    * @return the same String value
    */
   public Object convert( String value, String encoding  )
   {
     // The value is not Base64-decoded; input is returned exactly as received.
     return value;
   }

   /**
    * Method converts the Object obj into a String and returns it.
    *
    * @param obj Object that need to be converted to a String value
    * @return String representation of Object value
    */
   public String convert( Object obj, String encoding  )
   {
     // Null passes through as null. A non-String throws ClassCastException.
     return ( String )obj;
   }

}
