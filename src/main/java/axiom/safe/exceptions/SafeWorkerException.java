/*
 * Declares an exception type that extends the base SafeException directly and offers two
 * three-argument forms and a six-argument one, each forwarding to the base.
 */
package axiom.safe.exceptions;

public class SafeWorkerException extends com.lanlaria.safe.exceptions.SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public SafeWorkerException(long errorCode, String errorMessage, Exception ex){
        // Java picks this overload whenever the cause's static type is Exception or a subclass of
        // it, because it is more specific than the Throwable form.
        super(errorCode, errorMessage, ex);
    }

    public SafeWorkerException(long errorCode, String errorMessage, Throwable ex){
        // Receives causes typed as Throwable or Error, which cannot bind to the Exception
        // overload.
        super(errorCode, errorMessage, ex);
    }

    public SafeWorkerException(long errorCode,
    java.lang.String msg,
    java.lang.String[] replaceMsg,
    java.lang.Throwable ex,
    int callID,
    String stackTrace){

        // All six arguments pass through in order.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }
}
