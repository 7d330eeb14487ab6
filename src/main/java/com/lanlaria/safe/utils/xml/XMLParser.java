package com.lanlaria.safe.utils.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import com.lanlaria.safe.xml.XMLErrorHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Implementation of a tag level filter and tag builder parser.
 * The XMLParser will parse the XML document and pass the events
 * to the supplied <code>XMLHelpers</code> handler.
 * This class does not provide any return information, so
 * the handler does any construction of objects.
 * 
 */
public class XMLParser {
    private XMLReader xReader;

	/**
	 * This must get a handler that can process the xml to be parsed.
	 */
    public XMLParser(XMLHelpers xmlTagHelper) throws SAXException, ParserConfigurationException, FactoryConfigurationError {
		super();
          SAXParserFactory saxPF = SAXParserFactory.newInstance();    
          // do not resolve external entities
          saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
          saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          // setFeature throws a SAXException subclass if the factory does not support a feature,
          // before any parser is built.
          SAXParser sParser = saxPF.newSAXParser();
          xReader = sParser.getXMLReader();
          xReader.setContentHandler(xmlTagHelper);
          // Parse warnings and errors go to an XMLErrorHandler given System.out.
          xReader.setErrorHandler(new XMLErrorHandler(System.out));
    }

    /**
     * Every call reuses the same reader and handler, so any state the handler keeps from an
     * earlier parse carries over. A null string throws NullPointerException.
     */
    public void parse (String xmlString)
    	throws SAXException, IOException
    {
    		xReader.parse(new InputSource(new StringReader(xmlString)));
    }
    
}
