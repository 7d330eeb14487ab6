/*
 * Writes a SafeException as an XML-like fragment: its class name, error code and call ID as
 * attributes, then its message and printed stack trace, each Base64-encoded. The reverse direction
 * does not rebuild the exception.
 */
package com.lanlaria.utils.conv.converters;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;

public class ConvSafeException  implements Converter {

  private ConvSafeException() {
  }

  public final static ConvSafeException INSTANCE = new ConvSafeException();

  public String convert(Object obj, String encoding) throws ParseException {
    // obj must be a SafeException, or the cast throws ClassCastException.
    SafeException sex = (SafeException)obj;
    StringBuffer strBuf = new StringBuffer();
    strBuf.append("<CLASS NAME=\"");
    strBuf.append(obj.getClass().getName());
    strBuf.append("\"/>\n");
    strBuf.append("<CODE VALUE=\"").append(sex.getErrorCode()).append("\"/>\n");
    strBuf.append("<CALLID VALUE=\"").append(sex.getCallID()).append("\"/>\n");
    strBuf.append("<MESSAGE>\n");
    // An unsupported encoding name makes getBytes throw, and the message is then encoded from
    // default-charset bytes.
    try {
      strBuf.append(Base64Coder.encode(sex.getMessage().getBytes(encoding)));
    }
    catch (Exception ex) {
      strBuf.append(Base64Coder.encode(sex.getMessage().getBytes()));
    }
    strBuf.append("\n</MESSAGE>\n");
    strBuf.append("<STACKTRACE>\n");
    StringWriter sw = new StringWriter();
    // The full stack trace is captured as text so that it can be Base64-encoded like the message.
    sex.printStackTrace(new PrintWriter(sw));
    try {
      strBuf.append(Base64Coder.encode(sw.toString().getBytes(encoding)));
    }
    catch (Exception ex) {
      strBuf.append(Base64Coder.encode(sw.toString().getBytes()));
    }
    strBuf.append("\n</STACKTRACE>\n");

    return strBuf.toString();
  }

  public Object convert(String str, String encoding) throws ParseException {
    // The string is not interpreted; a plain Exception is returned.
    return new Exception();
  }
}
