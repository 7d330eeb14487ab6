/*
 * SafeException subtype passing all arguments straight to SafeException; the three-argument form
 * takes an Exception cause and leaves the call ID at 0.
 */
package com.lanlaria.safe.exceptions;

public class LogException extends SafeException
{
	public LogException(long errorID, String errMessage, Exception ex)
	{
		super(errorID,errMessage, ex);
	}
	public LogException(long errorID, String errMessage, String[] replaceValues, 
			Throwable ex, int callID, String stackTrace)
	{
		super(errorID, errMessage, replaceValues, ex, callID, stackTrace);
	}
	
	
}
