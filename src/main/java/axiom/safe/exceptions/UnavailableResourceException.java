/*
 * Declares an exception type that extends the base SafeException directly and defines only
 * constructors that forward to it.
 */
package axiom.safe.exceptions;

public class UnavailableResourceException extends com.lanlaria.safe.exceptions.SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public UnavailableResourceException(long errorCode, String errorMessage, Exception ex){
        // The cause must be an Exception; code, message and cause are passed on as given.
        super(errorCode, errorMessage, ex);
    }

    public UnavailableResourceException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID,
        String stackTrace){

        // Every argument goes to the base constructor in its original order.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }

}
