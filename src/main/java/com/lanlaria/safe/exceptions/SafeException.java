/*
 * Carries an error code, a raw message with $1, $2 placeholders, an optional cause, a call ID and
 * optional server stack trace text. All constructors end in the six-argument one, which stores the
 * values as given. setErrorMessage fills the placeholders and marks the exception translated;
 * before that getErrorMessage returns null. getException and printStackTrace prefer the cause,
 * then the stored trace text, then this exception.
 */
package com.lanlaria.safe.exceptions;

import java.io.PrintWriter;
import java.util.regex.Matcher;

public class SafeException extends Exception
{

	//define internal version ID
    private static final String INTERNALVERSION = "1.3";	
	
	private long  errorCode;
	private String translatedMessage;
	/**
	 * Not handed to the Exception constructor; getException and both printStackTrace methods read
	 * it from here.
	 */
	private Throwable ex;
	private int callID;
	private String[] replaceMsg;
	private String stackTrace;
	private String callName;
	private String m_className;
	private boolean m_translated = false;
	
	/**
	 * Constructor with default settings
	 * @param errorID
	 * @param errMessage
	 * @param ex
	 */
	public SafeException(long errorID, String errMessage, Throwable ex)
	{
		// Chains through the four-argument constructor to the six-argument one, giving call ID 0
		// and no trace text.
		this(errorID, errMessage, null, ex);
	}
	
	/**
	 * Constructor with specifying CallID
	 * @param errorID
	 * @param errMessage
	 * @param ex
	 * @param callID
	 */
	public SafeException(long errorID, String errMessage, Throwable ex, int callID)
	{
		this(errorID, errMessage, null, ex, callID);
	}

	public SafeException(long errorID, String errMessage, String[] replaceValues, Throwable ex)
	{
		this(errorID, errMessage, replaceValues, ex, 0, null);
	}

	public SafeException(long errorID, String errMessage, String[] replaceValues, 
					Throwable ex, int callID)
	{
		this(errorID, errMessage, replaceValues, ex, callID, null);
	}
	
	public SafeException(long errorID, String errMessage, String[] replaceValues, 
					Throwable ex, int callID, String stackTrace)
	{
		super(errMessage);
		errorCode = errorID;
		this.ex = ex;
		this.callID = callID;
		this.replaceMsg = replaceValues;
		this.stackTrace = stackTrace;
	}
	
	public String getErrorMessage()
	{
		return translatedMessage;
	}
	
	public String[] getReplaceValues()
	{
		return this.replaceMsg;
	}
	
	public long getErrorCode()
	{
		return errorCode;
	}
	
	public int getCallID()
	{
		return this.callID;
	}
	
	public void setTranslated(boolean translated)
	{
		this.m_translated = translated;
	}
	
	public boolean isTranslated()
	{
		return m_translated;
	}

    public void setOverrideClassName(String className)
    {
        this.m_className = className;
    }
    
    public String getOverrideClassName()
    {
        return this.m_className;
    }
    
	public void setCallID(int callID)
	{
		this.callID = callID;
	}
	
	public void setCallName(String callName)
	{
		this.callName = callName;
	}
	
	public String getCallName()
	{
		return this.callName;
	}
	
	public Throwable getException()
	{
		
		// With no cause the exception stands for itself, so this never returns null.
		if (ex == null)
		{
			return this;
		}
		return ex;
	}
	
	/**
	 * Pass i replaces the first "$" plus (i+1) with value i, quoted so "$" and "\" stay literal; a
	 * null value becomes a marker. Example: "Call $1 failed on $2" with {"job", null} gives "Call
	 * job failed on [ parameter $2 = null ]". Inserted text is searched by later passes.
	 */
	public void setErrorMessage(String translatedMessage)
	{
		String msg = translatedMessage;
		
        //replace the place holder for values
        if ((msg != null) && (replaceMsg != null))
        {
        	for (int i=0; i < replaceMsg.length; i++)
        	{
        		String regex = "\\$" + (i+1);  //$1, $2...
        		String replace = null;
        		if (replaceMsg[i] == null)
        		{
        			replace = "[ parameter \\$" + (i+1) + " = null ]";
        		}
        		else
        		{
	        		//allows special characters to be used in messages
	        		replace = Matcher.quoteReplacement(replaceMsg[i]);
        		}
        		
        		msg = msg.replaceFirst(regex, replace);
        	}
        }
		
		this.translatedMessage = msg;		
		// Set even when the message is null, so isTranslated does not promise a non-null
		// getErrorMessage.
		m_translated = true;
	}
	
    public void printStackTrace(PrintWriter pw) 
    {
	    // A cause's trace replaces this exception's own, and only the other two branches flush pw
	    // here.
	    if (this.ex != null)
	    {
	        this.ex.printStackTrace(pw);
	    }
        else if (stackTrace != null)
        {
            //Output stack trace from the server
            pw.println(this.stackTrace);
            pw.flush();            
        }
	    else
	    {
	        super.printStackTrace(pw);
			pw.flush();
	    }
	}
	
	public void printStackTrace()
	{
		if (this.ex != null)
		{
			ex.printStackTrace();
		}
		else if (stackTrace != null)
		{
			System.err.println(this.stackTrace);
		}
		else
		{
			super.printStackTrace();
		}
	}
}
