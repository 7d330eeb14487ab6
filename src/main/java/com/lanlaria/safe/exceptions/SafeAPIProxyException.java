package com.lanlaria.safe.exceptions;

import java.io.PrintWriter;

public class SafeAPIProxyException extends Exception
{
	
	
//Used for transferring exception information back to the
//API user when an exception has been thrown by the server.
/******************************************************************************
 * @attribute m_errorMessage; The assocaited error Message.
 * @attribute m_errorCode; The assocaited error code.
 * @attribute m_errorClass; The assocaited class where the exception occurred.
 * @attribute m_stackTrace; The assocaited server stack trace.
 *****************************************************************************/
 
    private String m_errorMessage = null;
    private String m_errorClass = null;
    private String m_stackTrace = null;
           
    /**
     * This is the error code from the server, kept apart from the local message. m_errorMessage
     * holds the same text that is passed to super.
     */
    private long m_errorCode;
    //****************************************************************//
    // Constructors.                                                  //
    //****************************************************************//
    public SafeAPIProxyException(long errorCode, String message, String errorClass, String stackTrace)
    {
        super(message);
		m_errorCode = errorCode;
		m_errorMessage = message;
        m_errorClass = errorClass;
        m_stackTrace = stackTrace;
    }


    public String getRaiseByClassName()
    {
        return m_errorClass;
    }

	public long getSafeErrorCode()
	{
		return m_errorCode;
	}

    /**
     * The server trace is printed first and the local trace second. A null server trace prints as
     * the word "null".
     */
    public void printStackTrace(PrintWriter pw)
    {
        // Firstly output the stack trace from the server
        pw.println(m_stackTrace);
                        
        // Now any stack trace where the exception was instantiated.
        pw.println("raised from :");
        super.printStackTrace(pw);
                
        pw.flush();
    }

    /**
     * Both parts go to System.err, server text first. If no server trace was given, the word
     * "null" is printed in its place.
     */
    public void printStackTrace()
    {
        // Firstly output the stack trace from the server
        System.err.println(m_stackTrace);
        		
        // Now any stack trace where the exception was instantiated.
        System.err.println("raised from :");
        super.printStackTrace();
 

}
}
