/*
 * Catchable SafeException subtype with no extra logic; both constructors forward their arguments
 * directly.
 */
package com.lanlaria.safe.exceptions;

public class SafeXMLException extends SafeException {

    /**
     * Takes an Exception cause.
     */
    public SafeXMLException(long errorCode, String msg, Exception ex) {
        super(errorCode, msg, ex);
    }

    public SafeXMLException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) {
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
