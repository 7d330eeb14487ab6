/*
 * Builds APIParameter and APIResource arrays from SAX events. startElement opens a PARAM or
 * RESOURCE, characters gathers the PARAM text, and endElement converts that text by its TYPE and
 * adds the parameter to a list; closing a RESOURCE moves that list into the resource. endDocument
 * turns the lists into the array that getDataObject returns, so the result is only set once a
 * parse has reached the end of the document.
 */
package com.lanlaria.safe.utils.xml;

import com.lanlaria.safe.utils.conv.PrePopulatedStringConverter;
import com.lanlaria.safe.values.APIParameter;
import com.lanlaria.safe.values.APIResource;
import com.lanlaria.utils.conv.StringConverter;

import java.text.ParseException;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLSafeAPIValueTagHelper extends DefaultHandler implements XMLHelpers {

	private Stack parentNode;
	/**
	 * Static, so one converter is shared by every instance of this helper.
	 */
	private static StringConverter m_strConv = new PrePopulatedStringConverter();
	/**
	 * Parameters closed since the last RESOURCE ended; null until the first PARAM closes.
	 */
	private Vector m_parameter;
	private APIParameter m_param;
	private APIResource m_res;
	private Vector m_resources;
	
	private Object m_return_object;
	private Exception m_exception;
	private String m_currentNode;
	
	/**
	 * Default Constructor.
	 *
	 */
	public XMLSafeAPIValueTagHelper() {
		super();
	}

	public static void main(String[] args) {

		new XMLSafeAPIValueTagHelper();
	}
	
	public void startDocument() throws SAXException {
		// Clears an error left by an earlier parse when the helper is reused.
		m_exception = null;
	}

	public void startElement(
		String namespaceURI,
		String localName,
		String rawName,
		Attributes atts)
		throws SAXException {
			
			if (localName==null || localName.length()==0)
				if (rawName != null)
					localName = rawName;
					
			m_currentNode = localName;
			
			if (localName.equals("PARAM")) {
				m_param = new APIParameter(atts.getValue("NAME"),atts.getValue("TYPE"),null);
			}
			
			if (localName.equals("RESOURCE")) {
				m_res = new APIResource(atts.getValue("NAME"), null);
			}
			
	}

	public void endDocument() throws SAXException {
		// If any RESOURCE was closed, only resources are returned, and PARAMs after the last
		// RESOURCE are dropped. A document with neither gives an empty APIParameter[]. The lists
		// are cleared so a reused helper starts empty.
		if(m_resources != null){
			m_return_object = m_resources.toArray(new APIResource[0]);
		}else if(m_parameter == null){
			m_return_object = new APIParameter[0];
		}else{
			m_return_object = m_parameter.toArray(new APIParameter[0]);
		}
		m_resources = null;
		m_parameter = null;
	}

	public void endElement(String namespaceURI, String localName, String rawName)
		throws SAXException {

			if (localName==null || localName.length()==0)
				if (rawName != null)
					localName = rawName;
			
			// The leading slash stops characters from appending text that follows a closing PARAM
			// tag.
			m_currentNode = "/"+localName;
		
			if(localName.equals("PARAM")) {
				try {
					// The type and raw text go to the shared converter, and a null result leaves
					// the raw text as the data. When parse throws, the parameter is not added to
					// the list and the exception is kept for getException.
					Object obj = m_strConv.parse(m_param.getParameterType(), (String)m_param.getParameterData(), "UTF-8");
					
					if(obj != null){
						m_param.setParameterData(obj);
					}
					
					// For example, a TYPE of XN64 is stored as X once its data has been converted.
					if(m_param.getParameterType().endsWith("N64")){
						m_param.setParameterType(m_param.getParameterType().substring(0, m_param.getParameterType().length() - 3));
					}
					
					if(m_parameter == null){
						m_parameter = new Vector(1);
					}
					
					m_parameter.add(m_param);
					
					m_param = null;
					
				} catch(ParseException ex) {ex.printStackTrace(); m_exception = ex;}
			}
				
			if(localName.equals("RESOURCE")){
				// A RESOURCE with no PARAM closed before it gets no setResourceParameters call;
				// clearing the list keeps these parameters out of the next resource.
				if(m_parameter != null){
					m_res.setResourceParameters(
						(APIParameter[]) m_parameter.toArray(new APIParameter[0]));
					
					m_parameter = null;
				}
				
				if(m_resources == null){
					m_resources = new Vector(1);
				}
				
				m_resources.add(m_res);
				m_res = null;
			}
			
	}

	public void characters(char[] ch, int start, int len) throws SAXException {
		// SAX may split one text node over several calls, so the pieces are concatenated.
		if (m_currentNode.equals("PARAM")) {
			if(m_param.getParameterData() != null){
				m_param.setParameterData(m_param.getParameterData() + new String(ch).substring(start,start+len));
			}else{
				m_param.setParameterData(new String(ch).substring(start,start+len));
			}
		}
	}

	public Object getDataObject() {
		return m_return_object;
	}

	/* (non-Javadoc)
	 * @see com.lanlaria.safe.utils.xml.XMLHelpers#getException()
	 */
	public Exception getException() {
		return m_exception;
	}

}
