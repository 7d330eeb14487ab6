/*
 * Carries a Resource along with the error and builds on this package's SafeException, which
 * supplies defaults for the arguments left out.
 */
package axiom.safe.exceptions;

import axiom.safe.objects.Resource;

public class ResourceException extends SafeException {

    /**~*~*~*~
     * Classs constructors
     **~*~*~*/

    public ResourceException(long errorCode, String errorMessage, Exception ex, Resource rce){
        // Resolves to the local three-argument constructor, which passes a null replaceMsg on to
        // the base.
        super(errorCode, errorMessage, ex);
        // Can be read back through getResource.
        this.rce = rce;
    }

    public ResourceException(long errorCode,
        java.lang.String msg,
        java.lang.String[] replaceMsg,
        java.lang.Throwable ex,
        int callID,
        String stackTrace){

        // Leaves rce null, so getResource returns null for exceptions built with this constructor.
        super(errorCode, msg, replaceMsg, ex, callID, stackTrace);
     }

    /**~*~*~*~
     * Instance variables
     **~*~*~*/

    private axiom.safe.objects.Resource rce;

    /**~*~*~*~
     * Public methods
     **~*~*~*/

    public Resource getResource() {
        return rce;
    }

}
