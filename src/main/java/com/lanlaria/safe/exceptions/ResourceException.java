/*
 * SafeException subtype that can also carry a Resource object alongside the usual error code,
 * message and cause.
 */
package com.lanlaria.safe.exceptions;

import com.lanlaria.safe.objects.Resource;

public class ResourceException extends SafeException
{
	/**
	 * Set only by the four-argument constructor, so getResource returns null after the
	 * six-argument one.
	 */
	private Resource rce;
	
	public ResourceException(long errorID, String errMessage, Exception ex, Resource rce)
	{
		super(errorID,errMessage, ex);
		this.rce = rce;
	}
	
	public ResourceException(long errorID, String errMessage, String[] replaceValues, 
			Throwable ex, int callID, String stackTrace)
	{
		super(errorID, errMessage, replaceValues, ex, callID, stackTrace);
	}
	
	public Resource getResource()
	{
		return rce;
	}

}
