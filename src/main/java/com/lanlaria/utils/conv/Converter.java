package com.lanlaria.utils.conv;

import java.text.ParseException;

/**
 * <p>The Converter interface must be implemented by classes that can convert
 * their native data item to/from a string representation.</p>
 */
public interface Converter {

  /**
   * Converts an Object to a String.
   * All implementations should preverve the object in such a way
   * that it can later be recreated by the convert(String) method.
   *
   * @param obj Object to convert.
   * @return String representation of the Object.
   * @throws ParseException Thrown if the value cannot be parsed
   * (eg. if the object is not of the correct type).
   */
  public String convert(Object obj, String encoding) throws ParseException;

  /**
   * Converts a String to an Object.
   * All implementations should preverve the object in such a way
   * that it can firstly be converted to a string by the
   * convert(Object) method and then later recreated by this method.
   *
   * "as(convert(obj)).equals(obj)" should evaluate to true.
   *
   * @param value String value to be converted.
   * @return An instance of the object that the String value represents.
   * @throws ParseException Thrown if the value cannot be parsed.
   */
  public Object convert(String value, String encoding) throws ParseException;


}
