package com.lanlaria.safe.xml;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeSAXException;
import com.lanlaria.safe.exceptions.SafeXMLException;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.conv.StringConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p>
 * Title: Xml2ClassParser
 * </p>
 * <p>
 * Description: This class is used to read an XML document and to give as
 * output array of calls and support classes as on the XML and keep the user
 * from having to manually parse the XML document, but uses Java classes
 * </p>
 * 
 * @version 2.0.2
 */
public class Xml2ClassParser {
  // debugger
  private Debug db;

  // this variable will keep each call as an array component(s)
  private Call[] call;

  // this variable will keep language specific Exceptions, message etc.
  private Hashtable langMsg;

  // the generated XML reader
  private XMLReader xReader;

  // the content handler
  private XMLTagHelper xmlTagHelper;

  private final static String INTERNALVERSION = "2.0.2";

  /**
   * Static, so once Xerces fails to load, every later instance goes straight to the default
   * factory.
   */
  private static boolean useDefaultFactory = false;

  /**
   * This is the default constructor of this Parsing class.
   * 
   * @throws SafeException
   *           if the SAX Parser was not built properly
   */
  public Xml2ClassParser(StringConverter conv) throws SafeException {
    // creating the debugger for these messages
    db = SafeInternalDebug.getDebug(this.getClass());
    db.out("Starting a new Parser", 5);

    try {
      SAXParserFactory saxPF = null;
      if (!useDefaultFactory) {
        // trying to load the Xerces' SAXParserFactory
        try {
          // Loaded by name so Xerces need not be present. Throwable also covers linkage errors.
          Class cls = Class
              .forName("org.apache.xerces.jaxp.SAXParserFactoryImpl");
          saxPF = (SAXParserFactory) cls.newInstance();
        } catch (Throwable t) {
          // Factory not found, using default Factory
          db.out("org.apache.xerces.jaxp.SAXParserFactoryImpl instanciation failed", 5);
          db.out(t.getMessage(), 5);
          useDefaultFactory = true;
        }
      }
      // Also runs in the same call that just set the flag after a failed Xerces load.
      if (useDefaultFactory) {
        db.out("Using the JAXP Default SAX Parser instead of the Xerces SAXParser", 5);
        saxPF = SAXParserFactory.newInstance();
      }
      db.out("Got a Factory", 5);
      try {
        // external entities and DTDs are not loaded
        saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxPF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (Exception ex) {
        // the parser doesn't support these features
      }
      SAXParser sParser = saxPF.newSAXParser();
      db.out("Got a Parser", 5);
      xReader = sParser.getXMLReader();
      db.out("Got a Reader", 5);
      // One helper per parser, reused by every parse() call on this instance.
      xmlTagHelper = new XMLTagHelper(conv);
      // setting the error handler
      xReader.setErrorHandler(new XMLErrorHandler(System.out));
      db.out("Got a new XMLErrorHelper", 5);
      // set up the content handler
      xReader.setContentHandler(xmlTagHelper);
      db.out("Got a new XMLTagHelper", 5);
    } catch (SAXException ex) {
      // if the XML is not well-formatted then this exception is thrown
      db.out("XML badly formed", 5);
      // SAXException maps to code 2 with its wrapped cause; anything else maps to code 1.
      throw new SafeXMLException(2, ex.getMessage(), ex.getException());
    } catch (Exception ex) {
      // if other exception happens it'll be thrown as a parsing issue
      db.out("Badly formed xml", 5);
      throw new SafeXMLException(1, "Error Parsing XML", ex);
    }
  }

  /**
   * This is the constructor of this Parsing class.
   * 
   * @param XML
   *          - the XML_Doc that needs to be parsed and converted to Objects
   * @throws SafeException
   *           if the XML_Doc is not well-formatted or if the SAX Parser was
   *           not built properly
   */
  public Xml2ClassParser(String XML, StringConverter conv)
      throws SafeException {
    // lang false means the result is read through getCall().
    this(XML, false, conv);
  }

  /**
   * This is the constructor of this Parsing class.
   * 
   * @param XML
   *          - the XML_Doc that needs to be parsed and converted to Objects
   * @param lang
   *          - boolean set to true if the XML_Doc is the lang.xml
   * @throws SafeException
   *           if the XML_Doc is not well-formatted or if the SAX Parser was
   *           not built properly
   */
  public Xml2ClassParser(String XML, boolean lang, StringConverter conv)
      throws SafeException {
    // calling default constructor
    this(conv);

    // Parsing happens inside the constructor; any failure is rethrown as SafeXMLException.
    try {
      // invoking parsing tools
      parse(XML, lang);
    } catch (SAXException ex) {
      db.out("XML badly formed", 5);
      throw new SafeXMLException(2, ex.getMessage(), ex.getException());
    } catch (Exception ex) {
      db.out("Badly formed xml", 5);
      throw new SafeXMLException(1, "Error Parsing XML", ex);
    }

    db.out("Parser Completed", 5);
  }

  /**
   * This is the constructor of this Parsing class.
   * 
   * @param is
   *          - the stream of the XML_Doc that needs to be parsed and converted to Objects
   * @param lang
   *          - boolean set to true if the XML_Doc is the lang.xml
   * @throws SafeException
   *           if the XML_Doc is not well-formatted or if the SAX Parser was
   *           not built properly
   */
  public Xml2ClassParser(InputStream is, boolean lang, StringConverter conv)
      throws SafeException {
    // calling default constructor
    this(conv);

    try {
      // invoking parsing tools
      parse(is, lang);
    } catch (SAXException ex) {
      db.out("XML badly formed", 5);
      throw new SafeXMLException(2, ex.getMessage(), ex.getException());
    } catch (Exception ex) {
      db.out("Badly formed xml", 5);
      throw new SafeXMLException(1, "Error Parsing XML", ex);
    }

    db.out("Parser Completed", 5);
  }

  /**
   * This Method does the Parsing of the xml document
   * 
   * @param XML_Doc
   *          the xml document received as a string
   * @param lang
   *          - boolean set to true if the XML_Doc is the lang.xml
   * @throws SAXException
   *           if the XML_Doc is not well-formatted
   * @throws IOException
   *           if any basic IO operation failed
   * @throws SafeException
   *           if anything else goes wrong
   */
  public void parse(String XML_Doc, boolean lang) throws SAXException,
      IOException, SafeException

  {
    db.out("Parsing XML Document", 5);
    try {
      // invoking parsing method
      xReader.parse(new InputSource(new StringReader(XML_Doc)));
    } catch (SAXException sex) {
      // The whole document is logged at level 2 before rethrowing.
      db.out(XML_Doc, 2);
      throw sex;
    }

    // checking if the parsing was for lang.xml or not
    if (lang)
      // taking out the Exception and Message information
      langMsg = xmlTagHelper.getMsg();
    else
      // taking out the Call and Command information
      call = xmlTagHelper.getCall();
    // Results are stored before this check, so getCall() or getMsg() still returns them after the
    // throw. Only the first collected error becomes the cause, e.g. "There where 3 parsing
    // errors".
    if (xmlTagHelper.getDocumentErrors().size() > 0) {
      // there was somre parsing errors that we need to raise
      ArrayList al = xmlTagHelper.getDocumentErrors();
      // Stack traces for every collected error are printed only above level 3.
      if (db.getDebugLevel() > 3) {
        Iterator i = al.iterator();
        while (i.hasNext()) {
          ((Exception) i.next()).printStackTrace();
        }
      }
      throw new SafeSAXException(1, "Error parsing XML. There where " + al.size() + " parsing errors. The first exception was raised. Error was :" + ((Exception) al.get(0)).getMessage(), (Exception) al.get(0));
    }
  }

  /**
   * This Method does the Parsing of the xml document
   * 
   * @param is
   *          the xml document received as a stream
   * @param lang
   *          - boolean set to true if the XML_Doc is the lang.xml
   * @throws SAXException
   *           if the XML_Doc is not well-formatted
   * @throws IOException
   *           if any basic IO operation failed
   * @throws SafeException
   *           if anything else goes wrong
   */
  public void parse(InputStream is, boolean lang) throws SAXException,
      IOException, SafeException

  {
    db.out("Parsing XML Document", 5);
    try {
      // invoking parsing method
      xReader.parse(new InputSource(is));
    } catch (SAXException sex) {
      // Unlike the string variant, the document is not logged, since the stream cannot be reread.
      throw sex;
    }
    // checking if the parsing was for lang.xml or not
    if (lang)
      // taking out the Exception and Message information
      langMsg = xmlTagHelper.getMsg();
    else
      // taking out the Call and Command information
      call = xmlTagHelper.getCall();
    if (xmlTagHelper.getDocumentErrors().size() > 0) {
      // there was somre parsing errors that we need to raise
      ArrayList al = xmlTagHelper.getDocumentErrors();
      if (db.getDebugLevel() > 3) {
        Iterator i = al.iterator();
        while (i.hasNext()) {
          ((Exception) i.next()).printStackTrace();
        }
      }
      throw new SafeSAXException(1, "Error parsing XML. There where " + al.size() + " parsing errors. The first exception was raised. Error was :" + ((Exception) al.get(0)).getMessage(), (Exception) al.get(0));
    }
  }


  /**
   * Does nothing.
   */
  public void parser()
  {
  }

  /**
   * Returns the language specific messages of the last lang.xml parsed
   * 
   * @return the Exception and Message information
   */
  public Hashtable getMsg() {
    return langMsg;
  }

  /**
   * This Method takes the content of the majority of the XMLTags that needed
   * parsing
   * 
   * @return an array of API calls to be executed
   */
  public Call[] getCall() {
    return call;
  }

  /**
   * Returns the current version of the module
   * @param p Properties Object that will get the version of the Object as an entry
   */
  public void getVersion(Properties p)
  {
      // Same key scheme as XMLErrorHandler: the package appears twice. The helper then adds its
      // own entry.
      p.setProperty(getClass().getPackage().getName()+ "." + this.getClass().getName(), Xml2ClassParser.INTERNALVERSION);
      if (xmlTagHelper != null)
      {
        this.xmlTagHelper.getVersion(p);
      }
  }

  /**
   * Debug settings are passed on to the helper so both log consistently.
   */
  public void changeDebugLevel(int dbLvl)
  {
      db.setDebugLevel(dbLvl);
      if (xmlTagHelper != null)
      xmlTagHelper.changeDebugLevel(dbLvl);
  }
  
  public void changeDebugFilter(String dbFlt)
  {
      db.setFilter(dbFlt);
      if (xmlTagHelper != null)
      xmlTagHelper.changeDebugFilter(dbFlt);
  }

  public void changeExcludeDebufFilter(String dbFlt)
  {
      db.setExFilter(dbFlt);
      if (xmlTagHelper != null)
      xmlTagHelper.changeExcludeDebufFilter(dbFlt);
  }

}
