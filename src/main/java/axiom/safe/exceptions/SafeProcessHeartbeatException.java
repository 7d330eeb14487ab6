/*
 * Declares an exception type that extends the base SafeException directly and offers a three-,
 * four- and six-argument form, each forwarding straight to it.
 */
package axiom.safe.exceptions;

public class SafeProcessHeartbeatException extends com.lanlaria.safe.exceptions.SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public SafeProcessHeartbeatException(long errorCode, String errorMessage, Exception ex){
        // The Exception cause, code and message are forwarded as given.
        super(errorCode, errorMessage, ex);
    }

    public SafeProcessHeartbeatException(long errorCode, String errorMessage, String[] replace, Exception ex){
        // Lets a caller supply a replace array without a callID or stack trace, using the base
        // four-argument constructor.
        super(errorCode, errorMessage, replace, ex);
    }

    public SafeProcessHeartbeatException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID,
        String stackTrace){

        // All six arguments are passed through in order.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }
}
