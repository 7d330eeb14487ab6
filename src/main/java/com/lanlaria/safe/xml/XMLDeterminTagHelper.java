/*
 * Probes a SAFE document to decide which handler should parse it, without building any data
 * itself. On the first COMMAND or SAFESYSTEMPROPERTIESOBJECTS directly under SAFE, it selects the
 * matching helper and stops the parse by throwing SafeAbortSAXException. XMLParser then parses the
 * same text again with the handler returned by getDataObject. Helpers are cached per kind in
 * m_TagHelpers, so each later document of that kind reuses the same handler instance and whatever
 * state it holds.
 */
package com.lanlaria.safe.xml;

import com.lanlaria.safe.exceptions.SafeAbortSAXException;
import com.lanlaria.safe.objects.CommandObject;
import com.lanlaria.safe.objects.Parameter;
import com.lanlaria.utils.conv.StringConverter;

import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLDeterminTagHelper extends DefaultHandler implements XMLHelperInterface
{
  private String				            m_currentNode;
  private CommandObject                   m_commandObject;
  private Parameter				            m_parameter;
  private Stack 					        parentNode;
  private StringConverter                 m_strConv;
  private Hashtable                       m_TagHelpers;
  /**
   * Set once a helper is chosen; later callbacks then do nothing until startDocument clears it.
   */
  private boolean                         found = false;
  private XMLHelperInterface              m_XmlTagHelper;

  public XMLDeterminTagHelper(StringConverter converter)
  {
    super();
    m_strConv = converter;
    m_TagHelpers = new Hashtable();
  }
    
  public void startDocument()
      throws SAXException
  {
    found = false;
    // Cleared so that a document with neither COMMAND nor SAFESYSTEMPROPERTIESOBJECTS leaves null,
    // which XMLParser treats as an error.
    m_XmlTagHelper = null;
  }

  public void startElement(String namespaceURI, String localName, String rawName, Attributes atts)
      throws SAXException
  {
    if (!found)
    {
      //if localName doesn't contain the information, try the rawName
      if (localName==null || localName.length()==0)
      {
        if (rawName!=null) localName = rawName;
      }

      if (localName.equals("SAFE"))
      {
        parentNode = new Stack();
        parentNode.push(localName);
      } else if (localName.equals( "COMMAND" ) && parentNode.peek().equals("SAFE")) {
        if (m_TagHelpers.containsKey("command"))
        {
          m_XmlTagHelper = (XMLHelperInterface)m_TagHelpers.get("command");
        } else {
          m_XmlTagHelper = new XMLCommandTagHelper(m_strConv);
          m_TagHelpers.put("command",m_XmlTagHelper);
        }
        found = true;
        // Ends the parse here so the rest of the document is not scanned; the caller swallows this
        // exception.
        throw new SafeAbortSAXException("Found a Command");
      } else if (localName.equals( "SAFESYSTEMPROPERTIESOBJECTS" ) && parentNode.peek().equals("SAFE")) {
        if (m_TagHelpers.containsKey("safesystempropertiesobject"))
        {
          m_XmlTagHelper = (XMLHelperInterface)m_TagHelpers.get("safesystempropertiesobject");
        } else {
          m_XmlTagHelper = new XMLSystemPropertiesHelper();
          m_TagHelpers.put("safesystempropertiesobject",m_XmlTagHelper);
        }
        found = true;
        throw new SafeAbortSAXException("Found a SafeSystemProperties");
      } else if (localName.equals( "CALL" ) && parentNode.peek().equals("SAFE")) {
      } else if (localName.equals( "ERROR" ) && parentNode.peek().equals("SAFE")) {
      } else if (localName.equals( "LANGUAGE" ) && parentNode.peek().equals("SAFE")) {
        // LANGUAGE is pushed so that EXCEPTION and SECTION can be matched against the stack top;
        // these, like CALL and ERROR, select no helper, so the parse runs on.
        parentNode.push(localName);
      } else if (localName.equals( "EXCEPTION" ) && parentNode.peek().equals("LANGUAGE")) {
      } else if (localName.equals( "SECTION" ) && parentNode.peek().equals("LANGUAGE")) {
      } 
    }
  }

  public void endDocument()
      throws SAXException
  {

  }

  public void endElement(String namespaceURI, String localName, String rawName)
      throws SAXException
  {

  }

  public void characters(char[] ch, int start, int len)
      throws SAXException
  {
  }
  
  public Object getDataObject()
  {
    // Returns the chosen helper, or null, rather than any parsed data.
    return m_XmlTagHelper;
  }

  public Exception getException()
  {
    return null;
  }
}
