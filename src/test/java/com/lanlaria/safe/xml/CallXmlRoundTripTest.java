/*
 * Builds one Call holding one function with four typed parameters and one resource, then writes it
 * with Class2XmlParser. Xml2ClassParser reads the XML back, using the same StringConverterSafe
 * instance. The test then compares the result field by field, so each type must survive conversion
 * to text and back.
 */
package com.lanlaria.safe.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.objects.Parameter;
import com.lanlaria.safe.objects.Resource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

/**
 * The XML call format: a call written by Class2XmlParser is read back by Xml2ClassParser.
 */
public class CallXmlRoundTripTest
{
	@Test
	public void callKeepsFunctionsResourcesAndTypedParameters() throws Exception
	{
		// The date is parsed at local midnight. It is compared with equals, so its milliseconds
		// must survive the round trip exactly.
		Date when = new SimpleDateFormat("dd/MM/yyyy").parse("14/11/2023");
		Vector resParams = new Vector();
		resParams.add(new Parameter("user", "java.lang.String", "scott"));
		Function f = new Function();
		f.setFunctionName("Lookup");
		f.setFunctionType(Function.FUNCTION);
		// The String contains & and < to test escaping. "[Ljava.lang.String;" is the JVM name of
		// String[], and the element "b,c" checks that the array still has exactly two elements.
		f.setParameters(new Parameter[] {
			new Parameter("name", "java.lang.String", "caf\u00e9 & <co>"),
			new Parameter("count", "java.lang.Integer", new Integer(42)),
			new Parameter("when", "java.util.Date", when),
			new Parameter("list", "[Ljava.lang.String;", new String[] {"a", "b,c"})});
		f.setResources(new Resource[] {new Resource("db", "127.0.0.1", 1521, 0, Resource.TCP, resParams)});
		Call call = new Call();
		call.setName("LookupCall");
		call.setEncodingType("UTF-8");
		call.setLang("en");
		call.setCallType(1);
		call.setFunctions(new Function[] {f});
		// 1766000000000 is larger than the int range, so this checks that the full long value is
		// kept.
		call.setUpgradePriorityAt(1766000000000L);

		StringConverterSafe conv = new StringConverterSafe();
		String xml = new Class2XmlParser(conv).parse(call);
		Xml2ClassParser parser = new Xml2ClassParser(xml, conv);
		// parser() must run before getCall, which returns the calls it found.
		parser.parser();
		Call[] back = parser.getCall();

		assertEquals(1, back.length);
		assertEquals("LookupCall", back[0].getName());
		assertEquals(1, back[0].getCallType());
		assertEquals(1766000000000L, back[0].getUpgradePriorityAt());
		Function g = back[0].getFunctions()[0];
		assertEquals("Lookup", g.getFunctionName());
		Parameter[] p = g.getParameters();
		assertEquals("caf\u00e9 & <co>", p[0].getData());
		assertEquals(new Integer(42), p[1].getData());
		assertEquals(when, p[2].getData());
		assertArrayEquals(new String[] {"a", "b,c"}, (String[]) p[3].getData());
		Resource r = g.getResources()[0];
		assertEquals("db", r.getName());
		assertEquals("127.0.0.1", r.getResourceName());
		assertEquals(1521, r.getServerPort());
		// The resource's parameters come back as a list read with get, unlike the function's
		// array.
		assertEquals("scott", ((Parameter) r.getParameters().get(0)).getData());
	}
}
