/*
 * Decodes Base64 text into a String in the named charset, and returns Strings unchanged on the way
 * out.
 */
package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

public final class ConvString implements Converter {
    private ConvString() {}

    public final static ConvString INSTANCE = new ConvString();

    public Object convert(String value, String encoding) {
        try {
            return new String(Base64Coder.decode(value), encoding);
        }
        catch (Exception ex) {
            // If the charset name is unsupported or null, the bytes are decoded with the platform
            // default charset.
            return new String(Base64Coder.decode(value));
        }
    }

    public String convert(Object obj, String encoding) {
        return (String)obj;
    }
}
