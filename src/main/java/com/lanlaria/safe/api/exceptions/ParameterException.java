package com.lanlaria.safe.api.exceptions;

import com.lanlaria.safe.api.objects.Parameter;

/**
 * This class describes the Exception that might be thrown if 
 * the resource has failed to load a parameter.
 *
 */
public class ParameterException extends SafeException
{
    /**
     * The source for the error
     */
    private Parameter param;

    /**
     * Construct an exception to be thrown by API function templates.
     *
     * @param errorCode the error code of the exception 
     * @param errorMessage the message also use in for example the debug class 
     * @param ex the exception that caused this exception to be thrown
     * @param param the parameter that caused the failure
     */
    public ParameterException(final long errorCode, final String errorMessage,
                      final Exception ex,
                      final Parameter param)
    {
        // The message is passed without replacement arguments. The failing parameter is stored
        // only by this constructor.
        super(errorCode, errorMessage, ex);
        this.param = param;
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
    public ParameterException(final long errorCode, final String msg,
                      final String[] replaceMsg, final Throwable ex,
                      final int callID, final String stackTrace)
    {
        // This constructor leaves param unset, so getParameter returns null for exceptions built
        // this way.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }

	/**
	 * Method to get the parameter that fails.
	 * @return the parameter
	 */
	public Parameter getParameter() {
		// May be null. The template's parameter lookup passes null for the parameter, and the
		// system constructor never sets it.
		return param;
	}
}
