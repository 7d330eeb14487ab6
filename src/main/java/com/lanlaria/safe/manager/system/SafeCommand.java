/*
 * Runs system commands carried in a Call. executeSystemCommand finds the first function of type 4
 * and reflectively calls the public method of this class with that function's name, passing the
 * parameter data as arguments. The public methods forward to the resource and queue managers from
 * SystemManager. The constructor writes those managers into static fields shared by every
 * instance, and getCallStat reads the queue manager from there.
 */
package com.lanlaria.safe.manager.system;

import com.lanlaria.safe.exceptions.SafeCommandException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.queue.QueueManager;
import com.lanlaria.safe.manager.resource.ResourceManager;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.objects.Parameter;
import com.lanlaria.safe.objects.Resource;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.XString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public class SafeCommand
{

	private static final String INTERNALVERSION		= "1.2";
	/**
	 * Static, so each new SafeCommand overwrites them; an instance must be constructed before
	 * getCallStat uses queMan.
	 */
	private static ResourceManager rceMan			= null;
	private static QueueManager queMan				= null;
	private Debug  							    db;
	/**
	 * Set to a function's resource only when it has exactly one; otherwise it keeps its previous
	 * value.
	 */
	private Resource rce							= null;

    public SafeCommand() throws SafeException
    {
		rceMan			= SystemManager.INSTANCE.getResourceManager();
		queMan			= SystemManager.INSTANCE.getQueueManager();
		db				= SafeInternalDebug.getDebug(this.getClass());
    }



	//--
	//-- All of these methods are also Base System Commands
	//--
	public void pauseResource(String name) throws SafeException
	{
		// These commands fetch the resource manager from SystemManager on each call rather than
		// using rceMan, and log at level 5.
		db.out("Pausing resource"+name,5);
		SystemManager.INSTANCE.getResourceManager().pauseResource(name);
	}
	public void unPauseResource(String name) throws SafeException
	{
		db.out("Unpausing resource"+name,5);
		SystemManager.INSTANCE.getResourceManager().unPauseResource(name);
	}
	public void blockResource(String name) throws SafeException
	{
		db.out("Blocking resource"+name,5);
		SystemManager.INSTANCE.getResourceManager().blockResource(name);
	}
	public void unBlockResource(String name) throws SafeException
	{
		db.out("Unblocking resource"+name,5);
		SystemManager.INSTANCE.getResourceManager().unBlockResource(name);
		
	}
	public String[] getResourceStat(String name) throws SafeException
	{
		db.out("Resource stats called for resource :"+name,5);
		return SystemManager.INSTANCE.getResourceManager().getResourceInfo(name);
	}
	public String[] getQueueList() throws SafeException
	{
		db.out("Resource list called",5);
		return  SystemManager.INSTANCE.getQueueManager().getQueueList("0","0");
	}
	public String[] getCallStat(String callId) throws SafeException
	{
		db.out("Call stat for calls :"+callId,5);
		//--- get multiple call
		if(callId.indexOf(",")!= -1)
		{
			// A comma list such as 3,7 gives one entry per id, holding that call's stat lines
			// joined by newlines. A non-numeric id throws NumberFormatException.
			Vector v					= new Vector(0);
			String [] str				= null;
			for(int x=0;x<XString.getSubstringCount(callId,",");x++)
			{
				str = queMan.getCallStats(Integer.parseInt(XString.getSubstring(callId,x,",")),true);
				StringBuffer sbuf = new StringBuffer();
				int strLen = str.length;
				// A newline goes between lines but not after the last, so [a, b] becomes a\nb.
				for(int b=0;b<strLen;b++)
					if(b+1 < strLen)
						sbuf.append(str[b]).append("\n");
					else
						sbuf.append(str[b]);
				v.add(sbuf.toString());	
			}
			return (String [])v.toArray(new String [0]);
		}
		// A single id returns the stats array unjoined.
		return  queMan.getCallStats(Integer.parseInt(callId),true);
	}

	/**
	 * Returns the result of the first type 4 function, or null when there is none.
	 */
	public Object executeSystemCommand(Call call) throws SafeException
	{

		try
		{
			db.out("Executing System Request",5);
			Function func			[] = call.getFunctions();
			for(int a=0;a<func.length;a++)
			{
				Object databack				= null;
				db.out("Call function : "+func[a].getFunctionName(),5);
				//-- Functions of type 4 are invoked reflectively on this class
				if(func[a].getFunctionType()==4)
				{
					try
					{
						Method mth			= null;

						if(func[a].getResources() != null && func[a].getResources().length ==1)
						    rce 			= func[a].getResources() [0];
						if(func[a].getParameters() != null)
						{
							Parameter param[]		= func[a].getParameters();
							Class		cls[]		= new Class[param.length];
							Object		obj[]		= new Object[param.length];

							for(int b=0;b<param.length;b++)
							{
								// getMethod needs the exact runtime classes, so String data
								// matches pauseResource(String), but a method declared with a
								// primitive or a supertype is not found. Null data throws
								// NullPointerException, which becomes code 2.
								cls[b]				= param[b].getData().getClass();
								obj[b]				= param[b].getData();
							}
							mth						= getClass().getMethod(func[a].getFunctionName(),cls);
							databack				= mth.invoke(this,obj);
							// Returns after the first type 4 function; any later functions are not
							// run.
							return databack;
						}
						else
						{
							// With no parameters, a no-argument method is called, for example
							// getQueueList.
							mth						= getClass().getMethod(func[a].getFunctionName(),null);
							databack				= mth.invoke(this,null);
							return databack;
						}
					}
					catch(InvocationTargetException iex)
					{
						// A SafeException thrown by the called method is rethrown as it is; any
						// other throwable is wrapped as code 1.
						Throwable t = iex.getTargetException();
						if(t instanceof SafeException)
							throw (SafeException)t;
						else
							throw new SafeCommandException(1L,"Error Invoking method",t);
					}
					catch(Exception ex)
					{
						// Lookup or access failures, such as an unknown function name, become code
						// 2.
						throw new SafeCommandException(2L,"Error executing method "+func[a].getFunctionName(),ex);
					}
				}
			}
			return null;
		}
		catch(SafeException sex)
		{
			// SafeException is rethrown here so the catch below does not wrap it again; anything
			// else becomes code 3.
			throw sex;
		}
		catch(Exception ex)
		{
			throw new SafeCommandException(3L,"Error executing system command",ex);
		}
	}

}
