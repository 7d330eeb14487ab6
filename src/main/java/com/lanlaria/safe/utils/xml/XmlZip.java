/*
 * Wraps an XML string; getBytes encodes it in the platform default charset.
 */
package com.lanlaria.safe.utils.xml;

public class XmlZip {

	private String xml;
	
	public XmlZip(String xml){
		this.xml = xml;
	}
	
	public String getXml() {
		return xml;
	}
	
	public byte[] getBytes(){
		return this.xml.getBytes();
	}
}
