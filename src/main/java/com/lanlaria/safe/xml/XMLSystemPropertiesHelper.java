/*
 * Turns a SAFESYSTEMPROPERTIESOBJECTS document into a Hashtable of SafeSystemPropertiesObject
 * keyed by property name. startElement creates a property for each SAFESYSTEMPROPERTIES and opens
 * a text buffer for DEFAULT and ITEM, characters fills that buffer, and endElement decodes it into
 * a default value or a selectable item and stores the finished property. A stack of every open
 * element name checks that each tag sits under its expected parent. Exceptions inside the
 * callbacks are printed and swallowed, so a bad element is skipped and parsing continues.
 */
package com.lanlaria.safe.xml;

import com.lanlaria.safe.objects.SafeSystemPropertiesObject;
import com.lanlaria.utils.Base64Coder;

import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLSystemPropertiesHelper extends DefaultHandler implements XMLHelperInterface
{
  /**
   * Updated only on start tags, so text after a closing ITEM or DEFAULT still goes into the old
   * buffer, which the next ITEM or DEFAULT start replaces.
   */
  private String				                  m_currentNode;
  private SafeSystemPropertiesObject          m_safesystemproperties;
  private Hashtable                           m_properties;
  private Stack 					                    parentNode;
  private StringBuffer                        m_textarea;

  public XMLSystemPropertiesHelper()
  {
    super();
  }
    
  public void startDocument()
      throws SAXException
  {
    // A fresh map and stack are made for each document, so a map returned for an earlier document
    // is not changed by a later parse.
    m_properties = new Hashtable();
    parentNode = new Stack();
  }

  public void startElement(String namespaceURI, String localName, String rawName, Attributes atts)
      throws SAXException
  {
    try
    {
      //if localName doesn't contain the information, try the rawName
      if (localName==null || localName.length()==0)
      {
        if (rawName!=null) localName = rawName;
      }

      m_currentNode = localName;
      // The short-circuit means the root SAFE never peeks at the still-empty stack.
      if (localName.equals("SAFE") || (localName.equals( "SAFESYSTEMPROPERTIESOBJECTS" ) && parentNode.peek().equals("SAFE")))
      {
        // nothing to do...
      } else if (localName.equals( "SAFESYSTEMPROPERTIES" ) && parentNode.peek().equals("SAFESYSTEMPROPERTIESOBJECTS")) {
        // Each flag is true only when its attribute reads "true" in any letter case; a missing
        // attribute gives false.
        m_safesystemproperties = new SafeSystemPropertiesObject(atts.getValue("NAME"),("true".equalsIgnoreCase(atts.getValue("RESTART"))),
                                                                ("true".equalsIgnoreCase(atts.getValue("READONLY"))),
                                                                ("true".equalsIgnoreCase(atts.getValue("EDITABLE"))),atts.getValue("TYPE"));
      } else if (localName.equals( "DEFAULT" ) && parentNode.peek().equals("SAFESYSTEMPROPERTIES")) {
        m_textarea = new StringBuffer();
      } else if (localName.equals( "SELECTION" ) && parentNode.peek().equals("SAFESYSTEMPROPERTIES")) {
        // Unlike the flags above, MULTIPLE is compared case-sensitively and left unchanged when it
        // is absent.
        if (atts.getValue("MULTIPLE")!=null) m_safesystemproperties.setMultiSelectable(atts.getValue("MULTIPLE").equals("true"));
      } else if (localName.equals( "ITEM" ) && parentNode.peek().equals("SELECTION")) {
        m_textarea = new StringBuffer();
      } 
      // Every element is pushed, unrecognised ones included, so peek always yields the real
      // parent.
      parentNode.push( localName );
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void endDocument()
      throws SAXException
  {
    parentNode.clear();
  }

  public void endElement(String namespaceURI, String localName, String rawName)
      throws SAXException
  {
    try
    {
    //if localName doesn't contain the information, try the rawName
      if (localName==null || localName.length()==0)
      {
        if (rawName!=null) localName = rawName;
      }

      String parent = "";
      String grandParent = "";
      parent = (String)parentNode.pop();
      // Acts only when the closing name matches the element just popped; after the pop, peek
      // yields that element's parent.
      if (parent.equals(localName))
      {
        if ( localName.equals( "SAFESYSTEMPROPERTIES" ) && parentNode.peek().equals("SAFESYSTEMPROPERTIESOBJECTS")) {
          // A later property with the same NAME replaces the earlier one; a missing NAME makes
          // Hashtable reject the null key, and that exception is printed and the property dropped.
          m_properties.put(m_safesystemproperties.getName(),m_safesystemproperties);
        } else if (localName.equals( "ITEM" ) && parentNode.peek().equals("SELECTION")) {
          // Types ending in "64" carry Base64 text that is decoded as UTF-8; this test comes
          // before the "system" test below.
          if (m_safesystemproperties.getType().endsWith("64"))
          {
            try
            {
              m_safesystemproperties.addSelectable((new String(Base64Coder.decode(m_textarea.toString()),"UTF-8")));
            } catch (Exception ex){
              // values that can't be decoded are skipped
            }        
          } else {
            m_safesystemproperties.addSelectable(m_textarea.toString());
          }
        } else if (localName.equals( "DEFAULT" ) && parentNode.peek().equals("SAFESYSTEMPROPERTIES")) {
          if (m_safesystemproperties.getType().endsWith("64"))
          {
            try
            {
              m_safesystemproperties.setDefault((new String(Base64Coder.decode(m_textarea.toString()),"UTF-8")));
            } catch (Exception ex){
              // values that can't be decoded are skipped
            }        
          } else if (m_safesystemproperties.getType().endsWith("system")) {
            // For a type ending in "system", the text names a JVM system property, e.g.
            // "user.home" sets the default to System.getProperty("user.home"), which is null if
            // that property is unset; empty text leaves the default unchanged.
            String str = m_textarea.toString();
            if (str.length()>0)
            {
              m_safesystemproperties.setDefault(System.getProperty(str));
            }
          } else {
            m_safesystemproperties.setDefault(m_textarea.toString());
          }
        }        
      }
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void characters(char[] ch, int start, int len)
      throws SAXException
  {
  try
    {
      if (m_currentNode.equals("ITEM"))
      {
        m_textarea.append( new String(ch).substring(start,start+len));
      } else if (m_currentNode.equals("DEFAULT"))
      {
        m_textarea.append( new String(ch).substring(start,start+len));
      } 
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public Object getDataObject()
  {
    // Maps each property name to its SafeSystemPropertiesObject for the last document parsed.
    return m_properties;
  }

  public Exception getException()
  {
    return null;
  }
}
