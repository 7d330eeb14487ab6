package com.lanlaria.safe.api.exceptions;

/**
 * This class describes the Exception that might be thrown if 
 * the user cannot log.
 *
 */
public class LogException extends SafeException
{
    /**
     * Construct an exception to be thrown by API function templates.
     *
     * @param errorCode the error code of the exception 
     * @param errorMessage the message also use in for example the debug class 
     * @param ex the exception that caused this exception to be thrown
     */
    public LogException(final long errorCode, final String errorMessage,
                      final Exception ex)
    {
        // Passes on only the error code, message and cause. No replacement arguments, call ID or
        // stack trace are given.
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
    public LogException(final long errorCode, final String msg,
                      final String[] replaceMsg, final Throwable ex,
                      final int callID, final String stackTrace)
    {
        // All six values go straight to the base class, so callID and stackTrace keep whatever the
        // caller passes.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
