package com.lanlaria.safe.api.exceptions;

/**
 * This class describes the Exception that might be thrown if 
 * a system error has occurred.
 *
 */
public class SafeAPIException extends Exception
{

    /**
     * Constructs an exception object.
     *
     * @param message the error message
     */
    public SafeAPIException(final String message) {
        // Only a message is kept, with no error code or cause.
        super(message);
    } 
    
}
