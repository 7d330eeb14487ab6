/*
 * Turns API resources and parameters into XML-like text by recursing into this one method: a
 * resource becomes a RESOURCE element wrapping one PARAM element per parameter. Parameter data is
 * converted to a string by the shared converter, keyed by the parameter type, and its UTF-8 bytes
 * are Base64-encoded as the element body.
 */
package com.lanlaria.safe.utils.conv;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.safe.values.APIIsolatedProcess;
import com.lanlaria.safe.values.APIParameter;
import com.lanlaria.safe.values.APIResource;
import com.lanlaria.utils.conv.StringConverter;

public class SafeSerialize
{
  private static StringConverter m_strConv=new PrePopulatedStringConverter();
  private static String encoding = "UTF-8";

  public static String serializeObject(Object o)
  {
    StringBuffer sb=new StringBuffer();
    if(o instanceof APIResource)
    {
      APIResource rce=(APIResource)o;
      sb.append("<RESOURCE NAME=\""+rce.getResourceName()+"\">\n");
      // A null parameter array gives an empty RESOURCE element.
      if(rce.getResourceParameters()!=null)
        for(int i=0,l=rce.getResourceParameters().length;i<l;i++)
          sb.append(serializeObject(rce.getResourceParameters()[i]));
      sb.append("</RESOURCE>\n");
    }
    else if(o instanceof APIParameter)
    {
      APIParameter param=(APIParameter)o;
      sb.append("<PARAM NAME=\""+param.getParameterName()+"\" TYPE=\""+param.getParameterType()+"\">");

      if(param.getParameterData()!=null) try
      {
        // Any conversion or encoding failure is rethrown as IllegalArgumentException carrying the
        // parameter name.
        sb.append(Base64Coder.encode(m_strConv.nakedParse(param.getParameterData(),param.getParameterType(),encoding).getBytes(encoding)));
      }
      catch(Exception e) { throw new IllegalArgumentException("Unable to convert parameter "+param.getParameterName(), e); }

      sb.append("</PARAM>\n");
    }
    else if(!(o instanceof APIIsolatedProcess))
    {
      return null;
    }
    return sb.toString();
  }
}
