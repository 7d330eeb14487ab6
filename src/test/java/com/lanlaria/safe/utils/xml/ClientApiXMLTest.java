/*
 * Generated or serialized value XML is wrapped in a SAFE root before XMLtoObject reads it. The
 * result is an array of APIParameter or APIResource, depending on what the XML holds. The tests
 * check that typed data comes back as its own class and that markup characters survive escaping.
 * They also check that reply documents give a return parameter, or an exception object for an
 * error.
 */
package com.lanlaria.safe.utils.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanlaria.safe.exceptions.SafeAPIProxyException;
import com.lanlaria.safe.utils.conv.PrePopulatedStringConverter;
import com.lanlaria.safe.utils.conv.SafeSerialize;
import com.lanlaria.safe.values.APIParameter;
import com.lanlaria.safe.values.APIResource;
import com.lanlaria.utils.xml.XmlZip;

import java.util.Properties;

import org.junit.Test;

/**
 * The client-side API helpers: value XML written by ObjecttoXML or SafeSerialize and read back by
 * XMLtoObject, and the server's RETURN and ERROR documents.
 */
public class ClientApiXMLTest
{
	@Test
	public void parameterAndResourceXmlReadsBack() throws Exception
	{
		// The String value holds <, >, & and quotes, so the round trip exercises XML escaping and
		// unescaping.
		APIParameter[] params = {
			new APIParameter("count", "Integer", Integer.valueOf(42)),
			new APIParameter("name", "String", "a <b> & \"c\"") };
		// getValueObjects returns a plain object, so the caller casts it to the array type that
		// matches the XML content.
		APIParameter[] read = (APIParameter[]) XMLtoObject.getValueObjects(
			"<SAFE>" + ObjecttoXML.generateParameterXML(params) + "</SAFE>");
		// Both parameters come back in their original order, and the Integer keeps its type rather
		// than becoming text.
		assertEquals(2, read.length);
		assertEquals("count", read[0].getParameterName());
		assertEquals(Integer.valueOf(42), read[0].getParameterData());
		assertEquals("a <b> & \"c\"", read[1].getParameterData());

		APIResource[] res = (APIResource[]) XMLtoObject.getValueObjects("<SAFE>"
			+ ObjecttoXML.generateResourceXML(new APIResource[] { new APIResource("r1", params), new APIResource("r2", null) })
			+ "</SAFE>");
		assertEquals("r1", res[0].getResourceName());
		assertEquals(Integer.valueOf(42), res[0].getResourceParameters()[0].getParameterData());
		assertNull(res[1].getResourceParameters());

		// A document holding only OK yields an empty APIParameter array rather than null.
		assertEquals(0, ((APIParameter[]) XMLtoObject.getValueObjects("<SAFE><OK/></SAFE>")).length);
	}

	@Test
	public void serializedResourceReadsBackWithItsTypes() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("key", "value");
		// The three parameters cover a Properties object, an array type written as
		// "java.lang.Integer[]", and a String with a non-ASCII character.
		String xml = SafeSerialize.serializeObject(new APIResource("res", new APIParameter[] {
			new APIParameter("props", "Properties", props),
			new APIParameter("ids", "java.lang.Integer[]", new Integer[] { Integer.valueOf(1), Integer.valueOf(2) }),
			new APIParameter("text", "String", "caf\u00e9") }));

		// The serialized resource is wrapped like the generated XML. It comes back as a
		// one-element APIResource array whose parameters are read here.
		APIParameter[] read = ((APIResource[]) XMLtoObject.getValueObjects("<SAFE>" + xml + "</SAFE>"))[0].getResourceParameters();
		assertEquals(3, read.length);
		assertEquals("value", ((Properties) read[0].getParameterData()).getProperty("key"));
		assertArrayEquals(new Integer[] { Integer.valueOf(1), Integer.valueOf(2) }, (Integer[]) read[1].getParameterData());
		assertEquals("caf\u00e9", read[2].getParameterData());
	}

	@Test
	public void returnParameterIsReadFromServerReply() throws Exception
	{
		// The server writes its reply with the same converters in UTF-8.
		String param = new PrePopulatedStringConverter().parse((Object) "\u00e9t\u00e9", "UTF-8");
		// The converted parameter sits inside RETURN, with line breaks around it. Its type comes
		// back as the full name java.lang.String.
		APIParameter p = XMLtoObject.getParameterFromMessage("<?xml version=\"1.0\"?>\n<SAFE><RETURN>\n" + param + "</RETURN>\n</SAFE>");
		assertEquals("java.lang.String", p.getParameterType());
		assertEquals("\u00e9t\u00e9", p.getParameterData());

		// A zipped XML value is expected to come back as the plain document text.
		String zip = new PrePopulatedStringConverter().parse(new XmlZip("<DOC>zipped</DOC>"), "UTF-8");
		assertEquals("<DOC>zipped</DOC>", XMLtoObject.getParameterFromMessage("<SAFE><RETURN>" + zip + "</RETURN></SAFE>").getParameterData());
	}

	@Test
	public void errorReplyBecomesProxyException() throws Exception
	{
		// handleError returns the exception rather than throwing it, so the test casts the result
		// and reads its fields. The stack trace is passed in a CDATA section.
		SafeAPIProxyException ex = (SafeAPIProxyException) XMLtoObject.handleError("<?xml version=\"1.0\"?>\n<SAFE>\n<ERROR>\n"
			+ "<ERRORCODE>12</ERRORCODE>\n<ERRORMESSAGE>No such queue</ERRORMESSAGE>\n"
			+ "<ERRORCLASS>com.lanlaria.safe.exceptions.SafeException</ERRORCLASS>\n"
			+ "<ERRORSTACK><![CDATA[at x.y(Z.java:1)]]></ERRORSTACK>\n</ERROR>\n</SAFE>");
		// The error code is read from the text "12" as an int.
		assertEquals(12, ex.getSafeErrorCode());
		assertEquals("No such queue", ex.getMessage());
		assertEquals("com.lanlaria.safe.exceptions.SafeException", ex.getRaiseByClassName());
	}
}
