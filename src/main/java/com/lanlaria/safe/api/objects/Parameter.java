package com.lanlaria.safe.api.objects;

/**
 * The API face of a parameter: a named, typed value for a user function.
 * @see com.lanlaria.safe.objects.Parameter
 */
public class Parameter extends com.lanlaria.safe.objects.Parameter
{
	/**
	 * Default constructor
	 */
	public Parameter()
	{
		super();
	}
}
