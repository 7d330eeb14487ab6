package com.lanlaria.safe.utils.xml;

import com.lanlaria.safe.exceptions.SafeAPIProxyException;
import com.lanlaria.safe.values.APIParameter;

/**
 * Implementation of the <code>XMLtoObject</code> class.
 * This class converts from the XML format to API
 * parameter types.
 * 
 */
public class XMLtoObject {

	private XMLtoObject()
	{
		// Nothing to be done here
	}
	
	/**
	 * Builds an APIParameter from the XML passed in.
	 * @param msg XML from the SAFE Engine
	 * @return The APIParameter constructed from the XML
	 * @throws Exception Any error that might occur
	 */
	public static APIParameter getParameterFromMessage(String msg)
			throws Exception {
		// A new helper and parser are built per call, so no parse state is shared between calls.
		try {
			XMLHelpers helper = new XMLSafeAPIReturnTagHelper();
			XMLParser parser = new XMLParser(helper);
            parser.parse(msg);            
            // Null if the XML had no PARAM, and the last one if it had several.
            return (APIParameter) helper.getDataObject();
		} catch (Exception ex) {
			// On any failure the whole XML, parameter data included, is written to standard error
			// before the exception is rethrown.
			System.err.println("XML causeing exception :" + msg + "\n");
			throw ex;
		}
	}

	/**
	 * This method builds and returns the object represented by the xml supplied.
	 * These objects are arrays of APIResources, or of APIParameters when the
	 * xml holds no resources.
	 * @param XML XML to build the objects from.
	 * @return This returns <code>Object</code> and 
	 * should be cast to the needed object before use
	 * @throws Exception Any error that might occur
	 */
	public static Object getValueObjects(String XML) throws Exception {
		try {
			XMLHelpers helper = new XMLSafeAPIValueTagHelper();
			XMLParser parser = new XMLParser(helper);
			parser.parse(XML);
			// Either APIResource[] or APIParameter[], so callers must check the type before
			// casting.
			return helper.getDataObject();
		} catch (Exception ex) {
			System.err.println("XML causeing exception :" + XML + "\n");
			throw ex;
		}
	}

	/**
	 * Parses the xml to build an SafeAPIProxyException from it. 
	 * @param msg XML from the SAFE Engine
	 * @return A SafeAPIProxyException built from the XML error from the Engine
	 * @throws Exception Any error that might occur
	 */
	public static Exception handleError(String msg) throws Exception {
		try {
			XMLHelpers helper = new XMLSafeExceptionTagHelper();

			XMLParser parser = new XMLParser(helper);

			parser.parse(msg);
			// The exception is returned, not thrown. It is null if no complete ERROR block was
			// found.
			return (SafeAPIProxyException) helper.getException();
		} catch (Exception ex) {
			System.err.println("XML causeing exception :" + msg + "\n");
			throw ex;
		}
	}
}
