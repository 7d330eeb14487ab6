/*
 * Wraps data in a PARAM element whose TYPE attribute is type, without escaping either.
 */
package com.lanlaria.utils.conv;

public class CreateXML {


  public static String getXML(String type, String data) {
    return "<PARAM TYPE=\""+type+"\">"+data+"</PARAM>";
  }


}
