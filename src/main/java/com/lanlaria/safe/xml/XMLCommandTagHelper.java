/*
 * Builds one CommandObject from a SAFE document. startElement creates the command and each
 * Parameter from their NAME and TYPE attributes, characters collects a parameter's text, and
 * endElement converts that text with the StringConverter and attaches the parameter. A stack of
 * open SAFE and COMMAND tags gates each step, so COMMAND counts only directly under SAFE and PARAM
 * only directly under COMMAND. Conversion failures are stored rather than thrown, and are read
 * through getException after the parse.
 */
package com.lanlaria.safe.xml;

import com.lanlaria.safe.objects.CommandObject;
import com.lanlaria.safe.objects.Parameter;
import com.lanlaria.utils.conv.StringConverter;

import java.text.ParseException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLCommandTagHelper extends DefaultHandler implements XMLHelperInterface
{
  /**
   * Holds the name of the last start tag, or "/" plus the name of the last end tag; characters
   * collects text only while this is exactly "PARAM".
   */
  private String				            m_currentNode;
  private CommandObject                   m_commandObject;
  private Parameter				            m_parameter;
  private Stack 					        parentNode;
  private StringConverter                 m_strConv;
  private Exception                       m_exception;

  public XMLCommandTagHelper(StringConverter converter)
  {
    super();
    m_strConv = converter;
  }
    
  public void startDocument()
      throws SAXException
  {
    m_exception = null;
  }

  public void startElement(String namespaceURI, String localName, String rawName, Attributes atts)
      throws SAXException
  {
    //if localName doesn't contain the information, try the rawName
    if (localName==null || localName.length()==0)
    {
      if (rawName!=null) localName = rawName;
    }

    m_currentNode = localName;
    if (localName.equals("SAFE"))
    {
      // A new stack is made for each SAFE element; PARAM is never pushed, so inside a parameter
      // the top of the stack stays "COMMAND".
      parentNode = new Stack();
      parentNode.push(localName);
    } else if (localName.equals( "COMMAND" ) && parentNode.peek().equals("SAFE")) {
      // Each COMMAND replaces the previous one, so after a document with several commands
      // getDataObject returns only the last.
      m_commandObject = new CommandObject();
      m_commandObject.setCommand(atts.getValue("NAME"));
      parentNode.push( localName );
    } else if (localName.equals( "PARAM" ) && parentNode.peek().equals("COMMAND")) {
      // Data starts as null, which tells characters that the first chunk of text starts the value
      // instead of being appended.
      m_parameter = new Parameter(atts.getValue("NAME"),atts.getValue("TYPE"),null);
    }
  }

  public void endDocument()
      throws SAXException
  {

  }

  public void endElement(String namespaceURI, String localName, String rawName)
      throws SAXException
  {
    //if localName doesn't contain the information, try the rawName
    if (localName==null || localName.length()==0)
    {
      if (rawName!=null) localName = rawName;
    }

    String thisTag = "";
    String parent = "";
    // Pops and then re-pushes to read the entry below the top without changing the stack; when
    // COMMAND closes inside SAFE the top is COMMAND and parent becomes "SAFE".
    thisTag = (String)parentNode.pop();
    if( !parentNode.empty()) {
      parent = (String)parentNode.peek();
    }
    parentNode.push( thisTag );

    m_currentNode = "/" + localName;

    if ( localName.equals( "SAFE" )){
      parentNode.pop();
    } else if ( localName.equals( "COMMAND" ) && parent.equals("SAFE")) {
      parentNode.pop();
    } else if (localName.equals( "PARAM" ) && parentNode.peek().equals("COMMAND")) {
      try {
        // The collected text is converted according to the parameter's TYPE; a null result keeps
        // the raw string as the data.
        Object obj = m_strConv.parse(m_parameter.getType(), (String)m_parameter.getData());
        if (obj!=null)
        {
          m_parameter.setData(obj);
        } 
        // Drops the three-character suffix after conversion, e.g. a type "textN64" is stored as
        // "text".
        if (m_parameter.getType().endsWith("N64")){
          m_parameter.setType(m_parameter.getType().substring(0,m_parameter.getType().length()-3));
        }
        // Reached only when conversion succeeded, so a parameter whose text failed to convert is
        // left off the command.
        m_commandObject.addParameter(m_parameter);
      } catch (ParseException ex)
      {
        // When an expection occurs here the character conversion failed.
        m_exception = ex;
      }
    }
  }

  public void characters(char[] ch, int start, int len)
      throws SAXException
  {
    // SAX may deliver one text node in several chunks, so each chunk is appended to the data
    // gathered so far.
    if (m_currentNode.equals("PARAM"))
    {
      if (m_parameter.getData() != null)
      {
        m_parameter.setData( m_parameter.getData() + ( new String(ch).substring(start,start+len)));
      } else {
        m_parameter.setData( new String(ch).substring(start,start+len));
      }
    }
  }

  public Object getDataObject()
  {
    return m_commandObject;
  }

  public Exception getException()
  {
    return m_exception;
  }
}
