/*
 * Declares an exception type that extends the base SafeException directly and adds no fields of
 * its own.
 */
package axiom.safe.exceptions;

public class SingleSynchronousCallException extends com.lanlaria.safe.exceptions.SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public SingleSynchronousCallException(long errorCode, String errorMessage, Throwable ex){
        // Accepts any Throwable, Errors included, and forwards it with the code and message.
        super(errorCode, errorMessage, ex);
    }

    public SingleSynchronousCallException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID,
        String stackTrace){

        // Plain six-argument pass-through to the base constructor.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }
}
