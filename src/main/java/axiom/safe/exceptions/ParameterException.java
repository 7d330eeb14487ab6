/*
 * Carries a Parameter along with the error. Because SafeException is named without a qualifier, it
 * resolves to this package's class rather than the base library class.
 */
package axiom.safe.exceptions;

import axiom.safe.objects.Parameter;

public class ParameterException extends SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public ParameterException(long errorCode, String errorMessage, Exception ex, Parameter parameter){
        // Binds to the local SafeException(long, String, Throwable), which adds a null replaceMsg
        // before calling the base constructor.
        super(errorCode, errorMessage, ex);
        // Kept so that a handler can read the Parameter back through getParameter.
        this.param = parameter;
    }

    public ParameterException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID,
        String stackTrace){

        // This path never sets param, so getParameter returns null for exceptions built with this
        // constructor.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }

    /**~*~*~*~
     * Instance variables
     **~*~*~*/

    private Parameter param;

    /**~*~*~*~
     * Public methods
     **~*~*~*/

    public Parameter getParameter(){return this.param;};

}
