/*
 * Builds Call objects, and a table of localized message properties, from a SAFE XML message as SAX
 * events arrive. A stack of open element names drives dispatch: startElement looks at the
 * enclosing element before pushing the new one and calls the matching constructChildOf method,
 * while endElement pops and calls the matching completeChildOf method for the enclosing element.
 * The current Call, Function, Resource and Parameter each live in one field; children fill them
 * in, and each is attached to its parent when it closes, with finished calls gathered in a vector
 * read through getCall. Text inside PARAM, MESSAGE, STACKTRACE and TRANSLATED is buffered by
 * characters and used when the element closes. Failures that stop parsing are recorded in a
 * per-document error list and rethrown as SAXException.
 */
package com.lanlaria.safe.xml;

import com.lanlaria.safe.constants.CallConstants;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.objects.Parameter;
import com.lanlaria.safe.objects.Resource;
import com.lanlaria.safe.utils.ConvertSafeException;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.conv.StringConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/****************************************************************
 *	Description:
 *		<p>XMLTagHelper - Serves as the acutal SAX Document 
 *		   parser for all incomming SAFE Messages
 *		</p>
 ****************************************************************/
public class XMLTagHelper extends DefaultHandler
{	
	/** Private Constants **/
    private final static String	N64_VALUE = "N64";
    
    /**
     * Element and attribute names are matched with String.equals, so they are case sensitive; some
     * constants, such as ID_ELEMENT and COUNTRY_ELEMENT, are also read as attribute names.
     */
    private final static String 	PARAM_ELEMENT	         = "PARAM";
    private final static String 	SECTION_ELEMENT          = "SECTION";
    private final static String 	LANGUAGE_ELEMENT         = "LANGUAGE";
    private final static String 	ENCODING_ATTRIBUTE       = "ENCODING";
    private final static String 	MAXCONNECTIONS_ELEMENT   = "MAXCONNECTIONS";
    private final static String 	RESPONSETIMEOUT_ELEMENT  = "RESPONSETIMEOUT";
    private final static String 	CONNECTTIMEOUT_ELEMENT   = "CONNECTTIMEOUT";
    private final static String 	PAUSED_ELEMENT           = "PAUSED";
    private final static String 	PAUSEABLE_ELEMENT        = "PAUSEABLE";
    private final static String 	BLOCKED_ELEMENT          = "BLOCKED";
    private final static String 	PROCESSLEVEL_ELEMENT     = "PROCESSLEVEL";
    private final static String 	CONNECTRETRIES_ELEMENT   = "CONNECTRETRIES";
    private final static String 	LASTACCESSED_ELEMENT     = "LASTACCESSED";
    private final static String 	GROUPPATH_ELEMENT        = "GROUPPATH";
    private final static String 	CONNECTIONS_ELEMENT      = "CONNECTIONS";
    /**
     * Protocol words accepted in a PROTOCOL element's VALUE attribute;
     * constructChildOfResourceElement turns TCP, UDP and ICMP into 0, 1 and 2.
     */
    private final static String 	ICMP_VALUE               = "ICMP";
    private final static String 	UDP_VALUE                = "UDP";
    private final static String 	TCP_VALUE                = "TCP";
    private final static String 	PROTOCOL_ELEMENT         = "PROTOCOL";
    private final static String 	LOCALPORT_ELEMENT        = "LOCALPORT";
    private final static String 	SERVERPORT_ELEMENT       = "SERVERPORT";
    private final static String 	TARGET_ELEMENT           = "TARGET";
    private final static String 	CLASS_ELEMENT            = "CLASS";
    private final static String 	CALLID_ELEMENT           = "CALLID";
    private final static String 	ERRORCODE_ELEMENT        = "ERRORCODE";
    private final static String 	MESSAGE_ATTRIBUTE        = "MESSAGE";
    private final static String 	CODE_ELEMENT             = "CODE";
    /**
     * Compared ignoring case with the UNMANAGED attribute of a RESOURCE, so TRUE and True count as
     * well.
     */
    private final static String 	TRUE_VALUE               = "true";
    private final static String 	UNMANAGED_ATTRIBUTE      = "UNMANAGED";
    private final static String 	LOG_ELEMENT              = "LOG";
    private final static String 	RESOURCE_ELEMENT         = "RESOURCE";
    private final static String 	SAFE_ELEMENT             = "SAFE";
    private final static String 	FUNCTION_ELEMENT         = "FUNCTION";
    private final static String 	TYPE_ATTRIBUTE           = "TYPE";
    private final static String 	NAME_ATTRIBUTE           = "NAME";
    private final static String 	CALL_ELEMENT             = "CALL";
    private final static String 	UPGRADEAT_ELEMENT        = "UPGRADEAT";
    private final static String 	TIMEOUTIN_ELEMENT        = "TIMEOUTIN";
    private final static String 	PROCESSID_ELEMENT        = "PROCESSID";
    private final static String 	STATUS_ELEMENT           = "STATUS";
    private final static String 	PREVIOUSSTATUS_ELEMENT   = "PREVIOUSSTATUS";
    private final static String 	RETRYAT_ELEMENT          = "RETRYAT";
    private final static String 	QUEUERETRY_ELEMENT       = "QUEUERETRY";
    private final static String 	QUEUEDAT_ELEMENT         = "QUEUEDAT";
    /**
     * Priority words; a PRIORITY value may also be the string form of the matching CallConstants
     * value.
     */
    private final static String 	HIGH_VALUE               = "HIGH";
    private final static String 	LOW_VALUE                = "LOW";
    private final static String 	PRIORITY_ELEMENT         = "PRIORITY";
    private final static String 	ID_ELEMENT               = "ID";
    private final static String 	CURRENTFUNCTION_ELEMENT  = "CURRENTFUNCTION";
    private final static String 	OCCURRENCECOUNT_ATTRIBUTE  = "OCCURRENCECOUNT";
    private final static String 	NOREOCCURRENCE_ATTRIBUTE = "NOREOCCURRENCE";
    private final static String 	OCCUR_ATTRIBUTE          = "OCCUR";
    private final static String 	MASK_ATTRIBUTE           = "MASK";
    private final static String 	RUNAT_ELEMENT            = "RUNAT";
    private final static String 	RESULT_ELEMENT           = "RESULT";
    private final static String 	EXCEPTION_ELEMENT        = "EXCEPTION";
    private final static String 	RETRIES_ELEMENT          = "RETRIES";
    private final static String 	RETRYNUMBER_ELEMENT      = "RETRYNUMBER";
    private final static String 	RETRYWAIT_ELEMENT        = "RETRYWAIT";
    private final static String 	ORIGINALTIMEOUT_ELEMENT  = "ORIGINALTIMEOUT";
    private final static String 	TIMEOUT_ELEMENT          = "TIMEOUT";
    private final static String 	CMD_ELEMENT              = "CMD";
    private final static String 	SYS_ELEMENT              = "SYS";
    private final static String 	ENDED_ATTRIBUTE          = "ENDED";
    private final static String 	RECEIVED_ATTRIBUTE       = "RECEIVED";
    private final static String 	FINISHED_ATTRIBUTE       = "FINISHED";
    private final static String 	TIMING_ATTRIBUTE         = "TIMING";
    private final static String 	STATS_ELEMENT            = "STATS";
    private final static String 	STARTED_ATTRIBUTE        = "STARTED";
    private final static String 	VALUE_ATTRIBUTE          = "VALUE";
    private final static String 	REPLYTO_ELEMENT          = "REPLYTO";
    private final static String 	SYNC_ELEMENT             = "SYNC";
    private final static String 	ASYNC_ELEMENT            = "ASYNC";
    private final static String 	COUNTRY_ELEMENT          = "COUNTRY";
    private final static String 	LANG_ELEMENT             = "LANG";
    /**
     * Values of a FUNCTION element's TYPE attribute, mapped in constructChildOfCallElement to
     * function types 0 to 5.
     */
    private final static String 	FUNCTION_TYPE_VALUE      = "FUNCTION";
    private final static String 	RETURN_TYPE_VALUE        = "RETURN";
    private final static String 	DATABASE_TYPE_VALUE      = "DATABASE";
    private final static String 	SYSTEM_TYPE_VALUE        = "SYSTEM";
    private final static String 	LOGGING_TYPE_VALUE       = "LOGGING";
    private final static String 	FAIL_TYPE_VALUE          = "FAIL";
    /**
     * Declared as Object but holding strings; equals dispatches to String.equals at run time, so
     * characters can still compare them with the element name on top of the stack.
     */
    private final static Object  MESSAGE_ELEMENT          = ("MESSAGE");
    private final static Object  STACKTRACE_ELEMENT       = ("STACKTRACE");
    private final static Object  TRANSLATED_ELEMENT       = ("TRANSLATED");

