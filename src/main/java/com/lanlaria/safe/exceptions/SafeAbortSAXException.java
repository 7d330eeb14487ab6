/*
 * SAXException subtype whose three constructors pass a message, a wrapped exception, or both
 * straight to SAXException.
 */
package com.lanlaria.safe.exceptions;

import org.xml.sax.SAXException;

public class SafeAbortSAXException extends SAXException
{
  public SafeAbortSAXException(Exception ex)
  {
    super(ex);
  }

  public SafeAbortSAXException(String msg)
  {
    super(msg);
  }

  public SafeAbortSAXException(String msg, Exception ex)
  {
    super(msg, ex);
  }
}
