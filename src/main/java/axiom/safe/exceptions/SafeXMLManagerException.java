/*
 * Declares an exception type that extends the base SafeException directly, with two constructors
 * that forward to it.
 */
package axiom.safe.exceptions;

public class SafeXMLManagerException extends com.lanlaria.safe.exceptions.SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public SafeXMLManagerException(long errorCode, String errorMessage, Exception ex){
        // Only an Exception is accepted as the cause; all three values go to the base as given.
        super(errorCode, errorMessage, ex);
    }

    public SafeXMLManagerException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID,
        String stackTrace){
        // All six arguments are handed to the base constructor unchanged.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }
}