    /**************************************************
	 *	Debug Attributes
	 **************************************************/
	private Debug db;					// Debug Object
	
	/**
	 * The object being built at each level, one slot per kind. Each is replaced when a new element
	 * of its kind opens and is attached to its parent when it closes, so parsing relies on
	 * elements of one kind not nesting inside each other.
	 */
	private Call           call         =null;
	private Function       function     =null;
	private Resource       resource     =null;
	private Parameter      parameter    =null;

	/**
	 * Calls finished in the current document; startDocument creates it anew, and a call is added
	 * as each CALL under SAFE closes.
	 */
	private Vector calls;
	/**
	 * Message tables keyed by language code plus section or exception name, each a Properties of
	 * code ID to message text. It is created on first use and not cleared by startDocument, so
	 * entries build up across documents parsed with the same handler.
	 */
	private Hashtable      msg          =null;
    /**
     * Properties of the SECTION or EXCEPTION currently open under LANGUAGE; CODE children add
     * their entries to it.
     */
    private Properties     prop         =null;


	/**
	 * Names of the currently open elements, innermost on top; its depth is one while only the root
	 * element is open.
	 */
	private Stack		parentNode		= null;

	private StringConverter conv = null;
    /**
     * Country code from the LANGUAGE element under SAFE, used as the first part of every msg key
     * until another LANGUAGE opens.
     */
    private String lang         = null;
    /**
     * NAME of the SECTION or EXCEPTION open under LANGUAGE, the second part of the msg key.
     */
    private String exceptName   = null;
    /**
     * Pieces of an EXCEPTION element gathered from its CLASS, ERRORCODE and CALLID children;
     * whether m_class is set decides if an exception object is built when the EXCEPTION closes.
     */
    private String m_class      = null;
    private String m_code       = null;
    private String m_callid     = null;
    /**
     * Text of MESSAGE, STACKTRACE and TRANSLATED elements, appended chunk by chunk by characters
     * and replaced with empty buffers after each EXCEPTION closes under a CALL or FUNCTION.
     */
    private StringBuffer m_message = new StringBuffer();
    private StringBuffer m_stacktrace = new StringBuffer();
    private StringBuffer m_translated = new StringBuffer();

	/**
	 * The cause of each fatal parsing failure in the current document, in the order the failures
	 * happened.
	 */
	private ArrayList m_documentErrors;
    
    /* Internal Object Version*/
    private static final String INTERNALVERSION	= "2.0.1";

    /***********************************************************************
	 *	Method:
	 *		XMLTagHelper		- Creates an XMLSaxHandler Object
	 *		
	 *	Description:
	 *		<p>XMLTagHelper			- Creates an XMLSaxHandler Object </p>
	 *
	 *	Params:
	 *		StringConverter conv	- converter used to parse PARAM data
	 ***********************************************************************/
	public XMLTagHelper(StringConverter conv)
	{
		// The debug object is looked up per class; a SafeException from that lookup is swallowed,
		// so the lookup cannot make construction fail.
		super();
		
		// Intantiate a DEBUG Object
		try{	db=SafeInternalDebug.getDebug(getClass());	}
		catch(SafeException sx){
		}
		// conv turns the text of each PARAM into a typed value when the PARAM closes.
		this.conv = conv;
	}

