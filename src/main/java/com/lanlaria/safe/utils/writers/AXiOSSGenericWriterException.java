/*
 * Wraps writer failures in a SafeException with an error code, a message and a cause, or with the
 * fuller set of replacement text, call id and stack trace.
 */
package com.lanlaria.safe.utils.writers;

import com.lanlaria.safe.exceptions.SafeException;

public class AXiOSSGenericWriterException extends SafeException{
	public AXiOSSGenericWriterException(long errorCode, String errorMessage, Throwable ex) {
		super(errorCode, errorMessage, ex);
	}
	
	public AXiOSSGenericWriterException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) { 
		 super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
	} 


}
