package com.lanlaria.safe.api.exceptions;

import java.io.PrintWriter;

/** Exception thrown by the SafeAPI proxy if an error occurs on the 
 * server
 *
 */
public class SafeAPIProxyException extends Exception
{
     private String m_stackTrace;
     private String m_errorMessage;
     private String m_errorClass; 
     private long m_errorCode;
     public SafeAPIProxyException(long errorCode,String e, String errorClass,String stackTrace)
     {
        // The message also goes to the base class, so getMessage returns the server message.
        super(e);  
        m_errorCode = errorCode;
        m_errorMessage= e;
        m_errorClass = errorClass;
        m_stackTrace = stackTrace;                  
     }

   /**
    *Get error class that caused the exception. 
    *@return String containing class that caused exception on server
    */
   public String getRaiseByClassName()
   {
      return m_errorClass;
   }

   /**
    *Get error code returned by proxy function
    *@return Long with error code
    */ 
   public long getSafeErrorCode()
   {
      return m_errorCode;
   }
   
   /**
    * Print server stack trace.
    * @param pw PrintWriter
    */
   public void printStackTrace(PrintWriter pw)
   {
       // The server trace is printed first, before the local trace of this proxy exception.
       pw.println(m_stackTrace);
       pw.println("raised from :");
       super.printStackTrace(pw);
       // The writer is flushed here and left open for the caller.
       pw.flush();
   }
   
   /**
    * Print server stack trace.
    */
   public void printStackTrace()
   {
      System.err.println(m_stackTrace);
      System.err.println("raised from :");
      super.printStackTrace();
   }
}
