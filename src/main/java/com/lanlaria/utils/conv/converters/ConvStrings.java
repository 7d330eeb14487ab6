/*
 * Decodes Base64 text into one String, and joins a String array into newline-separated text.
 */
package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

public final class ConvStrings implements Converter {
    private ConvStrings() {}

    public final static ConvStrings INSTANCE = new ConvStrings();

    public Object convert(String value, String encoding) {
        try {
            return new String(Base64Coder.decode(value), encoding);
        }
        catch (Exception ex) {
            // Falls back to the platform default charset when the named encoding fails.
            return new String(Base64Coder.decode(value));
        }
    }

    public String convert(Object obj, String encoding) {
        String[] data = (String[])obj;
        String rdata = "";

        // Newlines go only between elements, so {"a","b"} gives "a\nb" and an empty array gives
        // "".
        for (int i = 0; i < data.length; i++) {
            rdata = rdata + data[i];
            if (i < (data.length - 1)) {
                rdata = rdata + "\n";
            }
        }

        return rdata;
    }
}