	/***********************************************************************
	 *	SAX2 Overloaded Methods
	 ***********************************************************************/	
	public void startDocument() throws SAXException {
		// Per-document state is rebuilt here, so one handler can parse several documents in turn;
		// calls from the previous document are dropped, while msg is kept.
		calls               = new Vector();
		m_message = new StringBuffer();
		m_stacktrace=new StringBuffer();
		m_translated=new StringBuffer();
		
		m_documentErrors = new ArrayList(); 
		parentNode = new Stack();
		db.out("Starting Document Parsing.", 5);
	}

	public void endDocument() throws SAXException {
		// Drops the objects in progress and the text buffers; calls, msg and the error list stay
		// so callers can read them after parsing.
		call = null;
		function = null;
		resource = null;
		parameter = null;
		prop = null;
		parentNode = null;
		m_message = null;
		m_stacktrace=null;
		m_translated=null;
		
		db.out("Completed Document Parsing.", 5);
	}

	/***********************************************************************
	 *	Handle the start of elements.																	
	 ***********************************************************************/	
	public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException {
	
		// Fall back to the raw name when no local name is given
		if(localName == null || localName.length()==0)
			if(rawName != null)
				localName = rawName;
		
		String parentElement = null;
		
		try{
			// Before the push, the top of the stack is the enclosing element; an empty stack means
			// this is the root element, and the caught exception is how that case is detected.
			parentElement = (String)parentNode.peek();
		}catch(EmptyStackException empty){
		}
				
		// Pushed before dispatch, so characters sees this element as current and any nested
		// element sees it as its parent.
		parentNode.push(localName);	
		
		// Dispatch uses only the parent's name; an element under any other parent, such as a child
		// of STATS or PARAM, is still pushed but builds nothing.
		if(parentElement == null){		//If null then  we are processing a root level Child.
			constructChildOfRootElement(localName, atts);
		}else { 		
			if(CALL_ELEMENT.equals(parentElement)) {
				constructChildOfCallElement(localName, atts);	
			} else if(RESOURCE_ELEMENT.equals(parentElement)) {
				constructChildOfResourceElement(localName, atts);
			} else if(FUNCTION_ELEMENT.equals(parentElement)) {
				constructChildOfFunctionElement(localName, atts);
			} else if(EXCEPTION_ELEMENT.equals(parentElement)) {
				constructChildOfExceptionElement(localName, atts);
			} else if(SAFE_ELEMENT.equals(parentElement)) {
				constructChildOfSafeElement(localName, atts);
			} else if(LANGUAGE_ELEMENT.equals(parentElement)) {
				constructChildOfLanguageElement(localName, atts);
			} else if(SECTION_ELEMENT.equals(parentElement)) {
				constructChildOfSectionElement(localName, atts);
			} else if(LOG_ELEMENT.equals(parentElement)) {
				constructChildOfLogElement(localName, atts);
			} else if(RESULT_ELEMENT.equals(parentElement)) {
			    constructChildOfResultElement(localName, atts);
			}
		}
	}

	/***********************************************************************
	 	* Handle the ends of elements.																	
 		* @throws SAXException 
	 ***********************************************************************/	
	public void endElement(String namespaceURI, String localName, String rawName) throws SAXException {
	
		// Fall back to the raw name when no local name is given
		if(localName == null || localName.length()==0)
			if(rawName != null)
				localName = rawName;

		String parentElement = null;

		// The closing element is popped first so the peek below yields its parent, the same parent
		// used when it opened; the closing name itself comes from the event, not the stack.
		parentNode.pop();
		
		try{		
			parentElement = (String)parentNode.peek();
		}catch(EmptyStackException empty){
			
		}
				
		try{
			// An empty stack after the pop means the root element itself is closing.
			if(parentElement == null){	//If null then we are processing a root level Parent.
				completeChildOfRootElement(localName);
			} else {
				if(CALL_ELEMENT.equals(parentElement)) {
					completeChildOfCallElement(localName);			
				} else if(RESOURCE_ELEMENT.equals(parentElement)) {
					completeChildOfResourceElement(localName);
				} else if(FUNCTION_ELEMENT.equals(parentElement)) {
					completeChildOfFunctionElement(localName);
				} else if(EXCEPTION_ELEMENT.equals(parentElement)) {
					completeChildOfExceptionElement(localName);
				} else if(SAFE_ELEMENT.equals(parentElement)) {
					completeChildOfSafeElement(localName);
				} else if(LANGUAGE_ELEMENT.equals(parentElement)) {
					completeChildOfLanguageElement(localName);
				} else if(SECTION_ELEMENT.equals(parentElement)) {
					completeChildOfSectionElement(localName);
				} else if(LOG_ELEMENT.equals(parentElement)) {
					completeChildOfLogElement(localName);
				} else if(RESULT_ELEMENT.equals(parentElement)) {
				    completeChildOfResultElement(localName);
				} 
			}
		}catch(SAXException sx){
			throw sx;
		}catch(Exception ex){
			db.out(ex, 5);
			m_documentErrors.add(ex);
			throw new SAXException(ex);
		}
	}

	/***********************************************************************
	 	* Handle PARAM and MESSAGE elements that maintain data.										
 		* @throws SAXException 
	 ***********************************************************************/	
	private StringBuilder elementData;
	/**
	 * One element's text may arrive in several chunks, so each chunk is appended, and the element
	 * on top of the stack picks the buffer. Text of any other element, including whitespace
	 * between elements, is dropped. MESSAGE text is taken whatever its parent is. elementData
	 * stays null until PARAM text arrives, so a PARAM with no text passes null to the converter.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {

		String currentElement = null;

		try{
			currentElement = (String)parentNode.peek();
		}catch(EmptyStackException empty){
		}

		if(PARAM_ELEMENT.equals(currentElement)){
			if (elementData == null) elementData = new StringBuilder();
			elementData.append(ch, start, length);
		} else if(MESSAGE_ELEMENT.equals(currentElement)){
			m_message.append(ch,start,length);
		} else if(STACKTRACE_ELEMENT.equals(currentElement) ) { 
			m_stacktrace.append(ch,start,length); 
		} else if (TRANSLATED_ELEMENT.equals(currentElement)) { 
			m_translated.append(ch,start,length); 
        }

            
	}

	
	/******************************************************************/
	/*																  */
	/* Parser Access Methods										  */
	/*																  */
	/******************************************************************/
	/**
	 *  Returns the call.
	*/
	public Call[] getCall()
	{
		// Builds a new array of the calls gathered so far; because the array passed in is empty,
		// toArray allocates one of the right size. It works only after a parse has started, since
		// startDocument creates the vector.
		return (Call[])calls.toArray(new Call[] {});
	}

