/*
 * SafeException subtype with no fields; both constructors pass their arguments through unchanged
 * so it can be caught separately.
 */
package com.lanlaria.safe.exceptions;

public class SafeResourceException extends SafeException {

    /**
     * Only an Exception is accepted as cause.
     */
    public SafeResourceException(long errorCode, String errorMessage, Exception ex) {
        super(errorCode, errorMessage, ex);
    }

    public SafeResourceException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) {
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
