package com.lanlaria.safe.utils.xml;

import org.xml.sax.ContentHandler;

/**
 * Extension of the <code>ContentHandler</code> interface.
 * XMLTag level parsers are written by implementing this
 * interface. It provides the function call to get any struct or 
 * data object the builder constructs.
 * 
 */
public interface XMLHelpers extends ContentHandler {

	/**
	 * Gets the constructed data object from the parsing.
	 * The object returned needs to be cast into the correct object type.
	 * @return The constructed object.
	 */

	public Object getDataObject();
	
	/**
	 * Gets the error that occurred (if any during parsing)
	 * @return the Exception instance or null if no error. 
	 */
	public Exception getException();

}
