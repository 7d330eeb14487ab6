/*
 * Keeps a map from type name to Converter and routes conversions through it in both directions.
 * parse(typeName, val) resolves a converter and, for names ending in N64, Base64-encodes the text
 * first, since the shown converters decode Base64 before parsing. parse(Object) wraps converter
 * output, Base64-encoded unless the class name ends in XmlZip, in a PARAM element built by
 * CreateXML. The nakedParse methods return the converter output as is. parse(Object) and both
 * nakedParse methods fall back to a converter stored under the key "Object".
 */
package com.lanlaria.utils.conv;

import com.lanlaria.utils.Base64Coder;

import java.text.ParseException;
import java.util.HashMap;

/**
 * <p>Description: This class handles the conversion and storage of the XML
 * format strings<p>
 */
public class StringConverter {

  /**
   * Keys are type names, with no N64 suffix; values are the Converter instances passed to
   * setConverter, never null.
   */
  private HashMap converters = new HashMap();

  public StringConverter() {
    super();
  }

  /**
   * Constructor. Takes prePopulate flag to indicate that initialisation with
   * PrePopulate.go is needed
   *
   * @param prePopulate flag to indicate that initialisation is needed
   */
  public StringConverter(boolean prePopulate )
  {
    super();

    if ( prePopulate )
      PrePopulate.go( this );

  }


  /**
   * Uses ISO-8859-1 when the caller gives no encoding.
   */
  public Object parse(String typeName, String val) throws ParseException {
    return parse(typeName, val, "ISO-8859-1");
  }

  public Object parse(String typeName, String val, String encoding) throws ParseException {
    if ( typeName == null ) throw new IllegalArgumentException("StringConverter.parse(): 'typeName' can not be null!");
    // A null value is passed through as null.
    if ( val == null ) return null;

    Converter conv = null;

    // The suffix is only stripped for the lookup, so "java.lang.IntegerN64" finds the converter
    // stored under "java.lang.Integer".
    if (typeName.endsWith("N64")) {
      conv = getConverter(typeName.substring(0, typeName.length() - 3));
    }
    else {
      conv = getConverter(typeName);
    }

    if (conv == null) {
      // The message shows the name as given, with any N64 suffix.
      throw new ParseException("No converter registered for type: " + typeName + "!", 0);
    }

    // The catch also covers conv.convert. If the encoding is unsupported or the converter throws,
    // conversion runs once more on default-charset bytes, and an exception from that second
    // attempt propagates.
    if (typeName.endsWith("N64")) {
      try {
        return conv.convert(Base64Coder.encode(val.getBytes(encoding)), encoding);
      }
      catch (Exception ex) {
        return conv.convert(Base64Coder.encode(val.getBytes()), encoding);
      }
    }

    // Without the suffix the text reaches the converter unencoded.
    return conv.convert(val, encoding);
  }


  /**
   * The type comes from the object's runtime class. For example, Integer 5 is looked up under
   * "java.lang.Integer" and returned as a PARAM element with TYPE="java.lang.Integer" holding the
   * Base64 of "5".
   */
  public String parse(Object obj, String encoding) throws ParseException {
    if (obj == null)  return null;

    String typeName = obj.getClass().getName();

    Converter conv = getConverter(typeName);
    if (conv == null) {
      conv = getConverter("Object");
    }

    if (conv == null) {
      throw new ParseException("No converter registered for type: " + typeName + "!", 0);
    }

    // Names ending in XmlZip skip the Base64 step and embed the converter output directly.
    if (typeName.endsWith("XmlZip")) {
      return CreateXML.getXML(typeName, conv.convert(obj, encoding));
    }

    try {
      // As in parse, a failed encoding or a converter exception leads to a retry with the default
      // charset.
      return CreateXML.getXML(typeName, Base64Coder.encode(conv.convert(obj, encoding).getBytes(encoding)));
    }
    catch (Exception ex) {
      return CreateXML.getXML(typeName, Base64Coder.encode(conv.convert(obj, encoding).getBytes()));
    }

  }


  /**
   * typeName must be non-null, because endsWith is called on it. Only the lookup strips N64; the
   * output is never Base64-encoded or wrapped.
   */
  public String nakedParse(Object obj, String typeName, String encoding) throws ParseException {
    if (obj == null)  return null;


    Converter conv = null;

    if (typeName.endsWith("N64")) {
      conv = getConverter(typeName.substring(0, typeName.length() - 3));
    }
    else {
      conv = getConverter(typeName);
    }

    if (conv == null) {
      conv = getConverter("Object");
    }

    if (conv == null) {
      throw new ParseException("No converter registered for type: " + typeName + "!", 0);
    }

    return conv.convert(obj, encoding);
  }


  public String nakedParse(Object obj, String encoding) throws ParseException {
    if (obj == null) return null;

    String typeName = obj.getClass().getName();

    Converter conv = getConverter(typeName);
    if (conv == null) {
      conv = getConverter("Object");
    }

    if (conv == null) {
      throw new ParseException("No converter registered for type: " + typeName + "!", 0);
    }

    return conv.convert(obj, encoding);
  }


  /**
   * Unlike parse, this method has no "Object" fallback, and both branches return the same
   * unencoded PARAM element.
   */
  public String parseNoEncode(Object obj, String encoding) throws ParseException {
    if (obj == null)  return null;

    String typeName = obj.getClass().getName();

    Converter conv = getConverter(typeName);

    if (conv == null) {
      throw new ParseException("No converter registered for type: " + typeName + "!", 0);
    }

    if (typeName.endsWith("XmlZip")) {
      return CreateXML.getXML(typeName, conv.convert(obj, encoding));
    }

    return CreateXML.getXML(typeName, conv.convert(obj, encoding));
  }






  /**
   * Rejecting nulls keeps the invariant that a stored key always maps to a non-null converter.
   */
  public void setConverter(String typeName, Converter conv) {
    if (typeName == null) {
      throw new IllegalArgumentException("Can't set converter for type 'null'!");
    }
    if (conv == null) {
      throw new IllegalArgumentException("Can't set converter for type "+typeName+" to null!");
    }
    converters.put(typeName, conv);
  }


  /**
   * Reports whether the key was present before removal.
   */
  public boolean removeConverter(String typeName) {
    boolean existed = hasConverter(typeName);
    converters.remove(typeName);
    return existed;
  }

  public void removeAllConverters() {
    converters.clear();
  }

  /**
   * Valid because setConverter never stores a null converter.
   */
  public boolean hasConverter(String typeName) {
    return (getConverter(typeName) != null);
  }

  public Converter getConverter(String typeName) {
    return (Converter)converters.get(typeName);
  }



}
