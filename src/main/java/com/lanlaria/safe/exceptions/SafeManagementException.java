/*
 * SafeException subtype with no state of its own; the short constructor takes an Exception cause,
 * the long one a Throwable plus call details.
 */
package com.lanlaria.safe.exceptions;

public class SafeManagementException extends SafeException
{
	public SafeManagementException(long errorID, String errMessage, Exception ex)
	{
		super(errorID,errMessage, ex);
	}
	
	public SafeManagementException(long errorID, String errMessage, String[] replaceValues, 
			Throwable ex, int callID, String stackTrace)
	{
		super(errorID, errMessage, replaceValues, ex, callID, stackTrace);
	}
}
