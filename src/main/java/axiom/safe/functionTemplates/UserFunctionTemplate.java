/*
 * Adapts a Function into a call of the subclass's execute(Parameter[]) and gives that code the
 * function's context. execute(Function) copies the resources, failure exception, call ID,
 * parameters, language and any existing log into fields, runs the subclass, then writes the
 * accumulated log back onto the Function. The getters, log methods and lookups read or append to
 * those fields, so they return set values only once execute(Function) has begun.
 */
package axiom.safe.functionTemplates;

import axiom.safe.exceptions.LogException;
import axiom.safe.exceptions.ParameterException;
import axiom.safe.exceptions.ResourceException;
import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Function;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import java.io.PrintWriter;

import javax.naming.InitialContext;

public abstract class UserFunctionTemplate implements UserFunction
{
	private static final String INTERNALVERSION = "1.2";
	private Resource[] rce = null;
	private Parameter[] params = null;
	private String logging = "";
	private Exception except;
	private int callID;
	private String lang;
	private boolean stop = false;
	public Object returnData = null;

	public UserFunctionTemplate()
	{
	}

	public Object execute(Function func) throws SafeException
	{
		// Lookups made during the call then resolve against the loader that loaded the subclass.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

		try
		{
			// Built and discarded; any failure is ignored, so a missing naming environment never
			// stops the call.
			new InitialContext();
		}
		catch (Exception ex)
		{
		}
		rce = func.getResources();
		except = func.getException();
		callID = func.getCallID();
		params = func.getParameters();
		lang = func.getLang();
		// A null log keeps the current text, so on a reused instance earlier output carries into
		// this call.
		if (func.getLog() != null)
			logging = func.getLog();
		// If the subclass throws, the log is not written back to the Function.
		Object obj = execute(params);
		func.setLog(logging);
		return obj;
	}

	public abstract Object execute(Parameter[] p) throws SafeException;

	public void log(String str) throws LogException
	{
		logging += str;
		return;
	}

	public String getLog()
	{
		return logging;
	}

	public String getLang()
	{
		return lang;
	}

	public boolean isStopped()
	{
		return stop;
	}

	public int getCallID()
	{
		return callID;
	}

	public void logln(String str) throws LogException
	{
		logging += str + "\n";
	}

	public void log(PrintWriter pw) throws LogException
	{
	}
	
	public Resource getResource(String name) throws ResourceException
	{
		try
		{
			// Returns the first resource whose name equals the argument; no resources yet, or a
			// null name on a resource, ends in the last catch as code 2 with its cause.
			for (int i = 0;i < rce.length;i++)
			{
				if (rce[i].getName().equals(name))
					return rce[i];
			}
			throw new ResourceException(2L,"Resource not found",null,null);
		}
		catch (ResourceException rex)
		{
			// Rethrown as is so the not-found error is not wrapped twice.
			throw rex;
		}
		catch (Exception ex)
		{
			throw new ResourceException(2L,"Resource not found",ex,null);
		}
	}
	
	public Resource getResource(int index) throws ResourceException
	{
		try
		{
			return rce[index];
		}
		catch (Exception ex)
		{
			throw new ResourceException(2L,"Resource not found",ex,null);
		}
	}
	
	public Exception getFailedException()
	{
		return except;
	}
	
	public Parameter getParameterByName(String paramName) throws ParameterException
	{
		return getParameterByName(paramName,params);
	}
	
	public Parameter getParameterByName(String paramName,Parameter[] para) throws ParameterException
	{
		try
		{
			// Null entries are skipped and an unmatched name returns null; only an exception, such
			// as a null array or null name, gives ParameterException code 1. Looking up "x" in
			// {null, x} returns the second element.
			for (int i = 0;i < para.length;i++)
			{
				if (para[i] == null)
					continue;
				if (paramName.equals(para[i].getName()))
					return para[i];
			}
			return null;
		}
		catch (Exception ex)
		{
			throw new ParameterException(1L,"Parameter " + paramName + " not found",null,null);
		}
	}
	
	public abstract void stop();
	
	public abstract int progress();
}
