/*
 * Declares an exception type that extends the base com.lanlaria.safe.exceptions.SafeException
 * directly and adds no fields of its own.
 */
package axiom.safe.exceptions;

public class LogException extends com.lanlaria.safe.exceptions.SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public LogException(long errorCode, String errorMessage, Exception ex){
        // The code, message and cause go to the base constructor unchanged.
        super(errorCode, errorMessage, ex);
    }

    public LogException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID,
        String stackTrace){

        // All six arguments are passed on in the same order.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }



}