    /**
     *  Returns the Msg.
    */
    public Hashtable getMsg()
    {
        // Stays null until a SECTION or EXCEPTION has opened under LANGUAGE in some parsed
        // document.
        return msg;
    }

	/**
	 *  Returns any documented errors.
	*/
	public ArrayList getDocumentErrors()
	{
		// Empty when the last document parsed without a fatal failure; the handler's own list is
		// returned, not a copy.
		return m_documentErrors;
	}

	/******************************************************************/
	/*																  */
	/* Overriden Base System Methods									*/
	/*																  */
	/******************************************************************/
	/** 
	 * getVersion		- Gets the internal version of this object
	 ***********************************************************************/
	public void getVersion(Properties p)
	{

		// Add the Internal Version
		p.setProperty(getClass().getPackage().getName()+"."+getClass().getName(),INTERNALVERSION);
	}
	
	/** 
	 * changeDebugLevel		- Sets the Debug Level of Debug within this 
	 *						  XMLSaxHandler
	 *		
	 *	Description:
	 *		<p>changeDebugLevel	- Sets the Debug Level of Debug within this 
	 *						  XMLSaxHandler</p>
	 *
	 *	Params:
	 *		int dbLvl	- value of the new debug level
	 ***********************************************************************/	
	public void changeDebugLevel(int dbLvl)
	{
		db.setDebugLevel(dbLvl);
	}
	
	/** 
	 * changeDebugFilter	- Sets the Debug Filter of Debug within this
	 *						  XMLTagHelper
	 *
	 *	Params:
	 *		String dbFlt	- value of the new debug filter
	 ***********************************************************************/
	public void changeDebugFilter(String dbFlt)
	{
		db.setFilter(dbFlt);
	}

	/** 
	 * changeExcludeDebufFilter		- Sets the Exclusion Debug Filter 
	 *
	 *	Params:
	 *		String dbFlt	- value of the new debug filter
	 ***********************************************************************/
	public void changeExcludeDebufFilter(String dbFlt)
	{
		db.setExFilter(dbFlt);
	}

    /**************************************************************
     *								  							  *
     * 		Element construction procedures		                  * 
     *               							                  *
     **************************************************************/
	private void constructChildOfRootElement(String localName, Attributes atts) throws SAXException {
		// The root SAFE element carries no data of its own, so opening and closing it does
		// nothing; its children are handled by the SafeElement methods.
		if(localName.equals(SAFE_ELEMENT)){
			
		}

	}

	private void completeChildOfRootElement(String localName) throws SAXException{
		if(localName.equals(SAFE_ELEMENT)){
		
		}
	}

