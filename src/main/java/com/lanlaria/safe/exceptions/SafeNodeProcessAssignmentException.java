/*
 * SafeException subtype without fields or overrides; both constructors simply pass their arguments
 * to the superclass.
 */
package com.lanlaria.safe.exceptions;

public class SafeNodeProcessAssignmentException extends SafeException {

    public SafeNodeProcessAssignmentException(long errorCode, String errorMessage, Exception ex) {
        super(errorCode, errorMessage, ex);
    }

    /**
     * The wider form lets the cause be any Throwable and adds replaceMsg, callID and stackTrace,
     * all handed to SafeException as given.
     */
    public SafeNodeProcessAssignmentException(long errorCode, String msg, String[] replaceMsg, Throwable ex, int callID, String stackTrace) {
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
    }
}
