/*
 * Converts Base64-wrapped decimal text to a Short and back, ignoring the encoding argument in both
 * directions.
 */
package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.text.ParseException;

public final class ConvShort implements Converter {
    private ConvShort() {}

    public final static ConvShort INSTANCE = new ConvShort();

    public Object convert(String value, String encoding) throws ParseException {
        String val = new String(Base64Coder.decode(value));
        try {
            return new Short(val);
        }
        catch (NumberFormatException nfe) {
            // Parse failures surface as a ParseException at offset 0 that quotes the decoded text.
            throw new ParseException("\"" + val + "\" not convertable to Short!", 0);
        }
    }

    public String convert(Object obj, String encoding) {
        // A String is returned unchanged; anything else must be a Short, or the cast throws
        // ClassCastException.
        if (obj instanceof String) {
            return (String)obj;
        }
        else {
            return ((Short)obj).toString();
        }
    }
}
