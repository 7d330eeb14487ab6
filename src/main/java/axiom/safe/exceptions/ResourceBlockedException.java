/*
 * Declares an exception type that extends the base SafeException directly and carries no extra
 * state.
 */
package axiom.safe.exceptions;

public class ResourceBlockedException extends com.lanlaria.safe.exceptions.SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public ResourceBlockedException(long errorCode, String errorMessage, Exception ex){
        // The code, message and cause are forwarded without change.
        super(errorCode, errorMessage, ex);
    }

    public ResourceBlockedException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID,
        String stackTrace){

        // All six arguments go to the base constructor in their given order.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }
}
