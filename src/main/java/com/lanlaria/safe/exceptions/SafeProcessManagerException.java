/*
 * Subclass of SafeException that only forwards its constructor arguments; it offers the basic,
 * replacement-string and full six-argument forms.
 */
package com.lanlaria.safe.exceptions;

public class SafeProcessManagerException extends SafeException {

    public SafeProcessManagerException(long errorCode, String errorMessage, Exception ex) {
        super(errorCode, errorMessage, ex);
    }

    /**
     * Use this form when message replacements are available but callID and stackTrace are not.
     */
    public SafeProcessManagerException(long errorCode, String errorMessage, String[] replace, Exception ex) {
        super(errorCode, errorMessage, replace, ex);
    }

    public SafeProcessManagerException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) {
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
