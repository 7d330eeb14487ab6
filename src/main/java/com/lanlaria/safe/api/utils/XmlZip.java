package com.lanlaria.safe.api.utils;

/**
 * Xml data stored in a basic string.
 * <p>
 * If an array of bytes is needed for this xml data then a simple command can
 * retrieve the data.
 *  <pre>
 *      xml.getBytes();
 *  </pre>
 */

public class XmlZip
{   
    /**
     * Used to store the xml data.
     */
    private String xml;
    
    /**
     * Create a new instance of XmlZip by saving a string containing the xml.
     * @param xml String representing the xml data.
     */
    public XmlZip(String xml)
    {
        this.xml = xml;
    }
    
    /**
     * Return the stored xml string.
     * @return XML representing the xml data.
     */
    public String getXml()
    {
        return this.xml;
    }
    
    /**
     * Creates a new array of bytes from the xml data, using the platform's
     * default charset.
     * @return a new array of bytes representing the xml data.
     */
    public byte[] getBytes()
    {
        // Each call returns a new array encoded with the platform default charset, so bytes for
        // non-ASCII xml can differ between hosts. A null xml makes this throw
        // NullPointerException.
        return xml.getBytes();
    }
}
