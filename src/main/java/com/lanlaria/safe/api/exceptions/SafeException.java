package com.lanlaria.safe.api.exceptions;

/**
 * This class describes the Exception that might be thrown by a user from within
 * a the systems.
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
public abstract class SafeException
    extends com.lanlaria.safe.exceptions.SafeException
{
    /**
     * Construct an exception to be thrown by the system.
     *
     * @param errorCode the error code of the exception 
     * @param msg the message also use in for example the debug class 
     * @param ex the exception that caused this exception to be thrown
     * @param callID the ID of the call that caused the exception to be thrown
     */
    public SafeException(final long errorCode, final String msg,
                         final Throwable ex, final int callID)
    {
        // Replacement arguments are passed as null. The call ID given here is kept.
        super(errorCode, msg, null, ex, callID);
    }
    
    /**
     * Construct an exception to be thrown by the system.
     *
     * @param errorCode the error code of the exception 
     * @param msg the message also use in for example the debug class 
     * @param ex the exception that caused this exception to be thrown
     */
    public SafeException(final long errorCode, final String msg,
                         final Throwable ex)
    {
        // Only a null for the replacement arguments is added here. No call ID or stack trace is
        // given.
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
    public SafeException(final long errorCode, final String msg,
                         final String[] replaceMsg, final Throwable ex)
    {
        // When only replacement arguments are supplied, the call ID defaults to 0 and the stack
        // trace to null.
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
    public SafeException(final long errorCode, final String msg,
                         final String[] replaceMsg, final Throwable ex,
                         final int callID)
    {
        // The stack trace is null here. Use the six-argument form to carry a trace from a running
        // function.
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
    public SafeException(final long errorCode, final String msg,
                         final String[] replaceMsg, final Throwable ex,
                         final int callID, final String stackTrace)
    {
        // Every constructor above feeds the same base class, and this is the only one that passes
        // a caller's stack trace through.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
