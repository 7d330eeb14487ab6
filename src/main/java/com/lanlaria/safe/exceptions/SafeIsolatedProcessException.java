/*
 * SafeException subtype adding nothing; its short constructor accepts any Throwable cause, while
 * the six-argument one forwards replacement values, call ID and trace text.
 */
package com.lanlaria.safe.exceptions;

public class SafeIsolatedProcessException extends SafeException
{
	public SafeIsolatedProcessException(long errorID, String errMessage, Throwable ex)
	{
		super(errorID,errMessage, ex);
	}
	
	public SafeIsolatedProcessException(long errorID, String errMessage, String[] replaceValues, 
			Throwable ex, int callID, String stackTrace)
	{
		super(errorID, errMessage, replaceValues, ex, callID, stackTrace);
	}

}
