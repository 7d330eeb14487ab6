/*
 * Turns Base64 text holding a run of <ITEM>…</ITEM> blocks into a String array, and a String array
 * back into such blocks. Each block body is Base64 of one string's bytes in the given encoding,
 * with the platform default charset used when that encoding fails.
 */
package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.text.ParseException;
import java.util.Vector;

public final class ConvStringArray implements Converter {
    private ConvStringArray() {}

    public final static ConvStringArray INSTANCE = new ConvStringArray();

    public Object convert(String value, String encoding) {

        value = new String(Base64Coder.decode(value));

        int start = 0;
        int end = 0;
        Vector v = new Vector();

        // Each pass looks for the next <ITEM> after the previous </ITEM>: for
        // "<ITEM>x</ITEM><ITEM>y</ITEM>", start is 6 and end is 7, then start is 20 and end is 21,
        // and the third search returns -1 so the loop ends. Text with no tags gives an empty
        // array.
        while (start > -1) {
            start = value.indexOf("<ITEM>", end);
            if (start > -1) {
                start = start + "<ITEM>".length();
            }
            end = value.indexOf("</ITEM>", start);
            if (start > -1) {
                try {
                    v.add(new String(Base64Coder.decode(value.substring(start, end)), encoding));
                }
                catch (Exception ex) {
                    v.add(new String(Base64Coder.decode(value.substring(start, end))));
                }
            }
        }

        return (String[])v.toArray(new String[] {});
    }

    public String convert(Object obj, String encoding) throws ParseException {
        // Any other object type is rejected with a ParseException, and each block is followed by a
        // newline.
        if (obj instanceof String[]) {
            StringBuffer buffer = new StringBuffer();
            String[] strings = (String[])obj;
            for (int i = 0; i < strings.length; i++) {
                buffer.append("<ITEM>");
                try {
                    buffer.append(Base64Coder.encode(strings[i].getBytes(encoding)));
                }
                catch (Exception ex) {
                    buffer.append(Base64Coder.encode(strings[i].getBytes()));
                }
                buffer.append("</ITEM>\n");
            }
            return buffer.toString();
        }

        throw new ParseException("String array not found. Can't convert", 0);
    }
}
