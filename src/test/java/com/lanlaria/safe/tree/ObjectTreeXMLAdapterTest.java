/*
 * Builds one sample tree with an escaped attribute value, metadata, a search attribute and nested
 * children. It writes the tree with toXML and writeXML, parses it back with fromXML and checks
 * every value set. The second test sets the static useDefaultFactory flag by reflection to take
 * the JAXP path, and resets it in finally so other tests keep the default parser.
 */
package com.lanlaria.safe.tree;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * An object tree written as XML and read back, with Xerces and with the JAXP parser the adapter
 * falls back to when Xerces is absent.
 */
public class ObjectTreeXMLAdapterTest
{
	private static ObjectTreeNode sampleTree()
	{
		ObjectTreeNode root = new ObjectTreeNode("QUEUE", "main", null);
		// The "<" must be escaped on writing or the text cannot be parsed back.
		root.setAttribute("size", "3 < 4");
		root.setAttributeMetadata("size", "unit", "calls");
		root.setSearchAttribute("owner", "ops");
		ObjectTreeNode call = root.addChild("CALL", "c1");
		call.setAttribute("id", "17");
		call.addChild("FUNCTION");
		return root;
	}

	private static void assertSameTree(ObjectTreeNode root)
	{
		assertEquals("QUEUE", root.getObjectClass());
		assertEquals("main", root.getObjectName());
		assertEquals("3 < 4", root.getAttribute("size"));
		assertEquals("calls", root.getAttributeMetadata("size", "unit"));
		assertEquals("ops", root.getSearchAttribute("owner"));
		assertEquals(1, root.getChildCount());
		// Finding the child by its id attribute checks that the attribute survived the round trip.
		ObjectTreeNode call = root.findChildrenByAttribute("id", "17", false)[0];
		assertEquals("c1", call.getObjectName());
		assertEquals("FUNCTION", call.getChildAt(0).getObjectClass());
	}

	@Test
	public void treeWrittenAsXmlReadsBack() throws Exception
	{
		ObjectTreeXMLAdapter adapter = new ObjectTreeXMLAdapter();
		String xml = adapter.toXML(sampleTree());
		StringWriter out = new StringWriter();
		// A fresh tree goes to each writer, and both must produce identical text.
		adapter.writeXML(sampleTree(), out);
		assertEquals(xml, out.toString());
		assertSameTree(adapter.fromXML(xml));
	}

	@Test
	public void jaxpFallbackReadsTheSameTree() throws Exception
	{
		Field flag = ObjectTreeXMLAdapter.class.getDeclaredField("useDefaultFactory");
		flag.setAccessible(true);
		// The field is static, so there is no target object; it is set before the adapter is
		// built.
		flag.setBoolean(null, true);
		try
		{
			ObjectTreeXMLAdapter adapter = new ObjectTreeXMLAdapter();
			assertSameTree(adapter.fromXML(adapter.toXML(sampleTree())));
		}
		finally
		{
			flag.setBoolean(null, false);
		}
	}
}
