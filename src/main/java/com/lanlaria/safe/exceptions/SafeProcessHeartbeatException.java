/*
 * SafeException subtype with three delegating constructors and no added behaviour; callers pick
 * one by how much context they hold when raising it.
 */
package com.lanlaria.safe.exceptions;

public class SafeProcessHeartbeatException extends SafeException {

    public SafeProcessHeartbeatException(long errorCode, String errorMessage, Exception ex) {
        super(errorCode, errorMessage, ex);
    }

    /**
     * Adds replacement strings to the basic form and maps onto the four-argument SafeException
     * constructor.
     */
    public SafeProcessHeartbeatException(long errorCode, String errorMessage, String[] replace, Exception ex) {
        super(errorCode, errorMessage, replace, ex);
    }

    public SafeProcessHeartbeatException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) {
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
