package com.lanlaria.safe.api.functionTemplates;

import com.lanlaria.safe.api.exceptions.LogException;
import com.lanlaria.safe.api.exceptions.ParameterException;
import com.lanlaria.safe.api.exceptions.ResourceException;
import com.lanlaria.safe.api.exceptions.SafeException;
import com.lanlaria.safe.api.objects.Parameter;
import com.lanlaria.safe.api.objects.Resource;
import com.lanlaria.safe.functionTemplates.UserFunction;
import com.lanlaria.safe.objects.Function;

import java.util.Iterator;
import java.util.Vector;

/**
 * This template should be used to create a
 * User function that can be executed from SAFE.
 *
 */
public abstract class UserFunctionTemplate implements UserFunction {

    /**
     * Holds the version number of this class
     */
    private static final String INTERNALVERSION = "1.2";
    
	/**
     * Is the resources that the call will use 
     */
    private Resource[] rce = null;

    /**
     * The parameters that are given with the call
     */
    private Parameter[] params = null;

    /**
     * Holds the data to be logged
     */
    private String logging = "";

	/**
	 * Holds a possible exception
	 */
    private Exception except;

	/**
	 * Holds the CallID
	 */
	private int callID;

	/**
	 * Holds the language
	 */
	private String lang;

	/**
	 * Has the calls been stopped or not; a subclass's stop() sets it
	 */
	protected boolean stop = false;

	/**
     * Holds the data to return to the server
     */
    public Object returnData = null;


/**************************************************************
 * Functions that are used to execute the call. All of these
 * functions must not be overwriten by the user.
 *************************************************************/
    /**
     * Method to execute the function. It is important NOT to 
     * overwrite this function as it's used by the System to execute
     * the function. If you do overwrite the function your function 
     * will propably not work.
     * 
     * @param func the function object that holds all the data from 
     * Serverside safe
     * @return the result of function call in the shape of an object
     */
    public Object execute(Function func) throws SafeException {
		// Lets code that loads classes through the thread context class loader find classes
		// shipped with this function. The loader stays set on the thread after the call returns.
		Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
    	// All call state is copied into fields before the user code runs, because the getters read
    	// these fields. A null resource or parameter array from func fails here with a
    	// NullPointerException.
    	rce = convertResources(func.getResources());
		except = func.getException();
		callID = func.getCallID();
		params = convertParameters(func.getParameters());
		returnData = func.getResult();
		lang = func.getLang();
	    // When func has no log, the field keeps its current value, which is an empty string on a
	    // new instance.
	    if (func.getLog() != null) {
	    	logging = func.getLog();
	    }
		// The static type of params selects the abstract user method, not the system-parameter
		// overload that returns null.
		Object obj = execute(params);
		// The log is written back only if the user method returns normally. An exception leaves
		// func's log unchanged.
		func.setLog(logging);
		return obj;
	}

    /**
     * Method used to get the data stored in the caller
     *
     * @return an object with the result to return to the server
     */
    public Object getReturnData()
    {
        // Starts as func.getResult() and may be replaced by user code, since the field is public.
        return returnData;
    }

/**************************************************************
 * Functions that will be used in the build-in caller and by 
 * other systems
 *************************************************************/
	/**
	 * This method does nothing. It is here because extending this template it is 
	 * possible to implement the com.lanlaRia.safe.functionTemplates class without
	 * including that class as a dependency
	 * @param params The parameters from the calling Safe task
	 * @return null
	 * @throws com.lanlaria.safe.exceptions.SafeException never
	 */
    public Object execute(com.lanlaria.safe.objects.Parameter[] params) 
		throws com.lanlaria.safe.exceptions.SafeException
	{
		// Always returns null. The execute(Function) entry point never calls this overload.
		return null;
	}

	/**
	 * This is the method you have to overwrite if you want to fill in what
	 * the function actually is going to do. This is what will be run when the
	 * function is going to be executed. The input parameters can be accessed via
	 * the parameter <CODE>params</CODE>. The output of the call is returned via
	 * the return statement of the method.
	 * 
	 * @param params An array holding the parameters that was given for the 
	 * execution of the call
	 * @return An object with the result of this call. This result will be 
	 * returned to SAFE and it will be accessible via the SAFE function 
	 * getResult().
	 */
    public abstract Object execute(Parameter[] params) throws SafeException;

	/**
	 * Logs some useful data for the call. The data will be
	 * logged after the call has completed.
	 *
	 * @param str is the string to log in the log file
	 * @throws LogException if it for some strange reason is not possible to
	 * 		log.
	 */
	public void log(String str) throws LogException {
		// Appends with no separator, so log("a") then log("b") gives "ab". Use logln for one entry
		// per line.
		logging += str;
	}

