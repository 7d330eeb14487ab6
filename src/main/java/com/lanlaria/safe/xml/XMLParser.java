/*
 * Wraps one SAX XMLReader, set up not to load external entities or DTDs, and feeds it strings
 * through whichever XMLHelperInterface is current. determinAndParse makes two passes over the same
 * text: XMLDeterminTagHelper picks a handler and aborts, and then the picked handler parses the
 * whole document. getData and getException delegate to whichever handler was set last.
 */
package com.lanlaria.safe.xml;

import com.lanlaria.safe.exceptions.SafeAbortSAXException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeXMLException;
import com.lanlaria.utils.conv.StringConverter;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLParser
{
  private XMLReader                       m_xReader;
  private StringConverter                 m_conv;
  private XMLHelperInterface              m_contentHandler;
  private XMLDeterminTagHelper            m_determinHelper;
  
  public XMLParser(StringConverter conv) 
      throws SafeException
  {
    try
    {
      m_conv = conv;
      
      SAXParserFactory saxPF;;
  
      saxPF = SAXParserFactory.newInstance();
      // A feature the parser doesn't support is ignored, and parsing then proceeds with that
      // parser's default for it.
      try
      {
        // external entities and DTDs are not loaded
        saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxPF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (Exception ex)
      {
        // the parser doesn't support these features
      }
      SAXParser sParser = saxPF.newSAXParser();
      m_xReader = sParser.getXMLReader();
      // This handler turns parser errors and fatal errors into SAXExceptions, which ends the
      // parse.
      m_xReader.setErrorHandler(new XMLErrorHandler(System.out));
      m_determinHelper = new XMLDeterminTagHelper(m_conv);
    } catch (SAXException ex)
    {
      // Construction failures are reported as code 2 for SAX errors and as code 1 for anything
      // else.
      throw new SafeXMLException(2,ex.getMessage(),ex.getException());
    } catch (Exception ex)
    {
      throw new SafeXMLException(1,"Error Parsing XML",ex);
    }
  }
  
  public void setContentHandler(XMLHelperInterface contentHandler)
  {
    // Kept beside the reader so that getData and getException read from the handler the reader is
    // actually using.
    m_contentHandler = contentHandler;
    m_xReader.setContentHandler(contentHandler);
  }
  
  public XMLHelperInterface getContentHander()
  {
    return m_contentHandler;
  }
  
  public void determinAndParse(String xml)
      throws SafeException
  {
    try
    {
      setContentHandler(m_determinHelper);
      try
      {
        parse(xml);
      } catch (SafeAbortSAXException sase){
        // just catching the exception.
      }
      // A null result here means the probe found no COMMAND or SAFESYSTEMPROPERTIESOBJECTS under
      // SAFE.
      if (m_contentHandler.getDataObject() != null)
      {
        if (m_contentHandler.getDataObject() instanceof XMLHelperInterface)
        {
          // From this point on, getData and getException answer for the selected helper.
          setContentHandler((XMLHelperInterface)m_contentHandler.getDataObject());
          parse(xml);
        } else {
          throw new SafeXMLException(1,"Error Parsing XML",null);          
        } 
      } else {
        throw new SafeXMLException(1,"Error Parsing XML",null);
      }
    } catch (SafeException sex)
    {
      // Rethrown unchanged so that the SafeXMLException raised above is not wrapped a second time
      // by the generic catch.
      throw sex;
    } catch (Exception ex)
    {
      throw new SafeXMLException(1,"Error Parsing XML",ex);
    }
  }
  
  public void parse(String xml)
      throws SAXException, IOException
  {
    m_xReader.parse(new InputSource(new StringReader(xml)));    
  }
  
  public Object getData()
  {
    return m_contentHandler.getDataObject();    
  }
  
  public Exception getException()
  {
    return m_contentHandler.getException();    
  }
}
