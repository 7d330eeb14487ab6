package com.lanlaria.safe.functionTemplates;

import com.lanlaria.safe.exceptions.LogException;
import com.lanlaria.safe.exceptions.ParameterException;
import com.lanlaria.safe.exceptions.ResourceException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.objects.Parameter;
import com.lanlaria.safe.objects.Resource;

/**
 * Subclasses implement execute(Parameter[]); execute(Function) first copies the call's resources,
 * parameters, log and call ID into fields, so the getters below only hold data after it has run.
 */
public abstract class UserFunctionTemplate implements UserFunction {
    
    private static final String INTERNALVERSION = "1.2";

    private Resource[] rce = null;
    private Parameter[] params = null;

    private String logging = "";

    private Exception except;

    private int callID;
    
    private String lang;

    /** Set by a subclass's stop() once it has stopped. */
    protected boolean stop = false;
    
    public Object returnData = null;
    
    /** Creates a new instance of UserFunctionTemplate */
    public UserFunctionTemplate() {
    }
    
    /**
     * Executes a function given a Function Object.
     */
    public Object execute(Function func) throws SafeException{
        // Sets the thread's context class loader to the subclass's loader and never restores it,
        // so the calling thread keeps it afterwards.
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        rce = func.getResources();
        except = func.getException();
        callID = func.getCallID();
        params = func.getParameters();
        returnData = func.getResult();
        lang = func.getLang();
        // A null log keeps the current text, so a reused instance carries the earlier call's log
        // forward.
        if (func.getLog() != null){
            logging = func.getLog();
        }
        Object obj = execute(params);
        // The log goes back to func only if execute returns; when it throws, func keeps its old
        // log.
        func.setLog(logging);
        return obj;
    }
    
    /**
     * Returns the result of the function.
     * @return final result of the function.
     */
    public Object getReturnData(){
        return returnData;
    }
    
    
    /**
     * The function that should be run
     * @param param Array of parameters supplied to the function.
     * @return Returns the result of the execution
     */
    abstract public Object execute(Parameter[] param)
    throws SafeException;
    
    /**
     * Stops the function.
     */
    abstract public void stop();
    
    
    /**
     * Adds to the log
     * @param logStr  The string to be added to the log
     */
    public void log(String logStr) throws LogException{
        logging = logging + logStr;
    }
    
    /**
     * Gets the log.
     * @return the combined log.
     */
    public String getLog(){
        return logging;
    }
    

    /**
     * Gets the language the function was invoked over.
     * @return the language the function was invoked over.
     */
    public String getLang(){
        return lang;
    }
         
    /**
     * It checks if the current function was stopped
     * @return if the current function was stopped. 
     */
    public boolean isStopped(){
        return stop;
    }
    
    /**
     * Gets the callID assigned to this call.
     * @return the callID assigned to this call.
     */
    public int getCallID(){
        return callID;
    }
    
    /**
     * Adds to the log with a newline char added.
     * @param logStr The string to be added to the log
     */
    public void logln(String logStr) throws LogException{
        logging = logging + logStr + "\n";
    }
    
    
    /**
     * Gets a resource by its name.
     * @param rceName the name of the resource
     * @return the resource object.
     */
    public Resource getResource(String rceName) throws ResourceException{
        try{
            // First name match wins. A null array, element or name raises NullPointerException,
            // rewrapped below with it as cause.
            for(int i=0; i<rce.length; i++){
                if (rce[i].getName().equals(rceName)){
                    return rce[i];
                }
            }
            throw new ResourceException(2, "Resource not found", null, null);
        }catch (ResourceException rex){
            // Rethrown as is so the not-found error is not wrapped a second time.
            throw rex;
        }catch (Exception ex){
            throw new ResourceException(2, "Resource not found", ex, null);
        }
    }
        
    /**
     * Gets a resouce from the  given index.
     * 
     * @param index the index of the resource in the list;
     * @return the resouce object.
     */
    public Resource getResource(int index) throws ResourceException{
        try{
            // A null array or out-of-range index, e.g. index 3 with three resources, gives
            // ResourceException code 2.
            return rce[index];
        }catch (Exception ex){
            throw new ResourceException(2, "Resource not found", ex, null);
        }
    }
    
    public Exception getFailedException(){
        return except;
    }
    
    /**
     * Gets the parameter based on the value of the parameter name.
     * @param paramName The name of the parameter.
     * @return the parameter.
     */
    public Parameter getParameterByName(String paramName) throws ParameterException{
        return getParameterByName(paramName, params);
    }
    
    /**
     * Gets the parameter based on the value of the parameter name.
     * @param paramName The name of the parameter.
     * @param para The parameters to search.
     * @return the parameter
     */
    public Parameter getParameterByName(String paramName, Parameter[] para) throws ParameterException{
        try{
            // Null entries are skipped and a missing name returns null rather than throwing; only
            // a search failure, such as a null array, raises ParameterException, and its cause is
            // dropped.
            for(int i=0; i< para.length; i++){
                if (para[i] != null){
                    if (paramName.equals(para[i].getName())){
                        return para[i];
                    }
                }
            }
            return null;
        }catch (Exception ex){
            throw new ParameterException(1, "Parameter " + paramName + " not found", null, null);
        }
    }
    
    /**
     * Gets the amount of resources being passed to the function.
     * @return the amount of resources being passed to the function.
     */
    public int getResourceCount(){
        // Throws NullPointerException until execute(Function) has set the resource array.
        return rce.length;
    }
    
    /**
     * Gets the amount of parameters being passed to the function.
     * @return the amount of parameters being passed to the function.
     */
    public int getParameterCount(){
        return params.length;
    }
    
    public abstract int progress();
}