	/**
	 * Gets the log from the call (Not needed to use function)
	 * @return the logged data.
	 */
	public String getLog() {
		return logging;
	}
	
	/**
     * Get the language the user and passwords are encoded in. 
     * @return The language or null if this is not set.
     */
    public String getLang(){
    	return lang;
    }

	/**
	 * Did the call get stopped or not 
	 * @return <CODE>true</CODE> if the call is stopped and 
	 * <CODE>false</CODE> if it's not stopped.
	 */
	public boolean isStopped() {
		return stop;
	}

	/**
     * Gets the call ID (Not needed to use function).
     * @return the ID of the call.
     */
    public int getCallID() {
        return callID;
    }
/**************************************************************
 * Functions that must be implemented
 *************************************************************/
	/**
	 * Method that is used to stop your call
	 * Tell SAFE when you are stopped, by setting stop to true!
	 */
	public abstract void stop();

	/**
	 * The progress of the call
	 * @return a predefined percent value based on the values decided
	 * by SAFE.
	 */
	public abstract int progress();

	/**
	 * The status of the call
	 * @return the status of the call. The status is displayed in the 
	 * status column for the call in SAFE
	 */
	public abstract String getStatus();

/**************************************************************
 * User accessible functions
 *************************************************************/

	/**
	 * Logs some useful data for the call. The data will be
	 * logged after the call has completed.
	 *
	 * <p>
	 * The given text will be placed on its own line in the log file.
	 *
	 * @param str is the string to log in the log file
	 * @throws LogException if it for some strange reason is not possible to
	 * 		log.
	 */
	public void logln(String str) throws LogException {
	    // Each call adds a trailing newline, so logln("a") then logln("b") gives a, newline, b,
	    // newline.
	    logging += str+"\n";		
	}		

	/**
	 * Retrieve a reference to the named resource for this function.
	 *
	 * @param name specifies the name of the resource
	 * @return The resource if found in local memory.
	 * @throws ResourceException if the resource is not assigned to this
	 * task or getting the resource has failed
	 */
	public Resource getResource(String name) throws ResourceException
	{
	    try {
			// Linear search, so with duplicate names the first match wins. A null resource array,
			// or a resource with a null name, ends in the generic catch below.
			for (int i = 0; i < rce.length; i++) {
				if (rce[i].getName().equals(name))
				{
				    return rce[i];
				}
		    }
		    throw new ResourceException(2,"Resource not found",null,null);
	    }
	    catch (ResourceException rex) {
			// Rethrown as is, so the not-found exception is not wrapped a second time by the catch
			// below.
			throw rex;
		}
		catch (Exception ex) {
			throw new ResourceException(2,"Resource not found", ex, null);
	    }
	}
	
	/**
	 * Retrieve a reference to the indexed resource for this function.
	 *
	 * @param index specifies the index (0,1,...) of the resource.
	 * @return the resource if found in local memory.
	 * @throws ResourceException if getting resource has failed (Should
	 * never happen for this function if you loop through (Max count is found
	 * by using <CODE>getResourceCount()</CODE>).
	 */
	public Resource getResource(int index) throws ResourceException 
	{
		try {
			// A negative or too large index, or a call before execute, is reported as code 2 with
			// the original exception as cause.
			return rce[index];
		}
		catch (Exception ex) {
			throw new ResourceException(2,"Resource not found", ex, null);
		}
	}

	/**
	 * The exception that has occurred.
	 * @return if no exception has occurred it returns null.
	 */
	public Exception getFailedException() {
		return except;
	}

	/**
	 * Get the value of a parameter. If the parameter does not exists
	 * or its value uninitialized.
	 * 
	 * @param paramName is the name of the parameter
	 * @return the value of the parameter if it exists and an initialized value
	 * or null if not.
	 * @thorws ParameterException if the parameter you are looking for dont exist
	 * (won't happen because it returns null, but just to be safe, so no
	 * application crashes!)
	 */
	public Parameter getParameterByName(String paramName) throws ParameterException 
	{
		return getParameterByName(paramName, params);
	}
	
	/**
	 * Get the value of a parameter. If the parameter does not exists
	 * or its value uninitialized.
	 * 
	 * @param paramName is the name of the parameter
	 * @param para the array to search for the parameter.
	 * @return the value of the parameter if it exists and an initialized value
	 * or null if not.
	 * @thorws ParameterException if the parameter you are looking for dont exist
	 * (won't happen because it returns null, but just to be safe, so no
	 * application crashes!)
	 */
	public Parameter getParameterByName(String paramName, Parameter[] para) 
		throws ParameterException 
	{
		try {
			for (int i = 0; i<para.length; i++) {
				// Null entries are skipped, and a missing name returns null rather than throwing.
				if ((para[i] != null) && (paramName.equals(para[i].getName()))) {
					return para[i];
				}
			}
			return null;
		}
		catch (Exception ex) {
			// Reached only on a failure such as a null array, or a null name meeting a non-null
			// entry.
			throw new ParameterException(1, "Parameter "+paramName+" not found",
				null, null);
		}
	}

