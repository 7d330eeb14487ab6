package com.lanlaria.safe.exceptions;

import com.lanlaria.safe.objects.Parameter;

/**
 * Used for raising issues with the <code>Parameter</code> object.  Typically used by the API
 * when the user has a problem with the Parameter definition, such as the Parameter being not registered
 * or the user has defined the Parameter definition incorrectly.
 * 
 * @see Parameter
 *
 */
public class ParameterException extends SafeException
{
	/**
	 * Only the four-argument constructor sets this field. An exception built with the six-argument
	 * form returns null from getParameter, so callers must handle null.
	 */
	private Parameter param;
	
	public ParameterException(long errorID, String errMessage, Exception ex, Parameter param)
	{
		super(errorID,errMessage, ex);
		this.param = param;
	}
	
	public ParameterException(long errorID, String errMessage, String[] replaceValues, 
			Throwable ex, int callID, String stackTrace)
	{
		super(errorID, errMessage, replaceValues, ex, callID, stackTrace);
	}
	
	public Parameter getParameter()
	{
		return param;
	}

}
