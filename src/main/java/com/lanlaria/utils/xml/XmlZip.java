/*
 * Holds an XML string and returns it either as text or as bytes.
 */
package com.lanlaria.utils.xml;

public class XmlZip
{
    private String xml;

    public XmlZip(String xml)
    {
        this.xml = xml;
    }

    public String getXml()
    {
        return xml;
    }

    public byte[] getBytes()
    {
        // Uses the platform default charset, so the bytes can differ between machines.
        return xml.getBytes();
    }

}
