package com.lanlaria.safe.utils.xml;

import com.lanlaria.safe.utils.conv.PrePopulatedStringConverter;
import com.lanlaria.safe.values.APIParameter;
import com.lanlaria.utils.conv.StringConverter;

import java.text.ParseException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of the <code>XMLSafeAPIReturnTagHelper</code> class.
 * This class does the parsing of the return XML data from the server
 * that is defined for the return of just parameter type response. It
 * parses and returns an APIParameter object.
 * 
 */
public class XMLSafeAPIReturnTagHelper extends DefaultHandler implements XMLHelpers {

	private Stack parentNode;
	private static StringConverter m_strConv = new PrePopulatedStringConverter();
	private APIParameter m_parameter;
	private Exception m_exception;
	
	private String m_currentNode;

	/**
	 * Default Constructor.
	 *
	 */
	public XMLSafeAPIReturnTagHelper() {
		super();
	}

	public void startDocument() throws SAXException {
	}

	public void startElement(
		String namespaceURI,
		String localName,
		String rawName,
		Attributes atts)
		throws SAXException {
			
			// The factory is not set namespace aware, so localName may be empty and the raw name
			// is used instead.
			if (localName==null || localName.length()==0)
				if (rawName != null)
					localName = rawName;
					
			m_currentNode = localName;
			
			// SAFE creates a new stack. RETURN and CALL are pushed only under their expected
			// parent. RETURN or CALL before SAFE throws NullPointerException on the null stack.
			if (localName.equals("SAFE")) {
				parentNode = new Stack();
				parentNode.push(localName);
			}
			else
			  if (localName.equals("RETURN") && parentNode.peek().equals("SAFE")) {
			  	parentNode.push(localName);
			  }
			else
			  if (localName.equals("CALL") && parentNode.peek().equals("RETURN")) {
			  	parentNode.push(localName);
			  }
			else
			  if (localName.equals("PARAM")) {
			  	// PARAM matches at any depth. Each PARAM replaces the previous one, so only the
			  	// last is returned.
			  	m_parameter = new APIParameter(atts.getValue("NAME"),atts.getValue("TYPE"),null);
			  }
	}

	public void endDocument() throws SAXException {
	}

	public void endElement(String namespaceURI, String localName, String rawName)
		throws SAXException {

			if (localName==null || localName.length()==0)
				if (rawName != null)
					localName = rawName;
			
			m_currentNode = "/"+localName;
		
			if (localName.equals("SAFE")) {
				parentNode.pop();
			}
			else
			  if (localName.equals("RETURN") && parentNode.peek().equals("SAFE")) {
			  	parentNode.pop();
			  }
			  else
			  	if (localName.equals("CALL") && parentNode.peek().equals("RETURN")) {
			  		parentNode.pop();
			  	}
			  	else
			  		if(localName.equals("PARAM")) {
						try {
							// The data is the raw accumulated text, or null if the PARAM had none.
							// A ParseException is printed and kept for getException(), and the
							// parameter keeps its raw text and full type.
							Object obj = m_strConv.parse(m_parameter.getParameterType(), (String)m_parameter.getParameterData(), "UTF-8");
							
							if(obj != null){
								m_parameter.setParameterData(obj);
							}
							
							// The converter sees the full type name. After that, a type ending in
							// N64 loses those three characters.
							if(m_parameter.getParameterType().endsWith("N64")){
								m_parameter.setParameterType(m_parameter.getParameterType().substring(0, m_parameter.getParameterType().length() - 3));
							}
						} catch(ParseException ex) {m_exception = ex; ex.printStackTrace();}
			  		}	  	
	}

	public void characters(char[] ch, int start, int len) throws SAXException {
		// Text can arrive in several chunks, so it is appended. End tags set m_currentNode to
		// "/name", so text after </PARAM> is ignored.
		if (m_currentNode.equals("PARAM")) {
			if(m_parameter.getParameterData() != null){
				m_parameter.setParameterData(m_parameter.getParameterData() + new String(ch).substring(start,start+len));
			}else{
				m_parameter.setParameterData(new String(ch).substring(start,start+len));
			}
		}
	}

	/**
	 * Returns the last PARAM parsed, or null if there was none.
	 */
	public Object getDataObject() {
		return m_parameter;
	}

	/* (non-Javadoc)
	 * @see com.lanlaria.safe.utils.xml.XMLHelpers#getException()
	 */
	public Exception getException() {
		// m_exception holds a ParseException from converting a PARAM, or null if none occurred.
		return m_exception;
	}

}
