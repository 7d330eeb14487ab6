/*
 * Although named like an unchecked error, it extends SafeException and only forwards constructor
 * arguments to it.
 */
package com.lanlaria.safe.exceptions;

public class SafeRuntimeException extends SafeException {

    /**
     * Any Throwable can be the cause.
     */
    public SafeRuntimeException(long errorCode, String errorMessage, Throwable ex) {
        super(errorCode, errorMessage, ex);
    }

    public SafeRuntimeException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) {
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
