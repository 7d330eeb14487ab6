package com.lanlaria.safe.api.exceptions;

/**
 * This class describes the Exception that might be thrown if 
 * the syntax for debugging fails.
 *
 */
public class SafeDebugException extends SafeException
{
	/**
    * Construct an exception to be thrown by API function templates.
    *
    * @param errorCode the error code of the exception 
    * @param errorMessage the message also use in for example the debug class 
    * @param ex the exception that caused this exception to be thrown
    */
   public SafeDebugException(final long errorCode, final String errorMessage,
                     final Exception ex)
   {
       // Passes the error code, message and cause to the three-argument parent constructor, which
       // adds null replacement arguments.
       super(errorCode, errorMessage, ex);
   }
   
   /**
    * Construct an exception to be thrown by the system.
    *
    * @param errorCode the error code of the exception 
    * @param msg the message also use in for example the debug class 
    * @param replaceMsg contains arguments parsed into parameter of the msg
    * @param ex the exception that caused this exception to be thrown
    * @param callID the ID of the call that caused the exception to be thrown
    * @param stackTrace the stack trace in a String format, if any
    */
   public SafeDebugException(final long errorCode, final String msg,
                     final String[] replaceMsg, final Throwable ex,
                     final int callID, final String stackTrace)
   {
       // Forwards all six values unchanged, keeping the caller's call ID and stack trace.
       super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
   }
}
