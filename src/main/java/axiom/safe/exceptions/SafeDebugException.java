/*
 * Builds on this package's SafeException rather than the base class, so three-argument
 * construction picks up its null replaceMsg default.
 */
package axiom.safe.exceptions;

public class SafeDebugException extends SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public SafeDebugException(long errorCode, String errorMessage, Exception ex){
        // Reaches the base through the local SafeException(long, String, Throwable).
        super(errorCode, errorMessage, ex);
    }

    public SafeDebugException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID,
        String stackTrace){

        // Goes to the local six-argument constructor, which forwards everything.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }
}
