package com.lanlaria.safe.utils.xml;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.safe.values.APIParameter;
import com.lanlaria.safe.values.APIResource;

/**
 * Implementation of the <code>ObjecttoXML</code> class.
 * This class converts from the API parameter types to the equivalent
 * XML format.
 * 
 */
public class ObjecttoXML {

	// private so that this utility class cannot be instantiated
	private ObjecttoXML()
	{
		// Do nothing, here to show I decided not to make this
		// class constructable...
	}
	
	
	/**
	 * This method generates the XML as a string that represents the parameter
	 * object passed in.
	 * @param param APIParameter[] to turn to XML
	 * @return The XML string of the supplied parameters.
	 */
	public static String generateParameterXML( APIParameter[] param ){

		// Output always starts with a newline, so a null or empty array gives "\n".
		String xml = "\n";

		if(param != null){
			for(int i = 0; i < param.length; i++){
				// Data is Base64 encoded from its toString() bytes in the platform default
				// charset, so it never needs escaping. A null element or null data throws
				// NullPointerException.
				final String data = Base64Coder.encode(param[i].getParameterData().toString().getBytes());
				xml += "<PARAM TYPE=\"" + escapeAttribute(param[i].getParameterType()) + "\" NAME=\"" + escapeAttribute(param[i].getParameterName()) + "\">" + data + "</PARAM>\n";
			}
		}

		return xml;
	}


	/**
	 * This method generates the XML as a string that represents the array of resource objects
	 * passed in.
	 * @param res APIResource[] to turn to XML
	 * @return The XML string of the supplied Resources.
	 */
	public static String generateResourceXML( APIResource[] res ){

		String xml = "\n";

		if(res != null){
			for(int i = 0; i < res.length; i++){
				// Each resource wraps the parameter XML, which starts with a newline. A resource
				// with null parameters therefore holds just "\n".
				xml += "<RESOURCE NAME=\"" + escapeAttribute(res[i].getResourceName()) + "\">" + ObjecttoXML.generateParameterXML(res[i].getResourceParameters()) + "</RESOURCE>\n";
			}
		}

		return xml;
	}

	/**
	 * Escapes a value for use inside a double quoted XML attribute.
	 * A null value is written as "null", as plain concatenation would.
	 */
	private static String escapeAttribute(Object value){
		String text = String.valueOf(value);
		// "&" is replaced first so the entities added for "<" and quotes are not escaped twice.
		// For example, a"b becomes a&quot;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
	
}
