package com.lanlaria.safe.api.exceptions;

import com.lanlaria.safe.api.objects.Resource;

/**
 * This class describes the Exception that might be thrown if 
 * the resource has failed.
 *
 */
public class ResourceException extends SafeException
{
    /**
     * The source for the error
     */
    private Resource rce;

    /**
     * Construct an exception to be thrown by API function templates.
     *
     * @param errorCode the error code of the exception 
     * @param errorMessage the message also use in for example the debug class 
     * @param ex the exception that caused this exception to be thrown
     * @param rce the source that caused the failure
     */
    public ResourceException(final long errorCode, final String errorMessage,
                      final Exception ex,
                      final Resource rce)
    {
        // Only this constructor records the failing resource. The system constructor leaves rce
        // null.
        super(errorCode, errorMessage, ex);
        this.rce = rce;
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
    public ResourceException(final long errorCode, final String msg,
                      final String[] replaceMsg, final Throwable ex,
                      final int callID, final String stackTrace)
    {
        // Exceptions built here carry no resource, so getResource returns null for them.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }

	/**
	 * Method to get the resource that has failed.
	 * @return a resource object with the details of the resource to 
	 * the user
	 */
	public Resource getResource() {
		// Callers should expect null. The template's resource lookups throw with a null resource
		// both when a name is not found and when an index is out of range.
		return rce;
	}
}
