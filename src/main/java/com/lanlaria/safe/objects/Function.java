package com.lanlaria.safe.objects;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

/**
 * The Function class describes the individual tasks that need to be performed in order
* to execute a specific operation.  This informatiion includes the method, parameter and
* resources.  This is a general object.
* 
* @see Parameter
* @see Resource
 */

public class Function implements Serializable, Cloneable
{
	/**
	* internal parameter of the current object data type.
	 */
	private final static String INTERNALVERSION="1.0.2";
	/**
	 * A new Function has an empty name, type FUNCTION and empty parameter and resource lists.
	 */
	private String functionName = "";								//name of the function to execute.
	private int functionType = FUNCTION;						//type of the function, values should be static finals
	private Vector params = new Vector();						//vecor containing the parameters of the function
	private Vector resources = new Vector();				//vector containing the resources required to perform the function
	private String log;																//used to contain logging information
	private Exception failedException;
	private int callID;
	private String lang;
	/**
	 * Transient, so the result is not serialized and is null after deserialization.
	 */
	private transient Object m_result;

	//Function type constants
	public static final int FUNCTION=0;	//signals a Function to call 
	public static final int FAIL=1;			//indicates a failure call
	public static final int LOGGING=2;		//used to call the logger in the engine
	public static final int RETURN=3;		//return call
	public static final int SYSTEM=4;		//system operation
	public static final int DATABASE=5;		//used to perform one or more activities with the database

	/**
	 * After clear the parameter and resource vectors are null. getParameters, getResources,
	 * addParameter, addResource and fullClone then throw NullPointerException until setParameters
	 * and setResources are called again.
	 */
	public void clear()
	{
		failedException = null;
		log = null;
		params = null;
		resources = null;
	}

	public void setException(Exception exception)
	{
		failedException = exception;
	}

	public Exception getException()
	{
		return failedException;
	}

	public int getCallID()
	{
		return callID;
	}

	public void setCallID(int value)
	{
		callID = value;
	}

	public Object getResult()
	{
		return m_result;
	}

	public void setResult(Object value)
	{
		m_result = value;
	}

	/**
	* set the function name
	* @param functionName the value be assign to the internal variable
	* @return none
	 */
	public void setFunctionName(String functionName)
	{
		this.functionName = functionName;
	}

	/**
	* set the functionType
	* @param functionType the value from this class that describe the function type
	* @return none
	 */
	public void setFunctionType(int functionType)
	{
		this.functionType = functionType;
	}

	/**
	* set the parameters of the function
	* @param parameters the value be assign to the internal variable
	* @return none
	 */
	public void setParameters(Parameter[] parameters)
	{
		// The array's contents are copied into a new Vector, so later changes to the passed array
		// are not seen here. A null array throws NullPointerException.
		params = new Vector(Arrays.asList(parameters));
	}

	/**
	* get the set function name
	* @param none
	* @return function name
	 */
	public String getFunctionName()
	{
		return functionName;
	}

	public void setLang(String value)
	{
		lang = value;
	}

	public String getLang()
	{
		return lang;
	}

	/**
	* get the set function type
	* @param none
	* @return the function type number
	 */
	public int getFunctionType()
	{
		return functionType;
	}

	/**
	* get the set parameters
	* @param none
	* @return an array of Parameter objects
	 */
	public Parameter[] getParameters()
	{
		return (Parameter[]) params.toArray(new Parameter[0]);
	}

	/**
	* add a parameter to the vecor
	* @param obj the object to be added to the vector
	* @return none
	 */
	public void addParameter(Parameter obj)
	{
		params.add(obj);
	}

	/*
	 * set the log text
	*/
	public void setLog(String parentLog)
	{
		log = parentLog;
	}

	public String getLog()
	{
		return log;
	}

	/**
	* set the resources
	* @param resources the resource object to be assign to the internal vector
	* @return none
	 */
	public void setResources(Resource[] resources)
	{
		synchronized(resources)
		{
			this.resources = new Vector(Arrays.asList(resources));
		}
	}

	/**
	* get the assigned/set resources
	* @param none
	* @return an array of the resource class that are required for this function
	 */	
	public Resource[] getResources()
	{
		return (Resource[]) resources.toArray(new Resource[0]);
	}

	/**
	* add a resource to the vector
	* @param resource the resource to add to the resource vector
	* @return none
	 */	
	public void addResource(Resource resource)
	{
		synchronized(resources)
		{
			resources.add(resource);
		}
	}

	public String toString()
	{
		// This text repeats INTERNALVERSION and must be changed along with it.
		String dOut = "Version=1.0.2\n";
		dOut += "Function Name=" + functionName + "\n";
		dOut += "Func Type=" + ((functionType==FUNCTION) ? "FUNCTION" : ((functionType==FAIL)?"FAILED":((functionType==LOGGING)?"LOGGING":((functionType==RETURN)?"RETURN":((functionType==DATABASE)?"DATABASE":"SYSTEM")))))+"\n";

		// The sizes are read inside try blocks because clear() leaves both vectors null. In that
		// case the value is printed empty.
		try
		{
			dOut += "Parameters=" + params.size() + "\n";
		}
		catch(Exception e)
		{
			dOut += "Parameters : " + "\n";
		}

		try
		{
			dOut += "Resources=" + resources.size() + "\n";
		}
		catch(Exception e)
		{
			dOut += "Resources  : " + "\n";
		}


		return dOut;
	}

	/**
	 * This is a shallow copy. The copy shares the parameter and resource Vectors with the
	 * original, so adding to one shows in the other.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(CloneNotSupportedException cnse)
		{
			return null;
		}
	}	

	/**
	 * Builds new vectors holding copies of each resource (via fullClone) and each parameter (via
	 * clone). The exception and result objects stay shared with the original.
	 */
	public Object fullClone()
	{
		try
		{
			Function copy = (Function) super.clone();
			Resource[] oldResources = getResources();
			Resource[] newResources = new Resource[oldResources.length];
			for(int r = 0; r < oldResources.length; r++)
			{
				newResources[r] = (Resource) oldResources[r].fullClone();
			}
			copy.setResources(newResources);
	
			Parameter[] oldParams = getParameters();
			Parameter[] newParams = new Parameter[oldParams.length];
			for(int p = 0; p < oldParams.length; p++)
			{
				newParams[p] = (Parameter) oldParams[p].clone();
			}
			copy.setParameters(newParams);

			return copy;
		}
		catch(CloneNotSupportedException cnse)
		{
			return null;
		}
	}	
}
