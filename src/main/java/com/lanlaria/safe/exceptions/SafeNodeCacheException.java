/*
 * Adds no fields or logic to SafeException; both constructors hand every argument straight to the
 * matching superclass constructor.
 */
package com.lanlaria.safe.exceptions;

public class SafeNodeCacheException extends SafeException {

    /**
     * The cause may be any Throwable.
     */
    public SafeNodeCacheException(long errorCode, String errorMessage, Throwable ex) {
        super(errorCode, errorMessage, ex);
    }

    public SafeNodeCacheException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) {
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
