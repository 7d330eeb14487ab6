/*
 * Turns any object into text and back through Java serialisation and Base64, for types that have
 * no converter of their own. INSTANCE is the only instance, since the constructor is private. Both
 * directions report any failure as a ParseException at offset 0, and neither uses its encoding
 * argument.
 */
package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;

/**
 * The converter for any type without one of its own: the value travels as Base64 of its
 * Java serialisation.
 */
public final class ConvObject implements Converter {
    private ConvObject() {}

    public final static ConvObject INSTANCE = new ConvObject();

    public String convert(Object obj, String encoding) throws ParseException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            // Closing the object stream before toByteArray flushes its buffered data, so the
            // Base64 covers the whole serialised form.
            out.close();
            return Base64Coder.encode(bytes.toByteArray());
        }
        catch (Exception ex) {
            throw new ParseException("Cannot serialise " + obj.getClass().getName() + ": " + ex, 0);
        }
    }

    public Object convert(String value, String encoding) throws ParseException {
        try {
            byte[] data = Base64Coder.decode(new String(Base64Coder.decode(value)));
            return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        }
        catch (Exception ex) {
            throw new ParseException("Cannot read object: " + ex, 0);
        }
    }
}
