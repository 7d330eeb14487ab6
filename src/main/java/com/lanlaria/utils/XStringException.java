package com.lanlaria.utils;

/**
 * Thrown by XString when a string operation cannot be done.
 */
public class XStringException extends Exception
{
	public XStringException(String message)
	{
		super(message);
	}
}
