/*
 * SafeException subtype with no added state; the three-argument constructor takes an Exception
 * cause and sets no replacement values or stack trace.
 */
package com.lanlaria.safe.exceptions;

public class SafeFunctionException extends SafeException
{
	public SafeFunctionException(long errorID, String errMessage, Exception ex)
	{
		super(errorID,errMessage, ex);
	}
	
	public SafeFunctionException(long errorID, String errMessage, String[] replaceValues, 
			Throwable ex, int callID, String stackTrace)
	{
		super(errorID, errMessage, replaceValues, ex, callID, stackTrace);
	}

}
