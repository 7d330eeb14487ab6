package com.lanlaria.safe.xml;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.utils.Debug;

import java.io.PrintStream;
import java.util.Properties;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <p>Title: XMLErrorHelper class used to take care of the XML issues</p>
 * <p>Description: This is an XMLErrorHelper for XML issues when parsing an
 * XML document
 * </p>
 * 
 * @see ErrorHandler
 */
public class XMLErrorHandler implements ErrorHandler
{
    /**
     * Value reported by getVersion().
     */
    private final static String INTERNALVERSION="1.0";
    // Error handler to report errors and warnings
    private PrintStream out;
    private Debug db;

    /**
     * Creates a new instance of the XMLErrorHandler class
     * 
     * @param out -
     *            the OutputStream where to print the errors and warning
     *            encountered while parsing the XML document
     */
    public XMLErrorHandler(PrintStream out)
    {
        //setting output Stream
        this.out = out;
        
        // A failure here is swallowed, so the constructor never throws.
        try {
            db = SafeInternalDebug.getDebug(this.getClass());
        }catch (SafeException sex){
            //couldn't access debugger to out messages
        }
    }

    /**
     * Utility method used to provide information about XML exception
     * 
     * @param spe SAXParseException that was raised while parsing the XML document.
     * @return String containing the URI, Line and error message.
     */
    private String getParseExceptionInfo(SAXParseException spe)
    {
        // url where the problem occurred
        String systemId = spe.getSystemId();
        
        //checking for null url
        if (systemId == null)
        {
            // Keeps the URI field present, e.g. "URI=null Line=3: message".
            systemId = "null";
        }

        //putting exception information into one string
        String info = "URI=" + systemId + " Line=" + spe.getLineNumber()
                + ": " + spe.getMessage();

        //returning filled in string
        return info;
    }

    /**
     * Warnings are logged at level 2 and parsing continues.
     */
    public void warning(SAXParseException exception) throws SAXException
    {
        //as this is not a critical thing just record a message into the log
        
        db.out("Warning - " + getParseExceptionInfo(exception),2);
    }

    public void error(SAXParseException exception) throws SAXException
    {
        //record the error and stop the parsing
        
        db.out("Error - " + getParseExceptionInfo(exception),1);
        // Throwing from error() turns a recoverable error into the end of the parse.
        throw new SAXException("Error - " + getParseExceptionInfo(exception));
    }

    public void fatalError(SAXParseException exception) throws SAXException
    {
        //this is critical we have to stop the parseing of the XML document
        db.out("Fatal Error - " + getParseExceptionInfo(exception),1);
        // Throwing here aborts the parse and passes the message to the caller.
        throw new SAXException("Fatal Error - "
                + getParseExceptionInfo(exception));
    }
    /**
     * Returns the current version of the module
     * @param p Properties Object that will get the version of the Object as an entry
     */
    public void getVersion(Properties p)
    {
        // Key is the package plus the fully qualified name, so the package appears twice, e.g.
        // "com.lanlaria.safe.xml.com.lanlaria.safe.xml.XMLErrorHandler".
        p.setProperty(getClass().getPackage().getName()+ "." + this.getClass().getName(), XMLErrorHandler.INTERNALVERSION);
    }

    public void changeDebugLevel(int dbLvl)
    {
        db.setDebugLevel(dbLvl);
    }
    
    public void changeDebugFilter(String dbFlt)
    {
        db.setFilter(dbFlt);
    }
    
}
