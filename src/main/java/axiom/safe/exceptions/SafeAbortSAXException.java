/*
 * Wraps an exception or a message in a SAXException, so it can be thrown from SAX handler
 * callbacks that declare only SAXException.
 */
package axiom.safe.exceptions;

import org.xml.sax.SAXException;

public class SafeAbortSAXException extends SAXException {

	/**
	 * Each constructor only suppresses PMD warnings and forwards its arguments to the matching
	 * SAXException constructor.
	 */
	@SuppressWarnings("PMD")
    public SafeAbortSAXException(Exception exc) { super(exc); }
	@SuppressWarnings("PMD")
    public SafeAbortSAXException(String str) { super(str); }
	@SuppressWarnings("PMD")
    public SafeAbortSAXException(String str, Exception exc) { super(str, exc); }

}
