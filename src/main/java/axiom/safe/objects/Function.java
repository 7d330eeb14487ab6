package axiom.safe.objects;

import java.io.Serializable;
import java.util.Vector;

public class Function implements Serializable
{
	private static final String INTERNALVERSION = "1.0.1";
	private String functionName = "";
	private int functionType = Function.FUNCTION;
	private Vector params = new Vector();
	private Vector resources = new Vector();
	private String log;
	private Exception failedException;
	private int callID;
	private String lang;
	// Function Types
	/** constant interpreting the function as a Function */
	public static final int FUNCTION = 0;
	/** constant interpreting the function as a failed exception function */
	public static final int FAIL = 1;
	/** constant interpreting the function as a logging function */
	public static final int LOGGING = 2;
	/** constant interpreting the function as a return function */
	public static final int RETURN = 3;
	/** constant interpreting the function as a System file function */
	public static final int SYSTEM = 4;
	/** constant interpreting the function as a database update function */
	public static final int DATABASE = 5;
	
	/**
	 * sets the exception it originated from.
	 * @param except failed exception
	 */
	public void setException(Exception except)
	{
		failedException = except;
	}
	
	/**
	 * gets the exception it originated from.
	 */
	public Exception getException()
	{
		return failedException;
	}
	
	/**
	 * gets the SAFE Core's call ID.
	 */
	public int getCallID()
	{
		return callID;
	}
	
	/**
	 * sets the SAFE Core's call ID.
	 * @param ID ID of the call
	 */
	public void setCallID(int ID)
	{
		callID = ID;
	}
	
	/**
	 * sets the name of the function.
	 * @param name name of the function
	 */
	public void setFunctionName(String name)
	{
		functionName = name;
	}
	
	/**
	 * sets type of function this is.
	 * @param type type of function this is
	 */
	public void setFunctionType(int type)
	{
		functionType = type;
	}
	
	/**
	 * adds the given parameters to the function.
	 * @param params an array of parameters
	 */
	public void setParameters(Parameter[] params)
	{
		// Appends to the parameters already held and does not replace them; a null array throws
		// NullPointerException.
		for (int i = 0;i < params.length;i++)
			this.params.add(params[i]);
	}
	
	/**
	 * gets the name for the function.
	 * @return the function name
	 */
	public String getFunctionName()
	{
		return functionName;
	}
	
	/**
	 * sets the language.
	 * @param lang language the function is running
	 */
	public void setLang(String lang)
	{
		this.lang = lang;
	}
	
	/**
	 * gets the language the function is running.
	 * @return the language the function is running
	 */
	public String getLang()
	{
		return lang;
	}	
	/**
	 * gets the type of the function.
	 * @return the function type
	 */
	public int getFunctionType()
	{
		return functionType;
	}
	
	/**
	 * gets the parameters for the function.
	 * @return an array of parameters
	 */
	public Parameter[] getParameters()
	{
		return (Parameter[])params.toArray(new Parameter[0]);
	}
	
	/**
	 * adds a parameter to the function.
	 * @param obj parameter to add
	 */
	public void addParameter(Parameter obj)
	{
		params.add(obj);
	}
	
	/**
	 * sets the log.
	 * @param log logging information
	 */
	public void setLog(String log)
	{
		this.log = log;
	}
	
	/**
	 * gets the log.
	 * @return logging information
	 */
	public String getLog()
	{
		return log;
	}
	
	/**
	 * adds the given resources to the function.
	 * @param res an array of resources
	 */
	public void setResources(Resource[] res)
	{
		// Appends like setParameters, so calling it twice keeps both sets of resources.
		for (int i = 0;i < res.length;i++)
			resources.add(res[i]);
	}
	
	/**
	 * gets the resources that the function uses.
	 * @return an array of resources
	 */
	public Resource[] getResources()
	{
		return (Resource[])resources.toArray(new Resource[0]);
	}

	/**
	 * adds the resources for the function to use.
	 * @param obj resource to add
	 */
	public void addResource(Resource obj)
	{
		resources.add(obj);
	}

	/**
	 * prints out the information for the function.
	 * @return output of the information.
	 */
	public String toString()
	{
		String dOut = "Version=" + INTERNALVERSION + "\n";
		
		dOut += "Function Name=" + functionName + "\n";
		dOut += "Func Type=" +
				((functionType == FUNCTION) ? "FUNCTION" :
				(functionType == FAIL) ? "FAILED" :
				(functionType == LOGGING) ? "LOGGING" :
				(functionType == RETURN) ? "RETURN" :
				(functionType == DATABASE) ? "DATABASE" : "SYSTEM") +
				"\n";
					
		//print out parameters
		try
		{
			dOut += "Parameters=" + params.size() + "\n";
		}
		catch (Exception ex)
		{
			dOut += "Parameters : \n";
		}
		//end of parameters print

		//print out resources
		try
		{	
			dOut += "Resources=" + resources.size() + "\n";
		}
		catch (Exception ex)
		{
			dOut += "Resources  : \n";
		}
		//end of the resources
		
		return dOut;
	}
}
