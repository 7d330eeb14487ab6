/*
 * Converts between ObjectTreeNode trees and XML: writing is delegated to the node itself, while
 * reading runs a SAX parse with this object as the content handler and builds the tree as elements
 * open and close. Elements are sorted by role: a NAME element sets the current object's name,
 * ATTRIBUTES and SEARCH_ATTRIBUTES are wrappers whose child elements become attributes or search
 * attributes, and every other element opens a new child object. startElement, characters and
 * endElement share the tag stack, the text buffer and the current node, which fromXML resets, so
 * one instance can parse only one document at a time. A Xerces reader is tried first, and once it
 * cannot be created the JAXP default factory is used for all later parses.
 */
package com.lanlaria.safe.tree;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class ObjectTreeXMLAdapter
    extends DefaultHandler
{
    /**
     * m_root is the first object element seen; m_node is the object being filled, moved down in
     * startElement and back up in endElement.
     */
    private ObjectTreeNode m_root = null;
    private ObjectTreeNode m_node = null;
    /**
     * Holds the local names of the open elements; its top tells whether the element being handled
     * sits directly inside ATTRIBUTES or SEARCH_ATTRIBUTES.
     */
    private Stack          m_stack = null;

    /**
     * Replaced at every start tag, so at an end tag it holds only the text that followed the most
     * recent start tag, which for a leaf element is its content.
     */
    private StringBuffer   m_sbValue = null;

    /**
     * Static, so after one failed Xerces load every instance uses the default factory for the rest
     * of the JVM's life.
     */
    private static boolean useDefaultFactory = false;

    /**
     * Creates an XML String based on the supplied ObjectTree
     * @param root Root of the ObjectTree that will be converted
     * @return String The XML representation of the tree
     */
    public String toXML(ObjectTreeNode root)
    {
        return root.toXML();
    }

    public void writeXML(ObjectTreeNode root, Writer out)
        throws IOException
    {
        root.write(out);
    }

    /**
     * Reads an XML String and creates an ObjectTree based on it.
     * @param xml The String containing valid XML to parse into an
     * ObjectTree.
     * @return ObjectTreeNode The root of the parsed tree.
     */
    public ObjectTreeNode fromXML(String  xml)
        throws ParserConfigurationException, IOException, SAXException
    {
        StringReader in = new StringReader(xml);
        return fromXML(in);
    }

    public ObjectTreeNode fromXML(Reader in)
        throws ParserConfigurationException, IOException, SAXException
    {
        // Clears the state left by any earlier parse so the new tree does not attach to an old
        // one.
        m_root     = null;
        m_node     = null;
        m_stack    = new Stack();
        m_sbValue  = null;

        if (! useDefaultFactory)
        {
            XMLReader p = null;
            try
            {
                // The reader is loaded by class name; if that class cannot be loaded, the
                // Throwable is swallowed and only the fallback flag is set.
                p = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            }
            catch (Throwable t)
            {
                useDefaultFactory = true;
            }

            if (! useDefaultFactory)
            {
                // external entities and DTDs are never resolved
                p.setFeature("http://xml.org/sax/features/external-general-entities", false);
                p.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                p.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                p.setContentHandler(this);
                // The parse runs the callbacks synchronously, so m_root is complete when it
                // returns.
                p.parse(new InputSource(in));
            }
        }

        if (useDefaultFactory)
        {
            InputSource is  = new InputSource(in);

            SAXParserFactory saxf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which every role decision in
            // the callbacks compares against.
            saxf.setNamespaceAware(true);
            // external entities and DTDs are never resolved
            saxf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser        saxp = saxf.newSAXParser();
            saxp.parse(is, this);
        }

        // This is the root built by the callbacks, or null when no object element was found.
        return m_root;
    }

    private Map attributesToMap(Attributes attributes)
    {
        int  i  = attributes.getLength();
        Map  m  = new Hashtable();

        for (int j=0;j<i;j++)
        {
            // Keys are local names, so two attributes with the same local name in different
            // namespaces collapse to one entry and the last one wins.
            m.put (attributes.getLocalName(j), attributes.getValue(j));
        }

        return m;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException
    {
        // Both flags look at the parent element on the stack, so they must be computed before
        // localName is pushed.
        boolean newSearchAttribute = m_stack.size() > 0 && "SEARCH_ATTRIBUTES".equals(m_stack.peek());
        boolean newAttribute       = m_stack.size() > 0 && "ATTRIBUTES".equals(m_stack.peek());
        // For example, in <USER><NAME>bob</NAME><ATTRIBUTES><AGE>3</AGE></ATTRIBUTES></USER>, USER
        // is a new object, NAME and ATTRIBUTES are not, and AGE is a new attribute because its
        // parent is ATTRIBUTES.
        boolean newObject          = !("NAME".equals(localName)) && !("ATTRIBUTES".equals(localName)) && !(newAttribute) &&
                                     !("SEARCH_ATTRIBUTES".equals(localName)) && !(newSearchAttribute);

        m_stack.push(localName);
        m_sbValue = new StringBuffer();

        if (newObject)
        {
            Map m = attributesToMap(attributes);

            if (m_root == null)
            {
                // The first object element becomes the root, with null passed in the parent
                // position.
                m_root = new ObjectTreeNode(localName, null, m);
                m_node = m_root;
            }
            else
            {
                // addChild's return value becomes the current node, so nested elements attach
                // beneath it.
                m_node = m_node.addChild(localName, m);
            }
        }
        else if (newSearchAttribute)
        {
            // An empty placeholder is stored now; endElement overwrites it with the collected
            // text.
            m_node.setSearchAttribute(localName, "");
            int i = attributes.getLength();
        }
        else if (newAttribute)
        {
            // Any XML attributes on an attribute element are stored as metadata of that attribute
            // rather than as object attributes.
            m_node.setAttribute(localName, "");
            int i = attributes.getLength();
            for (int j=0;j<i;j++)
            {
                m_node.setAttributeMetadata (localName, attributes.getLocalName(j), attributes.getValue(j));
            }
        }
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        // A parser may deliver one text node in several chunks, so they are appended rather than
        // assigned.
        m_sbValue.append(ch, start, length);
    }

    public void endElement (String uri, String localName, String qName)
        throws SAXException
    {
        // Popping first means the later peeks see the parent of the element being closed.
        String thisTag = (String) m_stack.pop();

        if (! thisTag.equals(localName))
        {
            throw new RuntimeException("Badly-formed XML? should never happen");
        }

        // An empty stack after the pop means the outermost element has closed, so no node is moved
        // and m_node stays at the root.
        if (m_stack.isEmpty())
        {
            // if stack is empty then this must be the closing root tag
            return;
        }

        if ("SEARCH_ATTRIBUTES".equals(m_stack.peek()))
        {
            // The text of a child of SEARCH_ATTRIBUTES replaces the empty placeholder set in
            // startElement.
            m_node.setSearchAttribute (localName, m_sbValue.toString());
        }
        else if ("ATTRIBUTES".equals(m_stack.peek()))
        {
            m_node.setAttribute (localName, m_sbValue.toString());
        }
        else if ("NAME".equals(localName))
        {
            // NAME is checked after the wrapper parents, so a NAME element inside ATTRIBUTES is
            // stored as an attribute rather than as the object name.
            m_node.setObjectName(m_sbValue.toString());
        }
        else if ("ATTRIBUTES".equals(localName) || "SEARCH_ATTRIBUTES".equals(localName))
        {
            // this is an absorbable extra tag
        }
        else
        {
            // This must be the end of an object
            m_node = m_node.getParent();
        }
    }
}
