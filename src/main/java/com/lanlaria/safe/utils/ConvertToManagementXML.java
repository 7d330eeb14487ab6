/*
 * Renders Properties, String arrays, Strings and other objects as management XML made of ITEM
 * elements that hold PROPERTY elements, with names and values escaped by escape. Properties
 * produce a single ITEM of editable entries (RO FALSE). A String array produces read-only entries
 * split on "=", where an entry counted as multi-line gets its own ITEM and the rest share one ITEM
 * at the end. A String only has its newlines turned into <BR>, other objects use toString, and any
 * failure is wrapped in SafeManagementException.
 */
package com.lanlaria.safe.utils;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeManagementException;
import com.lanlaria.utils.XString;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConvertToManagementXML {
    /**
     * Maps the char codes of '"', '&', ''', '<' and '>' to their predefined XML entity names.
     */
    private static final Map<Integer, String> XML = new HashMap<>();
    static {
        XML.put(34, "quot");
        XML.put(38, "amp");
        XML.put(39, "apos");
        XML.put(60, "lt");
        XML.put(62, "gt");
    }

    /**
     * Characters above 0x7F become decimal references, e.g. 'é' (233) becomes "&#233;". Each
     * UTF-16 unit is handled on its own, so a surrogate pair becomes two references. A null string
     * throws.
     */
    public static String escape(String string) {
        // For example, "a<b" becomes "a&lt;b"; control characters below 0x20 pass through
        // unchanged.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < string.length(); ++i) {
            final char c = string.charAt(i);
            final String entityName = XML.get((int) c);
            if (entityName == null) {
                if (c > 0x7F) {
                    sb.append("&#");
                    sb.append(Integer.toString(c,10));
                    sb.append(';');
                } else {
                    sb.append(c);
                }
            } else {
                sb.append('&');
                sb.append(entityName);
                sb.append(';');
            }
        }
        return sb.toString();
    }

    public static String convert(Object obj) throws SafeException
    {
        try
        {
            String rData = "";
            String classType = obj.getClass().getName();
            // The class name must match exactly, so a subclass of Properties falls through to the
            // toString branch.
            if (classType.equals("java.util.Properties"))
            {
                Properties prop = (Properties)obj;
                rData = rData + "<ITEM>\n";
                // Property order follows the table's enumeration, which has no defined order; a
                // non-String key or a non-String value (getProperty gives null, which escape
                // rejects) throws and is wrapped below.
                Enumeration e = prop.keys();
                while (e.hasMoreElements())
                {
                    String k = (String)e.nextElement();
                    rData = rData + "<PROPERTY NAME=\"" + escape(k) + "\" VALUE=\""+escape(prop.getProperty(k))+"\" RO=\"FALSE\"/>\n";
                }
                rData = rData + "</ITEM>\n";
            }
            else if (classType.equals("[Ljava.lang.String;"))
            {
                String [] s = (String [])obj;
                int cnt = 0;
                String single = "";
                for (int a=0;a<s.length;a++)
                {
                    cnt = XString.getSubstringCount(s[a],"\n");
                    // Only entries whose count exceeds 1 get a separate ITEM with one PROPERTY per
                    // piece.
                    if (cnt > 1)
                    {
                        rData = rData + "<ITEM>\n";
                        for (int b=0;b<cnt;b++)
                        {
                            String xt = XString.getSubstring(s[a],b,"\n");
                            rData = rData + "<PROPERTY NAME=\"" + escape(XString.getSubstring(xt,0,"=")) + "\" VALUE=\"" + escape(XString.getSubstring (xt,1,"="))+"\" RO=\"TRUE\"/>\n";
                        }
                        rData = rData + "</ITEM>\n";
                    }
                    else
                    {
                        // Single-line entries share one ITEM, written after all other entries.
                        single = single + "<PROPERTY NAME=\"" + escape(XString.getSubstring (s[a],0,"=")) + "\" VALUE=\"" + escape(XString.getSubstring (s[a],1,"=")) + "\" RO=\"TRUE\"/>\n";
                    }
                }
                // No empty ITEM is written when every entry was multi-line.
                if (single.length() > 0)
                    rData = rData + "<ITEM>" + single + "</ITEM>";
            }
            else if (classType.equals("java.lang.String"))
                rData = XString.replace((String)obj, "\n", "<BR>", true);
            else
                rData = rData + obj.toString();
            return rData;
        }
        catch (Exception ex)
        {
            // A null obj also lands here, because obj.getClass() throws.
            throw new SafeManagementException (1L, "Error converting to Management XML",ex);
        }
    }
}
