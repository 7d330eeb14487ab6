package com.lanlaria.safe.exceptions;

/**
 * Carries only a message. Unlike SafeException, it has no error code, no cause and no call ID.
 */
public class SafeAPIException extends Exception
{
    

//  General class for the API errors.
    public SafeAPIException(String message)
    {
        super(message);
    }
}
