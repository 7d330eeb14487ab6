/*
 * SafeException subtype whose three constructors only delegate to super, giving it a type that
 * callers can catch separately.
 */
package com.lanlaria.safe.exceptions;

public class SafeWorkerException extends SafeException {

    public SafeWorkerException(long errorCode, String errorMessage, Exception ex) {
        super(errorCode, errorMessage, ex);
    }

    /**
     * An Exception argument binds to the overload above because Exception is the more specific
     * type, and so does a literal null; other Throwables, such as Errors, arrive here.
     */
    public SafeWorkerException(long errorCode, String errorMessage, Throwable ex) {
        super(errorCode, errorMessage, ex);
    }

    public SafeWorkerException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) {
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
