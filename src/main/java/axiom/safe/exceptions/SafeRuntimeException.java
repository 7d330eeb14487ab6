/*
 * Extends this package's SafeException and, unlike some sibling types, accepts any Throwable as
 * the cause in its short constructor.
 */
package axiom.safe.exceptions;

public class SafeRuntimeException extends SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public SafeRuntimeException(long errorCode, String errorMessage, Throwable ex){
        // A null replaceMsg is added by the local SafeException before the base is called.
        super(errorCode, errorMessage, ex);
    }

    public SafeRuntimeException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID,
        String stackTrace){

        // Passes all six values to the local constructor unchanged.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }

}
