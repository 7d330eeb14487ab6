/*
 * SafeException subtype with no added state; both constructors pass their arguments to super so
 * callers can catch it by type.
 */
package com.lanlaria.safe.exceptions;

public class UnavailableResourceException extends SafeException { 

    
    /**
     * Only an Exception cause is accepted.
     */
    public UnavailableResourceException(long errorCode, String errorMessage, Exception ex) {
        super(errorCode, errorMessage, ex);
    }
    
    public UnavailableResourceException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) {
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
