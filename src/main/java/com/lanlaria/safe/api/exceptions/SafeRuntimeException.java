package com.lanlaria.safe.api.exceptions;

/**
 * This class describes the Runtime Exception that might be thrown when 
 * an internal error occurs.
 *
 * <P>
 * The class provides two different constructors, one for use
 * in user defined function templates and one for use in
 * system functions.
 *
 * This class brings an extra encapsulation layer between
 * the actual exception that can be thrown and the exception
 * thrown to the user.
 * 
 */
public abstract class SafeRuntimeException
    extends SafeException
{
    /**
     * Construct an exception to be thrown by the system.
     *
     * @param errorCode the error code of the exception 
     * @param msg the message also use in for example the debug class 
     * @param ex the exception that caused this exception to be thrown
     * @param callID the ID of the call that caused the exception to be thrown
     */
    public SafeRuntimeException(final long errorCode, final String msg,
                         final Throwable ex, final int callID)
    {
        // The null literal selects the parent constructor that takes replacement arguments. That
        // one keeps this call ID and adds a null stack trace.
        super(errorCode, msg, null, ex, callID);
    }
    
    /**
     * Construct an exception to be thrown by the system.
     *
     * @param errorCode the error code of the exception 
     * @param msg the message also use in for example the debug class 
     * @param ex the exception that caused this exception to be thrown
     */
    public SafeRuntimeException(final long errorCode, final String msg,
                         final Throwable ex)
    {
        // This resolves to the parent's four-argument constructor with replacement arguments. The
        // exception therefore ends with call ID 0 and no stack trace.
        super(errorCode, msg, null, ex);
    }    
    
    /**
     * Construct an exception to be thrown by the system.
     *
     * @param errorCode the error code of the exception 
     * @param msg the message also use in for example the debug class 
     * @param replaceMsg contains arguments parsed into parameter of the msg
     * @param ex the exception that caused this exception to be thrown
     */
    public SafeRuntimeException(final long errorCode, final String msg,
                         final String[] replaceMsg, final Throwable ex)
    {
        // Call ID 0 and a null stack trace are passed explicitly, the same values the parent's
        // four-argument form uses.
        super(errorCode, msg, replaceMsg, ex, 0, null);
    }

    /**
     * Construct an exception to be thrown by the system.
     *
     * @param errorCode the error code of the exception 
     * @param msg the message also use in for example the debug class 
     * @param replaceMsg contains arguments parsed into parameter of the msg
     * @param ex the exception that caused this exception to be thrown
     * @param callID The identifier of the call where the exception was thrown
     */
    public SafeRuntimeException(final long errorCode, final String msg,
                         final String[] replaceMsg, final Throwable ex,
                         final int callID)
    {
        // Gives the same result as the parent's five-argument constructor: the given call ID with
        // a null stack trace.
        super(errorCode, msg, replaceMsg, ex, callID, null);
    }
    
    /**
     * Construct an exception to be thrown by the system.
     *
     * @param errorCode the error code of the exception 
     * @param msg the message also use in for example the debug class 
     * @param replaceMsg contains arguments parsed into parameter of the msg
     * @param ex the exception that caused this exception to be thrown
     * @param callID The identifier of the call where the exception was thrown
     * @param stackTrace the stack tack in a string format. Note that
     * this only applies to calls from running functions into the running
     * system.
     */                          
    public SafeRuntimeException(final long errorCode, final String msg,
                         final String[] replaceMsg, final Throwable ex,
                         final int callID, final String stackTrace)
    {
        // This class extends SafeException rather than a runtime exception type, so it is checked
        // or unchecked exactly as its parent is.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
