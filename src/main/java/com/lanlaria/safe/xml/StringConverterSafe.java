/*
 * Sets up a StringConverter with a fixed table of type names, each paired with a converter object
 * for that kind of value. The names cover short forms such as Integer, fully qualified class names
 * such as java.lang.Integer, database-style names such as Varchar2 and Number, and Safe-specific
 * names such as Xml, XmlZip and SafeException. The same value type can therefore be looked up
 * under several spellings, such as the type strings Class2XmlParser takes from a parameter.
 */
package com.lanlaria.safe.xml;

import com.lanlaria.utils.conv.StringConverter;

/**
 * This class registers the converters for each <b>Type</b> that
 * can be fed to the Class2xml Parser etc
 * <p><b>Safe</b>
 * <p>Description: Mainly  fr XML
 * This helps get the types of clases etc
 */
public class StringConverterSafe extends StringConverter
{
	/**
	 * All entries are set in the constructor, so each new instance starts with the same table. The
	 * static INSTANCE converters are shared by every entry and instance that names them, while
	 * each Date entry gets its own ConvDate.
	 */
	public StringConverterSafe() {
    		setConverter("Boolean",com.lanlaria.utils.conv.converters.ConvBoolean.INSTANCE);
    		setConverter("Byte",com.lanlaria.utils.conv.converters.ConvByte.INSTANCE);
		setConverter("Short",com.lanlaria.utils.conv.converters.ConvShort.INSTANCE);
		setConverter("Integer",com.lanlaria.utils.conv.converters.ConvInteger.INSTANCE);
		setConverter("Long",com.lanlaria.utils.conv.converters.ConvLong.INSTANCE);
		setConverter("String",com.lanlaria.utils.conv.converters.ConvString.INSTANCE);
		setConverter("String[]",com.lanlaria.utils.conv.converters.ConvStringArray.INSTANCE);
		setConverter("Integer[]",com.lanlaria.utils.conv.converters.ConvIntegerArray.INSTANCE);
		// These are the names Class.getName returns for String[] and Integer[], so array types
		// named either way reach the array converters.
		setConverter("[Ljava.lang.String;",com.lanlaria.utils.conv.converters.ConvStringArray.INSTANCE);
		setConverter("[Ljava.lang.Integer;",com.lanlaria.utils.conv.converters.ConvIntegerArray.INSTANCE);
		setConverter("Varchar2",com.lanlaria.utils.conv.converters.ConvString.INSTANCE);

		setConverter("Double",com.lanlaria.utils.conv.converters.ConvDouble.INSTANCE);
		// Number and Float share the Double converter, while the fully qualified java.lang.Float
		// below uses ConvFloat.
		setConverter("Number",com.lanlaria.utils.conv.converters.ConvDouble.INSTANCE);
		setConverter("Float",com.lanlaria.utils.conv.converters.ConvDouble.INSTANCE);

		// Date values use the pattern dd/MM/yyyy, here and for java.util.Date.
		setConverter("Date", new com.lanlaria.utils.conv.converters.ConvDate("dd/MM/yyyy"));
		// Now any Fully Qualified Class Types

		setConverter("java.lang.Boolean",com.lanlaria.utils.conv.converters.ConvBoolean.INSTANCE);
    		setConverter("java.lang.Byte",com.lanlaria.utils.conv.converters.ConvByte.INSTANCE);
    		setConverter("java.lang.Short",com.lanlaria.utils.conv.converters.ConvShort.INSTANCE);
		setConverter("java.lang.Integer",com.lanlaria.utils.conv.converters.ConvInteger.INSTANCE);
    		setConverter("java.lang.Long",com.lanlaria.utils.conv.converters.ConvLong.INSTANCE);
    		setConverter("java.lang.String",com.lanlaria.utils.conv.converters.ConvString.INSTANCE);
		setConverter("java.lang.Double",com.lanlaria.utils.conv.converters.ConvDouble.INSTANCE);
		setConverter("java.lang.Float",com.lanlaria.utils.conv.converters.ConvFloat.INSTANCE);
		setConverter("java.util.Date", new com.lanlaria.utils.conv.converters.ConvDate("dd/MM/yyyy"));

		// Now the array vartions
		setConverter("java.lang.String[]",com.lanlaria.utils.conv.converters.ConvStringArray.INSTANCE);
		setConverter("java.lang.Integer[]",com.lanlaria.utils.conv.converters.ConvIntegerArray.INSTANCE);

		// Now the Special Types that we use with
		// Safe
		setConverter("com.lanlaria.utils.xml.XmlZip",com.lanlaria.utils.conv.converters.ConvXmlZip.INSTANCE);
		// Xml is handled as plain String text, whereas XmlZip and its class name use the XmlZip
		// converter; Class2XmlParser also treats types ending in XmlZip apart from the rest.
		setConverter("Xml",com.lanlaria.utils.conv.converters.ConvString.INSTANCE);
		setConverter("XmlZip",com.lanlaria.utils.conv.converters.ConvXmlZip.INSTANCE);

		// Pick up any objects
		setConverter("Object",com.lanlaria.utils.conv.converters.ConvObject.INSTANCE);
		setConverter("java.lang.Object",com.lanlaria.utils.conv.converters.ConvObject.INSTANCE);

		setConverter("java.util.Properties",com.lanlaria.utils.conv.converters.ConvProperties.INSTANCE);
		setConverter("Properties",com.lanlaria.utils.conv.converters.ConvProperties.INSTANCE);

		// and now the SafeException...
		setConverter("SafeException",com.lanlaria.utils.conv.converters.ConvSafeException.INSTANCE);
		setConverter("com.lanlaria.safe.exceptions.SafeException",com.lanlaria.utils.conv.converters.ConvSafeException.INSTANCE);


    }
}
