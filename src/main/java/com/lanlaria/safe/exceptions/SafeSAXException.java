/*
 * Separately catchable SafeException subtype; the constructors delegate their arguments to super
 * without changing them.
 */
package com.lanlaria.safe.exceptions;

public class SafeSAXException extends SafeException {

    /**
     * Accepts any Throwable cause.
     */
    public SafeSAXException(long errorCode, String errorMessage, Throwable ex) {
        super(errorCode, errorMessage, ex);
    }

    public SafeSAXException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) {
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
