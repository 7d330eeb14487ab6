/*
 * SafeException subtype with no added state; the short constructor takes any Throwable cause and
 * leaves call ID 0 with no replacement values.
 */
package com.lanlaria.safe.exceptions;

public class SafeJMSException extends SafeException
{
	public SafeJMSException(long errorID, String errMessage, Throwable ex)
	{
		super(errorID,errMessage, ex);
	}
	
	public SafeJMSException(long errorID, String errMessage, String[] replaceValues, 
			Throwable ex, int callID, String stackTrace)
	{
		super(errorID, errMessage, replaceValues, ex, callID, stackTrace);
	}
	
	
}