	private void constructChildOfResultElement(String localName, Attributes atts) throws SAXException {
		// A PARAM inside RESULT becomes the current parameter, built from its NAME and TYPE
		// attributes; a failure in the Parameter constructor is fatal.
		if(localName.equals(PARAM_ELEMENT)){
			try{
				parameter = new Parameter (atts.getValue(NAME_ATTRIBUTE), atts.getValue(TYPE_ATTRIBUTE));
			}catch(Exception ex){
				db.out("Unable to parse NAME or TYPE attribute for PARAM.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
					
		}
	}
	
	private void completeChildOfResultElement(String localName) throws SAXException {
		// Converts the buffered text using the PARAM's full TYPE and the enclosing call's
		// encoding, then strips an N64 suffix: for TYPE XYZN64, the converter sees XYZN64, and the
		// stored type is the first 6 - 3 = 3 characters, XYZ.
		if(localName.equals(PARAM_ELEMENT) ) { 
			try {
				String data = null;
				if (elementData != null) data = elementData.toString();
				// Cleared before conversion, so the next PARAM starts with an empty buffer even
				// when this one fails.
				elementData = null;
				Object obj = conv.parse(parameter.getType(), data, call.getEncodingType());
				if (obj != null) {
					parameter.setData(obj);
				}
				if ( parameter.getType().endsWith(N64_VALUE) ) {
					parameter.setType(parameter.getType().substring(0,parameter.getType().length()-N64_VALUE.length()));
				}
			} catch (ParseException pe) {
				db.out("Unable to parse VALUE attribute for PARAM.", 5);				
				db.out(pe, 5);				
				m_documentErrors.add(pe);
				throw new SAXException("Error parsing LOG data", pe); 
			}
			// The call's result becomes the converted value, or null when the converter returned
			// null; a later PARAM in the same RESULT replaces what an earlier one set.
			if (parameter != null && parameter.getData() != null) {
				call.setResult(parameter.getData());
				parameter = null;
			}
			else {
				call.setResult(null);
			}
		}
	}

	private void constructChildOfLogElement(String localName, Attributes atts) throws SAXException {
		// PARAMs inside LOG are set up the same way as those inside RESULT.
		if(localName.equals(PARAM_ELEMENT)){
			try{
				parameter = new Parameter (atts.getValue(NAME_ATTRIBUTE), atts.getValue(TYPE_ATTRIBUTE));
			}catch(Exception ex){
				db.out("Unable to parse NAME or TYPE attribute for PARAM.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
					
		}
	}
	
	private void completeChildOfLogElement(String localName) throws SAXException {
		// Same conversion as for RESULT; a null value leaves the function's log unchanged.
		if(localName.equals(PARAM_ELEMENT) ) { 
			try {
				String data = null;
				if (elementData != null) data = elementData.toString();
				elementData = null;
				Object obj = conv.parse(parameter.getType(), data, call.getEncodingType());
				if (obj != null) {
					parameter.setData(obj);
				}
				if ( parameter.getType().endsWith(N64_VALUE) ) {
					parameter.setType(parameter.getType().substring(0,parameter.getType().length()-N64_VALUE.length()));
				}
			} catch (ParseException pe) {
				db.out("Unable to parse VALUE attribute for PARAM.", 5);				
				db.out(pe, 5);				
				m_documentErrors.add(pe);
				throw new SAXException("Error parsing LOG data", pe); 
			}
			if (parameter != null && parameter.getData() != null) {
				// The cast requires the converted value to be a String; any other type fails here,
				// and endElement wraps that failure.
				function.setLog((String)parameter.getData());
				parameter = null;
			}
		}
	}
        
   /**
    * A CODE inside SECTION maps its ID attribute to its MESSAGE attribute in the current
    * Properties; a missing ID or MESSAGE makes setProperty throw a NullPointerException, because
    * Properties rejects null keys and values.
    */
   private void constructChildOfSectionElement(String localName, Attributes atts) throws SAXException {
       if(localName.equals(CODE_ELEMENT)){
           prop.setProperty(atts.getValue(ID_ELEMENT),atts.getValue(MESSAGE_ATTRIBUTE));
       }
   }
   
   private void completeChildOfSectionElement(String localName){
       // nothing to construct
   }

   /**
    * Opening a SECTION or an EXCEPTION under LANGUAGE starts a fresh Properties named by its NAME
    * attribute; the two cases are handled alike.
    */
   private void constructChildOfLanguageElement(String localName, Attributes atts) throws SAXException{
       if(localName.equals(SECTION_ELEMENT)){
           if(msg==null) msg =  new Hashtable();
           exceptName = atts.getValue(NAME_ATTRIBUTE);
           prop = new Properties();
       }
       else if(localName.equals(EXCEPTION_ELEMENT)){
           if(msg==null) msg =  new Hashtable();
           exceptName = atts.getValue(NAME_ATTRIBUTE);
           prop = new Properties();
       }

   }

   private void completeChildOfLanguageElement(String localName){
       if(localName.equals(SECTION_ELEMENT)){
           // The table is stored under language plus name: COUNTRY en with NAME DB gives the key
           // enDB. A later block with the same key replaces the earlier table.
           msg.put(lang+exceptName,prop);
       }else if(localName.equals(EXCEPTION_ELEMENT)){
           msg.put(lang+exceptName,prop);
       }
    
   }

   private void constructChildOfSafeElement(String localName, Attributes atts) throws SAXException {
		// A CALL under SAFE starts a new Call; a bad NAME or ENCODING is only logged. The encoding
		// set here is used to convert every PARAM inside the call.
		if(localName.equals(CALL_ELEMENT)){
			call = new Call();
			try{
				call.setName(atts.getValue(NAME_ATTRIBUTE));
			}catch(Exception ex){
				db.out("Unable to parse NAME attribute for CALL.", 5);				
			}
			try{
				call.setEncodingType(atts.getValue(ENCODING_ATTRIBUTE));
			}catch(Exception ex){
				db.out("Unable to parse ENCODING attribute for CALL.", 5);				
			}
            
		} else if (localName.equals(LANGUAGE_ELEMENT)){
            // The COUNTRY attribute of LANGUAGE sets the prefix for msg keys.
            lang  = atts.getValue(COUNTRY_ELEMENT);
        }
	}
	
	private void completeChildOfSafeElement(String localName) {
		// The call is added only when its element closes, so calls holds only fully built calls.
		if(localName.equals(CALL_ELEMENT))
			calls.add(call);	
        else if (localName.equals(LANGUAGE_ELEMENT)){

        }

	}

	private void constructChildOfFunctionElement(String localName, Attributes atts)  throws SAXException {		
		// A PARAM directly inside FUNCTION is set up the same way as in RESULT and LOG; a bad NAME
		// or TYPE is fatal.
		if(localName.equals(PARAM_ELEMENT)){
			try{
				parameter = new Parameter (atts.getValue(NAME_ATTRIBUTE), atts.getValue(TYPE_ATTRIBUTE));
			}catch(Exception ex){
				db.out("Unable to parse NAME or TYPE attribute for PARAM.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		}else if(localName.equals(RESOURCE_ELEMENT)){
			// A RESOURCE under FUNCTION starts a new Resource. UNMANAGED gives true for the text
			// true in any case and false for any other text, while a missing attribute leaves the
			// Resource's default.
			resource = new Resource();
			resource.setName(atts.getValue(NAME_ATTRIBUTE));
			if(atts.getValue(UNMANAGED_ATTRIBUTE) != null)
				resource.setUnManaged(atts.getValue(UNMANAGED_ATTRIBUTE).equalsIgnoreCase(TRUE_VALUE)?true:false);
		}else if (localName.equals(ID_ELEMENT)){
			try{
				// The ID's VALUE must parse as an int; a missing or non-numeric value makes the
				// document fail.
				function.setCallID(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for ID.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(EXCEPTION_ELEMENT)){
	        // EXCEPTION and LOG carry nothing themselves; their children are handled under their
	        // own element names.
	        ;
		} else if(localName.equals(LOG_ELEMENT)){
	        ;
		}
	}

	private void completeChildOfFunctionElement(String localName) throws SAXException {
		// A PARAM is added to the function only when conversion produced a value. A PARAM whose
		// text converts to null is dropped and stays in the parameter field until the next PARAM
		// replaces it.
		if(localName.equals(PARAM_ELEMENT)) { 
			try {
				String data = null;
				if (elementData != null) data = elementData.toString();
				elementData = null;
				Object obj = conv.parse(parameter.getType(), data, call.getEncodingType());
				if (obj != null) {
					parameter.setData(obj);
				}
				if ( parameter.getType().endsWith(N64_VALUE) ) {
					parameter.setType(parameter.getType().substring(0,parameter.getType().length()-N64_VALUE.length()));
				}
			} catch (ParseException pe) {
				db.out("Unable to parse VALUE attribute for PARAM.", 5);
				db.out(pe, 5);					
				m_documentErrors.add(pe);
				throw new SAXException("Error parsing PARAM data", pe); 
			}
			if (parameter != null && parameter.getData() != null) {
				function.addParameter(parameter);
				parameter = null;
			}
		}else if(localName.equals(RESOURCE_ELEMENT)){
				// The resource is attached only at close, after its children have filled it in.
				function.addResource(resource);
		}else if(localName.equals(LOG_ELEMENT)){
				
		}else if(localName.equals(EXCEPTION_ELEMENT)){	
		    // A CLASS child decides the outcome: with it, the gathered class, call ID, code and
		    // texts become the function's exception; without it, the function's exception is set
		    // to null. Either way the pieces are reset, so the next EXCEPTION starts empty.
		    if (m_class != null) {
				function.setException(ConvertSafeException.toAnException(m_class,m_callid,m_code,m_message.toString(),m_stacktrace.toString(),m_translated.toString()));
				m_class = null;
				m_callid = null;
				m_code = null;				
				m_message = new StringBuffer();
				m_stacktrace = new StringBuffer();
				m_translated = new StringBuffer();
			}
			else {
				function.setException(null);
				m_callid = null;
				m_code = null;
				m_message = new StringBuffer();
				m_stacktrace = new StringBuffer();
				m_translated = new StringBuffer();
			}
		}
	}

   private void constructChildOfExceptionElement(String localName, Attributes atts) throws SAXException{

       // Each child of EXCEPTION fills one piece from an attribute, while MESSAGE, STACKTRACE and
       // TRANSLATED text arrives through characters. CODE writes into prop, which is set up when a
       // SECTION or EXCEPTION opens under LANGUAGE.
       if (localName.equals(CODE_ELEMENT)) prop.setProperty(atts.getValue(ID_ELEMENT),atts.getValue(MESSAGE_ATTRIBUTE));
       else if (localName.equals(ERRORCODE_ELEMENT)) m_code= atts.getValue(VALUE_ATTRIBUTE);
       else if (localName.equals(CALLID_ELEMENT)) m_callid = atts.getValue(VALUE_ATTRIBUTE);
       else if (localName.equals(CLASS_ELEMENT)) m_class = atts.getValue(NAME_ATTRIBUTE);
       
   }

   private void completeChildOfExceptionElement(String localName){

       //nothing to complete.
   }

	/**
	 * Most resource fields are read from a VALUE attribute, and a bad value is only logged,
	 * leaving the field as it was. Failures in PARAM, SERVERPORT and CALLID are fatal, and a bad
	 * LOCALPORT is ignored without logging.
	 */
	private void constructChildOfResourceElement(String localName, Attributes atts) throws SAXException {		
		if(localName.equals(PARAM_ELEMENT)){
			try{
				parameter = new Parameter (atts.getValue(NAME_ATTRIBUTE), atts.getValue(TYPE_ATTRIBUTE));
			}catch(Exception ex){
				db.out("Unable to parse NAME or TYPE attribute for PARAM.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(TARGET_ELEMENT)){
			resource.setResourceName(atts.getValue(VALUE_ATTRIBUTE));
		} else if(localName.equals(SERVERPORT_ELEMENT)){
			try{
				resource.setServerPort(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for SERVERPORT.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(CALLID_ELEMENT)){
			try{
				resource.setCallID(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for CALLID.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(LOCALPORT_ELEMENT)){
			try{
				resource.setLocalPort(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
	        	;
			}	
		} else if(localName.equals(PROTOCOL_ELEMENT)){
			// A value other than TCP, UDP or ICMP leaves the protocol unset; a missing VALUE
			// raises an exception that is caught and logged.
			try{
				// 0 = TCP, 1 = UDP, 2 = ICMP
				if(atts.getValue(VALUE_ATTRIBUTE).equals(TCP_VALUE))
					resource.setProtocol(0);
				else if(atts.getValue(VALUE_ATTRIBUTE).equals(UDP_VALUE))
					resource.setProtocol(1);
				else if(atts.getValue(VALUE_ATTRIBUTE).equals(ICMP_VALUE))
					resource.setProtocol(2);
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for PROTOCOL.", 5);				
			}
		} else if(localName.equals(TIMEOUT_ELEMENT)){
			try{
				resource.setTimeOut(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));		
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for TIMEOUT.", 5);	
			}
		} else if(localName.equals(CONNECTIONS_ELEMENT)){
			try{
				resource.setConnections(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for CONNECTIONS.", 5);	
			}	
		} else if(localName.equals(GROUPPATH_ELEMENT)){
			try{
				resource.setGroupPath(atts.getValue(VALUE_ATTRIBUTE));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for GROUPPATH.", 5);	
			}
		} else if(localName.equals(ID_ELEMENT)){
			try{
				resource.setID(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for ID.", 5);	
			}
		} else if(localName.equals(LASTACCESSED_ELEMENT)){
			try{
				resource.setLastAccesed(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for LASTACCESSED.", 5);	
			}	
		} else if(localName.equals(CONNECTRETRIES_ELEMENT)){
			try{
				resource.setNumberConnectRetries(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for CONNECTRETRIES.", 5);	
			}	
		} else if(localName.equals(PROCESSID_ELEMENT)){
			try{
				resource.setProcessID(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for PROCESSID.", 5);	
			}	
		} else if(localName.equals(PROCESSLEVEL_ELEMENT)){
			try{
				resource.setProcessLevel(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for PROCESSLEVEL.", 5);	
			}	
		} else if(localName.equals(RETRYAT_ELEMENT)){
			try{
				resource.setRetryAt(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for RETRYAT.", 5);	
			}	
		} else if(localName.equals(RETRYNUMBER_ELEMENT)){
			try{
				resource.setRetryNumber(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for RETRYNUMBER.", 5);	
			}	
		} else if(localName.equals(TIMEOUTIN_ELEMENT)){
			try{
				resource.setTimeoutin(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for TIMEOUTIN.", 5);	
			}
		} else if(localName.equals(BLOCKED_ELEMENT)){
			try{
				// new Boolean gives true only for the text true in any case and false for anything
				// else, including a missing attribute.
				resource.setBlocked(new Boolean(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for BLOBKED.", 5);	
			}	
		} else if(localName.equals(PAUSEABLE_ELEMENT)){
			try{
				resource.setPauseable(new Boolean(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for PAUSEABLE.", 5);	
			}
		} else if(localName.equals(PAUSED_ELEMENT)){
			try{
				resource.setPaused(new Boolean(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for PAUSED.", 5);	
			}	
		} else if(localName.equals(CONNECTTIMEOUT_ELEMENT)){
			try{
				resource.setConnectTimeOut(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for CONNECTTIMEOUT.", 5);	
			}	
		} else if(localName.equals(RESPONSETIMEOUT_ELEMENT)){
			try{
				resource.setResponseTimeOut(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for RESPONSETIMEOUT.", 5);	
			}	
		} else if(localName.equals(RETRIES_ELEMENT)){
			try{
				resource.setNumberOfRetries(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for RETRIES.", 5);	
			}	
		} else if(localName.equals(MAXCONNECTIONS_ELEMENT)){
			try{
				resource.setMaximumNumberOfConnections(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for MAXCONNECTIONS.", 5);	
			}	
		}
		
	}

	private void completeChildOfResourceElement(String localName) throws SAXException {
		// Unlike FUNCTION, a RESOURCE keeps its PARAM even when conversion returned null, so the
		// parameter's data may be null.
		if(localName.equals(PARAM_ELEMENT)) { 
			try {
				String data = null;
				if (elementData != null) data = elementData.toString();
				elementData = null;
				Object obj = conv.parse(parameter.getType(), data, call.getEncodingType());
				if (obj != null) {
					parameter.setData(obj);
				}
				if ( parameter.getType().endsWith(N64_VALUE) ) {
					parameter.setType(parameter.getType().substring(0,parameter.getType().length()-N64_VALUE.length()));
				}
			} catch (ParseException pe) {
				db.out("Unable to parse DATA for PARAM.", 5);
				m_documentErrors.add(pe);
				throw new SAXException("Error parsing PARAM data", pe); 
			}
			if (parameter != null) {
				resource.addParameter(parameter);
				parameter = null;
				}
		}
	}


	private void constructChildOfCallElement(String localName, Attributes atts) throws SAXException {		
		// ASYNC, SYNC, SYS and CMD set the call type to 0, 1, 2 and 3; when several appear in one
		// call, the last one wins.
		if(localName.equals(LANG_ELEMENT)){
			call.setLang(atts.getValue(COUNTRY_ELEMENT));
		} else if(localName.equals(ASYNC_ELEMENT)){
			call.setCallType(0);			
		} else if(localName.equals(SYNC_ELEMENT)){
			call.setCallType(1);
		} else if(localName.equals(FUNCTION_ELEMENT)){
			// A FUNCTION under CALL starts a new Function. TYPE maps FUNCTION to 0, FAIL to 1,
			// LOGGING to 2, RETURN to 3, SYSTEM to 4 and DATABASE to 5. An unknown type leaves the
			// default, a missing one is skipped without logging, and a failure setting NAME is
			// fatal.
			function = new Function();
			try{
				if(atts.getValue(TYPE_ATTRIBUTE).equals(FUNCTION_TYPE_VALUE))
					function.setFunctionType(0);			
				else if(atts.getValue(TYPE_ATTRIBUTE).equals(FAIL_TYPE_VALUE))
					function.setFunctionType(1);
				else if(atts.getValue(TYPE_ATTRIBUTE).equals(LOGGING_TYPE_VALUE))
					function.setFunctionType(2);
				else if(atts.getValue(TYPE_ATTRIBUTE).equals(SYSTEM_TYPE_VALUE))
					function.setFunctionType(4);
				else if(atts.getValue(TYPE_ATTRIBUTE).equals(DATABASE_TYPE_VALUE))
					function.setFunctionType(5);
				else if(atts.getValue(TYPE_ATTRIBUTE).equals(RETURN_TYPE_VALUE))
					function.setFunctionType(3);
			}catch(Exception ex){}
			try{
				function.setFunctionName(atts.getValue(NAME_ATTRIBUTE));
			}catch(Exception ex){
				db.out("Unable to parse NAME attribute for FUNCTION.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}	
		} else if(localName.equals(REPLYTO_ELEMENT)){
			call.setReplyTo(atts.getValue(VALUE_ATTRIBUTE));			
		} else if(localName.equals(STATS_ELEMENT)){
			// The timestamps are parsed in order, and the first bad one stops the rest: a bad
			// FINISHED leaves STARTED set but RECEIVED, ENDED and TIMING unset. These failures are
			// only logged.
			try{
				call.setCallStarted(Long.parseLong(atts.getValue(STARTED_ATTRIBUTE)));
				call.setCallFinished(Long.parseLong(atts.getValue(FINISHED_ATTRIBUTE)));
				call.setCallReceived(Long.parseLong(atts.getValue(RECEIVED_ATTRIBUTE)));
				call.setCallEnded(Long.parseLong(atts.getValue(ENDED_ATTRIBUTE)));
				call.setTiming(atts.getValue(TIMING_ATTRIBUTE));
			}catch(Exception ex){
				db.out("Unable to parse attribute for STATS.", 5);				
			}		
		} else if(localName.equals(SYS_ELEMENT)){
			call.setCallType(2);			
		} else if(localName.equals(CMD_ELEMENT)){
			call.setCallType(3);
		} else if(localName.equals(TIMEOUT_ELEMENT)){
			try{
				call.setTimeOut(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for TIMEOUT.", 5);				
			}
		} else if(localName.equals(ORIGINALTIMEOUT_ELEMENT)){
			try{
				call.setOriginalTimeout(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for ORIGINALTIMEOUT.", 5);				
			}
		} else if(localName.equals(RETRYWAIT_ELEMENT)){
			try{
				// RETRYWAIT's VALUE is stored as the call's queue timeout; like the other fields
				// in this group, a bad value is only logged.
				call.setQueueTimeOut(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for RETRYWAIT.", 5);				
			}			
		} else if(localName.equals(RETRYNUMBER_ELEMENT)){
			try{
				call.setRetryNumber(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for RETRYNUMBER.", 5);				
			}
		} else if(localName.equals(RETRIES_ELEMENT)){
			try{
				call.setNumberOfRetries(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for RETRIES.", 5);				
			}
		} else if(localName.equals(EXCEPTION_ELEMENT)){
			// EXCEPTION and RESULT carry nothing on opening; their children fill the exception
			// pieces or the call's result.
			;
		} else if(localName.equals(RESULT_ELEMENT)){
			;
		} else if(localName.equals(RUNAT_ELEMENT)){
			// A VALUE with a MASK is parsed as a date by SimpleDateFormat with lenient parsing
			// off, so out-of-range fields such as month 13 are rejected, and the date is stored as
			// epoch milliseconds; without a MASK, VALUE must already be a number of milliseconds.
			// OCCUR is read even without VALUE, and NOREOCCURRENCE and OCCURRENCECOUNT are read
			// only with OCCUR. Any failure is fatal.
			try{
			    if(atts.getValue(VALUE_ATTRIBUTE)!=null){
			        if(atts.getValue(MASK_ATTRIBUTE)!=null){
						SimpleDateFormat sdf = new SimpleDateFormat( atts.getValue(MASK_ATTRIBUTE) );
						sdf.setLenient(false);
						call.setRunAt( sdf.parse(atts.getValue(VALUE_ATTRIBUTE)).getTime() );
			        }
			        else call.setRunAt(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));
				 } 
				    if(atts.getValue(OCCUR_ATTRIBUTE)!=null) {
						call.setOccur(Long.parseLong(atts.getValue(OCCUR_ATTRIBUTE)));
						if (atts.getValue(NOREOCCURRENCE_ATTRIBUTE) != null) call.setNumberOfOccurrence(Integer.parseInt(atts.getValue(NOREOCCURRENCE_ATTRIBUTE)));
						if (atts.getValue(OCCURRENCECOUNT_ATTRIBUTE) != null) call.setOccurrenceCount(Integer.parseInt(atts.getValue(OCCURRENCECOUNT_ATTRIBUTE)));
				   }
			}catch(Exception ex){
				db.out("Unable to parse attribute for RUNAT.", 5);
				db.out(ex, 5);				
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(CURRENTFUNCTION_ELEMENT)){
			// From CURRENTFUNCTION on, each branch treats any failure as fatal, unlike the
			// timeout, retry and STATS branches above, which only log.
			try{
				call.setCurrentFunction(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for CURRENTFUNCTION.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(ID_ELEMENT)){
			try{
				call.setId(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for ID.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(PRIORITY_ELEMENT)){
			try{
                // Starts from NORMAL. LOW or HIGH may be given as a word or as the string form of
                // the constant, for example VALUE HIGH or String.valueOf(CallConstants.HIGH). Any
                // other value stays NORMAL, and a missing VALUE is fatal.
                int pri = CallConstants.NORMAL;
				if(atts.getValue(VALUE_ATTRIBUTE).equals(LOW_VALUE) 
                        || atts.getValue(VALUE_ATTRIBUTE).equals(String.valueOf(CallConstants.LOW))) 
                    pri = CallConstants.LOW;
				else if(atts.getValue(VALUE_ATTRIBUTE).equals(HIGH_VALUE) 
                            || atts.getValue(VALUE_ATTRIBUTE).equals(String.valueOf(CallConstants.HIGH))) 
                    pri = CallConstants.HIGH;
                call.setPriority(pri);
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for PRIORITY.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(QUEUEDAT_ELEMENT)){
			try{
				call.setQueuedAt(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for QUEUEDAT.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(QUEUERETRY_ELEMENT)){
			try{
				call.setQueueRetry(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for QUEUERETRY.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(RETRYAT_ELEMENT)){
			try{
				call.setRetryAt(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for RETRYAT.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(PREVIOUSSTATUS_ELEMENT)){
			try{
				call.setPreviousStatus(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for PREVIOUSSTATUS.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(STATUS_ELEMENT)){
			try{
				call.setStatus(Integer.parseInt(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for STATUS.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(PROCESSID_ELEMENT)){
			try{
				// PROCESSID is kept as text, unlike the numeric fields around it.
				call.setProcessID(atts.getValue(VALUE_ATTRIBUTE));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for PROCESSID.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		} else if(localName.equals(TIMEOUTIN_ELEMENT)){
			try{
				call.setTimeoutin(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for TIMEOUTIN.", 5);
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}							
		} else if(localName.equals(UPGRADEAT_ELEMENT)){
			try{
				// UPGRADEAT is a time in milliseconds, a long like the time fields around it.
				call.setUpgradePriorityAt(Long.parseLong(atts.getValue(VALUE_ATTRIBUTE)));
			}catch(Exception ex){
				db.out("Unable to parse VALUE attribute for UPGRADEAT.", 5);
				db.out(ex, 5);				
				m_documentErrors.add(ex);
				throw new SAXException(ex);
			}
		}	
	}	

	private void completeChildOfCallElement(String localName) {
		if(localName.equals(FUNCTION_ELEMENT)){
		    // Functions are added to the call in the order their FUNCTION elements close.
		    call.addFunction(function);
		} else if(localName.equals(EXCEPTION_ELEMENT)){	
			// Same rule as for a function's exception, except that the result goes to the call.
			if (m_class != null) {
				call.setException(ConvertSafeException.toAnException(m_class,m_callid,m_code,m_message.toString(),m_stacktrace.toString(),m_translated.toString()));
				m_class = null;
				m_callid = null;
				m_code = null;				
				m_message = new StringBuffer();
				m_stacktrace = new StringBuffer();
				m_translated = new StringBuffer();
			}
			else {
				call.setException(null);
				m_callid = null;
				m_code = null;
				m_message = new StringBuffer();
				m_stacktrace = new StringBuffer();
				m_translated = new StringBuffer();
			}
		} else if(localName.equals("RESULT")){
			;
		}
	}
}
