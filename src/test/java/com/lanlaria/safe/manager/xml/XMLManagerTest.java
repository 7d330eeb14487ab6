package com.lanlaria.safe.manager.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * An exception reply whose message holds "<" or "&" is well-formed XML and gives the message back.
 */
public class XMLManagerTest
{
	@Test
	public void exceptionReplyEscapesTheMessage() throws Exception
	{
		String reply = XMLManager.getExceptionResponse(new Exception("no <resource> & no retry"), null);
		assertEquals("no <resource> & no retry", DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(reply.getBytes("UTF-8"))).getElementsByTagName("ERRORMESSAGE").item(0).getTextContent());
	}
}
