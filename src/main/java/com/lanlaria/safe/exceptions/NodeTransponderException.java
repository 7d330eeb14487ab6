/*
 * SafeException subtype passing all arguments straight to SafeException; its three-argument form
 * accepts any Throwable cause and leaves the call ID at 0.
 */
package com.lanlaria.safe.exceptions;

public class NodeTransponderException extends SafeException
{
	
	public NodeTransponderException(long errorID, String errMessage, Throwable ex)
	{
		super(errorID,errMessage, ex);
	}
	
	
	public NodeTransponderException(long errorID, String errMessage, String[] replaceValues, 
			Throwable ex, int callID, String stackTrace)
	{
		super(errorID, errMessage, replaceValues, ex, callID, stackTrace);
	}
	
	
}