	/**
	 * How many resources are there set up for this call
	 */
	public int getResourceCount() {
		// Throws NullPointerException before execute has run, because rce is still null.
		return rce.length;
	}

	/**
	 * How many parameter are there for this call (included all uninitialized
	 * parameters such as returns)
	 */
	public int getParameterCount() {
		// Same as getResourceCount: params is null until execute has run.
		return params.length;
	}

/**************************************************************
 * Funtions needed to make templates work
 *************************************************************/
    /**
     * Converts an array of system resources to user resources.
     * @param resource the array to convert
     * @return the converted array
     */
    private Resource[] convertResources(com.lanlaria.safe.objects.Resource[] resource) {
    	// Keeps the order of the system array, so getResource(int) indexes match the server side.
    	Resource[] rce = new Resource[resource.length];
    	for (int i = 0; i<rce.length; i++) {
    		rce[i] = convertResource(resource[i]);	
    	}
    	return rce;    	
    }
    
    /**
     * Converts a system resource to a user resource
     * @param resource the resource to convert
     * @return the converted resource
     */
    private Resource convertResource(com.lanlaria.safe.objects.Resource resource) {
    	// Several fields passed to this constructor are set again below. The setters run after it,
    	// so their values are the ones kept.
    	Resource res = new Resource(resource.getName(),resource.getResourceName(),
    		resource.getServerPort(),resource.getLocalPort(),resource.getProtocol(),
    		resource.getParameters());
    		
		res.setBlocked(resource.isBlocked());
		res.setCallID(resource.getCallID());
		res.setCalls(resource.getCallVector());
		res.setConnections(resource.getConnections());
		res.setConnectTimeOut(resource.getConnectTimeOut());
		res.setGroupPath(resource.getGroupPath());
		res.setID(resource.getID());
		res.setLastAccesed(resource.getLastAccessed());
		res.setLocalPort(resource.getLocalPort());
		res.setMaximumNumberOfConnections(resource.getMaximumNumberOfConnections());
		res.setName(resource.getName());
		res.setNumberConnectRetries(resource.getNumberConnectRetries());
		res.setNumberOfRetries(resource.getNumberOfRetries());
		// Replaces the raw system parameters given to the constructor with converted copies. A
		// null vector fails with a NullPointerException.
		res.setParameters(convertParametersVector(resource.getParameters()));
		res.setParent(resource.getParent());
		res.setPauseable(resource.isPauseable());
		res.setPaused(resource.isPaused());
		res.setProcessID(resource.getProcessID());
		res.setProcessLevel(resource.getProcessLevel());
		res.setProtocol(resource.getProtocol());
		res.setResourceName(resource.getResourceName());
		res.setResponseTimeOut(resource.getResponseTimeOut());
		res.setRetryAt(resource.getRetryAt());
		res.setRetryNumber(resource.getRetryNumber());
		res.setServerPort(resource.getServerPort());
		res.setTimeOut(resource.getTimeOut());
		res.setTimeoutin(resource.getTimeoutin());

    	return res;    	
    }
    
    /**
     * converts a vector of parameters from system parameters to
     * user parameters
     * @param v the vector to convert
     * @return the converted vector
     */
    private Vector convertParametersVector(Vector v) {
    	Vector vn = new Vector();

    	Iterator i = v.iterator();
    	while (i.hasNext()) {
    		// Every element must be a system Parameter, or the cast throws ClassCastException.
    		vn.add(convertParameter((com.lanlaria.safe.objects.Parameter)i.next()));
    	}
    	
    	return vn;
    }
    
    /**
     * Converts an array of system parameters to user parameters
     * @param params the array to be converted
     * @return the converted array
     */
    private Parameter[] convertParameters(com.lanlaria.safe.objects.Parameter[] params) {
	    Parameter[] newParam = new Parameter[params.length];
    	
    	for (int i = 0; i<params.length; i++) {
    		// A null element fails inside convertParameter, so the array must be fully populated.
    		newParam[i] = convertParameter(params[i]);
    	}
    	
    	return newParam;
    }
    
    /**
     * Converts a system parameter to a user parameter
     * @param param the parameter to be converted
     * @return the converted parameter
     */
    private Parameter convertParameter(com.lanlaria.safe.objects.Parameter param) {
    	// Only data, name and type are carried over to the user parameter.
    	Parameter newParam = new Parameter();
    	
    	newParam.setData(param.getData());
    	newParam.setName(param.getName());
    	newParam.setType(param.getType());		
    	
    	return newParam;
    }
}
