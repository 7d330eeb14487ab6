/*
 * Holds no state beyond SafeException; the two constructors pass every argument through, letting
 * callers catch this type on its own.
 */
package com.lanlaria.safe.exceptions;

public class SafeSystemSettingsException extends SafeException {

    /**
     * Takes any Throwable as cause.
     */
    public SafeSystemSettingsException(long errorCode, String errorMessage, Throwable ex) {
        super(errorCode, errorMessage, ex);
    }

    public SafeSystemSettingsException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) {
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
