package com.lanlaria.safe.manager.xml;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeXMLManagerException;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.xml.Xml2ClassParser;
import com.lanlaria.utils.XString;
import com.lanlaria.utils.conv.StringConverter;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Properties;

/**
* XMLManager contains routines to re-use for parsing and producing XML for AXiOSS SAFE
*/
public class XMLManager {
    private static final String INTERNALVERSION = "1.1";

    /**
     * Normal responses sit inside SAFE/RETURN. getExceptionResponse writes its own header with
     * ERROR directly under SAFE and no RETURN.
     */
    private static final String XML_START = "<?xml version=\"1.0\"?>\n<SAFE><RETURN>\n";
    private static final String XML_END = "</RETURN>\n</SAFE>";

    /** This is a static class; it should not be extended */
    XMLManager() {}

    /**
    * Produce a XML string with only the call id(s) output
    * @param callID the id of the call
    * @return String
    */
    public static String getCallIDResponse(int callID) {
        return getCallIDResponse(new int[] {callID});
    }
    
    /**
    * Produce a XML string with only the call id(s) output
    * @param callID the id's of the calls
    * @return String
    */
    public static String getCallIDResponse(int[] callID) {
        // An empty array gives an empty string. Each id gets its own CALL/OK block, with no XML
        // header or SAFE wrapper.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < callID.length; i++) {
        	sb.append(sucess(callID[i]));
        }
        return sb.toString();
    }

    private static String sucess(int callID) {
        String response = "";
        response += "<CALL ID=\"" + callID + "\">\n";
        response += "\t<OK/>\n";
        response += "</CALL>\n";
        return response;
    }

    /**
    * Produce an XML formatted response if the call was safetly requested
    */
    public static String successResponse(Object data, int callID, String encoding) throws SafeException {


        // A null encoding falls back to the DefaultCharSet system property, and then to UTF-8.
        if (encoding==null)
            encoding = SystemManager.INSTANCE.getSysProps().getProperty("DefaultCharSet", "UTF-8");
        StringBuffer response = new StringBuffer(XML_START);

        try {
            StringConverter conv = SystemManager.INSTANCE.getConverter();

            response.append("<CALL ID=\"" + callID + "\">\n");
            response.append(conv.parse(data, encoding) + "</CALL>\n");
        } catch(Exception ex) {
            // Any failure, including getting the converter, is rethrown as error code 2, and the
            // partly built response is dropped.
            throw new SafeXMLManagerException(2, "Error parsing data", ex);
        }

        response.append(XML_END);
        return response.toString();
    }

    /**
    * Produce an XML formatted response
    */
    public static String getReturnResponse(Object data) throws SafeException {
        StringBuffer response = new StringBuffer(XML_START);
        try {
            StringConverter conv = SystemManager.INSTANCE.getConverter();
            // Null data produces a bare OK element. Other data is always parsed as UTF-8, since
            // this method takes no encoding.
            if (data == null)
                response.append("<OK/>\n");
            else
                response.append(conv.parse(data, "UTF-8"));
        } catch(Exception ex) {
            throw new SafeXMLManagerException(2, "Error parsing data", ex);
        }

        response.append(XML_END);
        return response.toString();
    }

    /**
    * Produce an XML formatted response if the call threw an exception
    */
    public static String getExceptionResponse(Exception ex, String overrideLang) throws SafeException {
        String response = "";
        try {
            response = "<?xml version=\"1.0\"?>\n<SAFE>\n";
            if (ex instanceof SafeException) {
                SafeException sex = (SafeException)ex;
                // Translation may replace the error message before it is written, so the text
                // depends on overrideLang.
                sex = translateException(sex, overrideLang);
                response += "<ERROR>\n<ERRORCODE>" + sex.getErrorCode() + "</ERRORCODE>\n";
                // The translated or stored error message is used, falling back to the exception's
                // own message when none is set.
                response += "<ERRORMESSAGE>" + XString.replace(XString.replace(((sex.getErrorMessage()==null)?sex.getMessage():sex.getErrorMessage()), "&", "&amp;", true), "<", "&lt;", true) + "</ERRORMESSAGE>\n";
                response += "<ERRORCLASS>" + sex.getClass().getName() + "</ERRORCLASS>\n";
            } else {
                response += "<ERROR>\n<ERRORCODE>0</ERRORCODE>\n";

                if (ex.getMessage()!=null)
                    response += "<ERRORMESSAGE>" + XString.replace(XString.replace(ex.getMessage(), "&", "&amp;", true), "<", "&lt;", true) + "</ERRORMESSAGE>\n";
                else
                    response += "<ERRORMESSAGE>NULL</ERRORMESSAGE>\n";

                response += "<ERRORCLASS>" + ex.getClass().getName() + "</ERRORCLASS>\n";
            }

            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));

            // truncate the stack trace to at most 3900 characters
            String msg = sw.toString();
            // A 5000-character trace is cut to its first 3900 characters plus the event log note.
            // Shorter traces are kept whole.
            String resizedMsg = msg.substring(0, Math.min(msg.length(), 3900));
            if (msg.length() > 3900)
                resizedMsg = resizedMsg + "..... (See EventLog for full stack trace)";

            response += "<ERRORSTACK><![CDATA["+resizedMsg+"]]></ERRORSTACK>\n</ERROR>\n</SAFE>";
            return response;
        } catch (Exception e) {
            // Failures while building the error output, translation included, are rethrown as
            // error code 1.
            throw new SafeXMLManagerException(1, "Error producing error output", e);
        }
    }


    /**
     * This routine will translate any exception. If no string exists for the
     * given locale, then no translation will be done. If the translation is not
     * loaded yet, an attempt is made to read it from the exception class's xml file.
     */
    public static SafeException translateException(SafeException ex, String overrideLang) throws SafeException {
	return translateException(ex, overrideLang, SystemManager.INSTANCE);
    }

    public static SafeException translateException(SafeException ex, String overrideLang, SystemManager sysMgr) throws SafeException {

        // An exception marked translated is returned unchanged, so its message is never looked up
        // again.
        if (ex.isTranslated())
            return ex;

        //Use the internal locale unless overrideLang has the xx_XX length
        if(overrideLang==null||overrideLang.length()!=5)
            overrideLang = sysMgr.getInternalLocale().toString();

        try {
            // The cache key is the locale followed by the simple class name, e.g. "en_US" +
            // "SafeException" gives "en_USSafeException". The error code is the property key.
            String clazz = XString.getColsFromRight(ex.getClass().getName(), 1, ".");
	        String errorCode = String.valueOf(ex.getErrorCode());
            // If the key is missing, prop is null and getProperty throws, which sends control to
            // the class xml fallback. A hit here does not mark the exception translated.
            Properties prop = (Properties)sysMgr.getLangTrans().get(overrideLang + clazz);
            String msg = prop.getProperty(errorCode);
            if (msg != null)
                ex.setErrorMessage(msg);

            return ex;
        } catch (Exception lookupEx) {
            // A message that is already set is kept, and the class xml file is not read.
            if (ex.getErrorMessage() != null)
		  return ex;

            //Didn't find it, so go out to class.xml
            try {
                ClassLoader loader = sysMgr.getClassLoader();

                // The override class name, when set, picks both the xml file and the simple name
                // used in the lookup key.
                String exs = ex.getOverrideClassName();
                if (exs == null)
                    exs = ex.getClass().getName();

                // For example, com.lanlaria.safe.exceptions.SafeException becomes
                // com/lanlaria/safe/exceptions/SafeException.xml, found through the system
                // manager's class loader.
                String file = XString.replace(exs, ".", "/", true) + ".xml";

                InputStream is = loader.getResourceAsStream(file);

                if (is != null) {
                    // parse the class specific translations
                    Xml2ClassParser  faxp = new Xml2ClassParser(is, true, sysMgr.getConverter());
                    Hashtable m_languageTrans = faxp.getMsg();

                    String clazz = XString.getColsFromRight(exs, 1, ".");
                    Properties p = (Properties)m_languageTrans.get(overrideLang + clazz);
                    // A missing code sets the message to null. A missing locale entry throws and
                    // is handled below with translated set to false.
                    ex.setErrorMessage(p.getProperty(String.valueOf(ex.getErrorCode())));
                    ex.setTranslated(true);

                } else {
                    // With no xml resource, the message is cleared and the exception stays
                    // untranslated, so a later call tries again.
                    ex.setErrorMessage(null);
                    ex.setTranslated(false);
                }
            } catch (Exception parseEx) {
                parseEx.printStackTrace();
                ex.setTranslated(false);
            } catch (Throwable th) {
                System.err.println("Error in translator");
                th.printStackTrace();
            }
        }
        return ex;
    }

    /**
    * Returns  Version of the XMLParser
    */
    public void getVersion(Properties p) {
        p.setProperty(this.getClass().getPackage().getName() + "." + this.getClass().getName(), INTERNALVERSION);
    }

}
