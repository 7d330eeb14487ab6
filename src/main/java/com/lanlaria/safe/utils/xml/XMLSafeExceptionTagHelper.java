/*
 * Builds a SafeAPIProxyException from a SAFE/ERROR document. A stack of open SAFE and ERROR
 * elements gates the work: the ERRORCODE, ERRORMESSAGE, ERRORCLASS and ERRORSTACK buffers are
 * created only when ERROR is on top, characters fills the buffer named by the last started
 * element, and closing ERROR under SAFE builds the exception from the trimmed buffers.
 * getDataObject and getException both return that exception, which stays null until such an ERROR
 * closes.
 */
package com.lanlaria.safe.utils.xml;

import com.lanlaria.safe.exceptions.SafeAPIProxyException;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of the <code>XMLSafeExceptionTagHelper</code> class.
 * This is an extension of the <code>DefaultHandler</code> class that
 * implements the interface to obtain XML from the server and build
 * a SafeAPIProxyException object to represent a server side exception.
 * 
 */
public class XMLSafeExceptionTagHelper extends DefaultHandler implements XMLHelpers {

	/**
	 * Holds only SAFE and ERROR; no other element is pushed, so the top is the innermost open one
	 * of those two.
	 */
	private Stack parentNode;
	private SafeAPIProxyException m_exception;
	
	/**
	 * Each buffer is created when its element starts inside ERROR, and all four are read when
	 * ERROR closes.
	 */
	private StringBuffer m_errorMessage, m_errorStack, m_errorClass, m_errorCode;
		
	private String m_currentNode;
	
	/**
	 * Constructor.
	 *
	 */
	public XMLSafeExceptionTagHelper() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */

	public void startDocument() throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement (String namespaceURI, String localName,
		String rawName, Attributes atts)
		throws SAXException {
			if (localName==null || localName.length()==0)
				if (rawName != null)
					localName = rawName;
					
			m_currentNode = localName;
			
			if (localName.equals("SAFE")) {
				// A new stack for each SAFE element discards state from an earlier document.
				parentNode = new Stack();
				parentNode.push(localName);
			}
			else
				if (localName.equals("ERROR")) {
					if (parentNode.peek().equals("SAFE")) {
						parentNode.push(localName);
						
					}
				}
				else
					if (localName.equals("ERRORCODE")) {
						if (parentNode.peek().equals("ERROR")) {
							m_errorCode = new StringBuffer();
						}
					}
					else
					if (localName.equals("ERRORMESSAGE")) {
						if (parentNode.peek().equals("ERROR")) {
							m_errorMessage = new StringBuffer();
						}
					}
					else
					if (localName.equals("ERRORCLASS")) {
						if (parentNode.peek().equals("ERROR")) {
							m_errorClass = new StringBuffer();
						}
					}
					else
					if (localName.equals("ERRORSTACK")) {
						if (parentNode.peek().equals("ERROR")) {
							m_errorStack = new StringBuffer();				
						}
					}
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement (String namespaceURI, String localName,
		String rawName)
		throws SAXException {
			
			if (localName==null || localName.length()==0)
				if (rawName != null)
					localName = rawName;
		String parent = "";
		String grandParent = "";

		// Popping, peeking and pushing back leaves the stack unchanged but reveals the element
		// under the top; when ERROR closes, that element is SAFE.
		parent = (String)parentNode.pop();
		
		if (!parentNode.empty())
			grandParent = (String)parentNode.peek();
			
		parentNode.push(parent);
		try
		{
			if (localName.equals("SAFE")) {
				parentNode.pop();
			}
			else
				if (localName.equals("ERROR")) {
					if (grandParent.equals("SAFE")) {
						// Each buffer is trimmed because m_currentNode changes only in
						// startElement, so whitespace after a closing child tag is still appended
						// to that child's buffer. For example, an ERRORCODE of " 42 " gives 42;
						// non-numeric text makes Long.parseLong throw NumberFormatException.
						m_exception =
						  new SafeAPIProxyException(
								Long.parseLong(m_errorCode.toString().trim()), 
								m_errorMessage.toString().trim(),
								m_errorClass.toString().trim(),
								m_errorStack.toString().trim());
					  // Pops ERROR so SAFE is on top again.
					  parentNode.pop();
					}
				}
				else
					if (localName.equals("ERRORCODE")) {
						// Closing a child needs no work because its text is already in its buffer.
						if (parentNode.peek().equals("ERROR")) {

						}
					}
					else
					if (localName.equals("ERRORCLASS")) {
						if (parentNode.peek().equals("ERROR")) {

						}
					}
					else
					if (localName.equals("ERRORMESSAGE")) {
						if (parentNode.peek().equals("ERROR")) {

						}
					}
					else
					if (localName.equals("ERRORSTACK")) {
						if (parentNode.peek().equals("ERROR")) {
														
						}
					}
		}
		catch (RuntimeException ex)
		{
			// Runtime failures, such as a bad error code, are printed and passed on to the caller
			// of the parse.
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters (char ch[], int start, int len) throws SAXException {
		// The ERROR check keeps the text of same-named elements outside ERROR out of the buffers.
		if (m_currentNode.equals("ERRORCODE")) {
			if (parentNode.peek().equals("ERROR")) {
				m_errorCode.append(ch,start,len);			
			}
		}
		else
		if (m_currentNode.equals("ERRORCLASS")) {
			if (parentNode.peek().equals("ERROR")) {
				m_errorClass.append(ch,start,len);			
			}
		}
		else
		if (m_currentNode.equals("ERRORMESSAGE")) {
			if (parentNode.peek().equals("ERROR")) {
				m_errorMessage.append(ch,start,len);			
			}
		}
		else
		if (m_currentNode.equals("ERRORSTACK")) {
			if (parentNode.peek().equals("ERROR")) {
				m_errorStack.append(ch,start,len);			
			}
		}
	}

	public Object getDataObject() {
		return m_exception;
	}

	/* (non-Javadoc)
	 * @see com.lanlaria.safe.utils.xml.XMLHelpers#getException()
	 */
	public Exception getException() {
		return m_exception;
	}

}
