/*
 * Sits between this package's exceptions and the base com.lanlaria.safe.exceptions.SafeException,
 * filling in defaults for arguments a caller leaves out and then delegating. Same-package
 * subclasses that name SafeException without a qualifier resolve to this class.
 */
package axiom.safe.exceptions;

public class SafeException extends com.lanlaria.safe.exceptions.SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public SafeException(long errorCode, String errorMessage, Throwable ex){
        // Supplies a null replaceMsg and calls the base four-argument constructor.
        super(errorCode, errorMessage, null, ex);
    }

    public SafeException(long errorCode, String errorMessage, Throwable ex, int callID){
        // Also forwards callID, this time to the base five-argument constructor.
        super(errorCode, errorMessage, null, ex, callID);
    }

    public SafeException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex){

        // Sets callID to 0 and stackTrace to null, so the call reaches the full six-argument base
        // constructor.
        super(errorCode, msg, replaceMsg, ex, 0, null);
    }

    public SafeException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID){

        // Only stackTrace is defaulted, to null.
        super(errorCode, msg, replaceMsg, ex, callID, null);
    }

    public SafeException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID,
        String stackTrace){

        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }
}
