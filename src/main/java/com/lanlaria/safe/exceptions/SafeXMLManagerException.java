/*
 * SafeException subclass with no fields; the constructors exist only to pass their values up to
 * the superclass.
 */
package com.lanlaria.safe.exceptions;

public class SafeXMLManagerException extends SafeException {

    /**
     * The cause is restricted to Exception.
     */
    public SafeXMLManagerException(long errorCode, String errorMessage, Exception ex) {
        super(errorCode, errorMessage, ex);
    }

    public SafeXMLManagerException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) {
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
