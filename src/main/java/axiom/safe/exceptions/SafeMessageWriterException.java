/*
 * Declares an exception type that extends the base SafeException directly, with two forwarding
 * constructors.
 */
package axiom.safe.exceptions;

public class SafeMessageWriterException extends com.lanlaria.safe.exceptions.SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public SafeMessageWriterException(long errorCode, String errorMessage, Throwable ex){
        // Accepts any Throwable as the cause, Errors included, and forwards it with the code and
        // message.
        super(errorCode, errorMessage, ex);
    }

    public SafeMessageWriterException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID,
        String stackTrace){

        // All six arguments reach the base constructor unchanged.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }
}
