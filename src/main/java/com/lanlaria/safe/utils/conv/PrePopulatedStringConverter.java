/*
 * Fills a StringConverter registry that maps type-name strings to converter instances, so a value
 * can be converted by naming its type; SafeSerialize in this package looks converters up by a
 * parameter's declared type. Most types are registered under both a short alias and the fully
 * qualified Java name. The string and integer array converters are also registered under the JVM
 * binary array names, so each spelling finds the same converter.
 */
package com.lanlaria.safe.utils.conv;

import com.lanlaria.utils.conv.StringConverter;
import com.lanlaria.utils.conv.converters.ConvBoolean;
import com.lanlaria.utils.conv.converters.ConvByte;
import com.lanlaria.utils.conv.converters.ConvDate;
import com.lanlaria.utils.conv.converters.ConvDouble;
import com.lanlaria.utils.conv.converters.ConvFloat;
import com.lanlaria.utils.conv.converters.ConvInteger;
import com.lanlaria.utils.conv.converters.ConvIntegerArray;
import com.lanlaria.utils.conv.converters.ConvLong;
import com.lanlaria.utils.conv.converters.ConvObject;
import com.lanlaria.utils.conv.converters.ConvProperties;
import com.lanlaria.utils.conv.converters.ConvSafeException;
import com.lanlaria.utils.conv.converters.ConvShort;
import com.lanlaria.utils.conv.converters.ConvString;
import com.lanlaria.utils.conv.converters.ConvStringArray;
import com.lanlaria.utils.conv.converters.ConvXmlZip;

public class PrePopulatedStringConverter extends StringConverter{

  /**
   * All registration happens here, so a new instance is usable straight after construction. The
   * short alias "Float" is bound to the double converter, while "java.lang.Float" gets the float
   * converter.
   */
  public PrePopulatedStringConverter() {

    setConverter("Boolean",ConvBoolean.INSTANCE);
    setConverter("Byte",ConvByte.INSTANCE);
    setConverter("Short",ConvShort.INSTANCE);
    setConverter("Integer",ConvInteger.INSTANCE);
    setConverter("Long",ConvLong.INSTANCE);
    setConverter("String",ConvString.INSTANCE);
    setConverter("Varchar2",ConvString.INSTANCE);
    setConverter("Double",ConvDouble.INSTANCE);
    setConverter("Number",ConvDouble.INSTANCE);
    setConverter("Float",ConvDouble.INSTANCE);
    // Each Date name gets its own ConvDate built with the day/month/four-digit-year pattern, so
    // both spellings handle dates the same way.
    setConverter("Date",new ConvDate("dd/MM/yyyy"));

    setConverter("java.lang.Boolean",ConvBoolean.INSTANCE);
    setConverter("java.lang.Byte",ConvByte.INSTANCE);
    setConverter("java.lang.Short",ConvShort.INSTANCE);
    setConverter("java.lang.Integer",ConvInteger.INSTANCE);
    setConverter("java.lang.Long",ConvLong.INSTANCE);
    setConverter("java.lang.String",ConvString.INSTANCE);
    setConverter("java.lang.Double",ConvDouble.INSTANCE);
    setConverter("java.lang.Float",ConvFloat.INSTANCE);
    setConverter("java.util.Date",new ConvDate("dd/MM/yyyy"));

    setConverter("java.lang.String[]",ConvStringArray.INSTANCE);
    setConverter("java.lang.Integer[]",ConvIntegerArray.INSTANCE);
    // These are the names Class.getName() returns for String[] and Integer[], so runtime class
    // names resolve alongside the source-style spellings above.
    setConverter("[Ljava.lang.String;",ConvStringArray.INSTANCE);
    setConverter("[Ljava.lang.Integer;",ConvIntegerArray.INSTANCE);
    setConverter("String[]",ConvStringArray.INSTANCE);

    setConverter("com.lanlaria.utils.xml.XmlZip",ConvXmlZip.INSTANCE);

    // "Xml" is treated as plain text, whereas "XmlZip" goes through the XmlZip converter.
    setConverter("Xml",ConvString.INSTANCE);
    setConverter("XmlZip",ConvXmlZip.INSTANCE);

    setConverter("Object",ConvObject.INSTANCE);
    setConverter("java.lang.Object",ConvObject.INSTANCE);

    setConverter("java.util.Properties",ConvProperties.INSTANCE);
    setConverter("Properties",ConvProperties.INSTANCE);

    setConverter("SafeException",ConvSafeException.INSTANCE);
    setConverter("axiom.safe.exceptions.SafeException",ConvSafeException.INSTANCE);
  }
}
