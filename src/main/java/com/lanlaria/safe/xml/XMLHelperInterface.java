/*
 * A SAX content handler that also reports its parse result and error.
 */
package com.lanlaria.safe.xml;

import org.xml.sax.ContentHandler;

public interface XMLHelperInterface extends ContentHandler
{
  public Object getDataObject();
  public Exception getException();
}
