/*
 * Unpacks Base64 text holding a zip archive into the text of its first entry, and packs an
 * XmlZip's bytes into a one-entry zip returned as Base64. Failures show up in the result rather
 * than as exceptions, and the encoding argument is ignored.
 */
package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.conv.Converter;
import com.lanlaria.utils.xml.XmlZip;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ConvXmlZip implements Converter {
    private ConvXmlZip() {}

    public final static ConvXmlZip INSTANCE = new ConvXmlZip();

    public Object convert(String value, String encoding) {
        String xml = "";
        try {
            ZipInputStream is = new ZipInputStream(new ByteArrayInputStream(Base64Coder.decode(value)));
            is.getNextEntry();
            // getNextEntry positions the stream at the first entry, whose bytes are read as
            // default-charset characters 4096 at a time.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            char[] chars = new char[4096];

            int len = 0;
            while ((len = reader.read(chars)) != -1) {
                xml = xml + new String(chars, 0, len);
            }

            reader.close();
        }
        catch (Exception ex) {
        }

        // Any failure is swallowed, so the result is whatever was read before it, or "" if nothing
        // was read.
        return xml;
    }

    public String convert(Object obj, String encoding) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream os = new ZipOutputStream(bos);
            ZipEntry entry = new ZipEntry("XML");
            os.putNextEntry(entry);
            os.write(((XmlZip)obj).getBytes());
            // Closing finishes the archive by writing its trailing directory into bos, so it must
            // happen before toByteArray.
            os.close();
            return Base64Coder.encode(bos.toByteArray());
        }
        catch (Exception ex) {
            return null;
        }
    }
}
