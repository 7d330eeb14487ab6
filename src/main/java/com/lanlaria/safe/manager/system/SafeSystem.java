/*
 * Exposes the engine's management operations as public methods on one object. Most forward to the
 * queue, resource, process and node managers reached through SystemManager.INSTANCE, logging
 * through SafeLogger or the debug field. The two executeSystemCommand methods take a command name
 * as data, find a public method of this class by that name and by the runtime classes of the
 * parameter values, invoke it reflectively, and surface failures as SafeException. Because lookup
 * uses the values' classes, command methods declare wrapper types such as Integer and Boolean
 * rather than primitives. The process-wide methods build process IDs from node info or
 * process-list properties before calling the process manager.
 */
package com.lanlaria.safe.manager.system;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeSafeSystemException;
import com.lanlaria.safe.manager.resource.ResourceHTMLHelper;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.objects.Parameter;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.utils.Debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

public class SafeSystem
{

	private static final String INTERNALVERSION = "1.4";

	/**
	 * Debug channel for this class; pause, block, unblock and command dispatch write trace
	 * messages through it.
	 */
	private Debug db = SafeInternalDebug.getDebug(getClass());
	
	public SafeSystem() throws SafeException
	{

	}

	public void stopSafeEngine() throws SafeException
	{
		SafeLogger.log("Safe Engine stopped");

	}
	public void purgeQueueStats() throws SafeException
	{

		SystemManager.INSTANCE.getQueueManager().purgeQueueStats();

	}
	public void startSafeEngine() throws SafeException{

		SafeLogger.log("Safe Engine started");

	}

	public void purgeQueue() throws SafeException
	{
		SafeLogger.log("Queue Purged");
		SystemManager.INSTANCE.getQueueManager().purgeQueue();

	}

	/**
	 * Reachable by command with one Boolean parameter. It logs a different message but makes the
	 * same purgeQueue call as the no-argument version.
	 */
	public void purgeQueue(Boolean killCalls) throws SafeException
	{
		SafeLogger.log("Queue Purged. Calls killed");
		SystemManager.INSTANCE.getQueueManager().purgeQueue();

	}


	public void nudgeQueue() throws SafeException
	{

	}

	public void purgeLoadedResources() throws SafeException
	{
		SystemManager.INSTANCE.getResourceManager().purgeLoadedResources();

	}


	public void resetQueue() throws SafeException 
	{
		SafeLogger.log("Queue Resetted");
	}

	public void removeCall(Integer callID) throws SafeException 
	{
		SafeLogger.log("Call - " + callID + " removed");

		// callID is unboxed, so a null ID throws NullPointerException before the queue manager is
		// reached.
		SystemManager.INSTANCE.getQueueManager().purgeCall(callID.intValue());
	}

	public void killCall(Integer callID) throws SafeException 
	{
		SafeLogger.log("Call - " + callID + " removed");

		SystemManager.INSTANCE.getQueueManager().killCall(callID.intValue());
	}


	public void nudgeCall(Integer callID) throws SafeException
	{
		SafeLogger.log("Call - " + callID + " nudged");

		SystemManager.INSTANCE.getQueueManager().nudgeCall(callID);

	}

	public void purgeResources() throws SafeException
	{
		SafeLogger.log("Resources Purged");

		SystemManager.INSTANCE.getResourceManager().purgeResources();
	}

	public void removeResource(Integer resourceID) throws SafeException
	{
		SafeLogger.log("Resource - " + resourceID + " removed");

	}

	public String[] getResourceInfo(String name) throws SafeException
	{
		return SystemManager.INSTANCE.getResourceManager().getResourceInfo(name);

	}

	public String[] getResourceList() throws SafeException
	{
		return SystemManager.INSTANCE.getResourceManager().getResourceList();

	}

	public String getAllResources() throws SafeException
	{
		return SystemManager.INSTANCE.getResourceManager().getAllResourcesAsXML();
	}

	public String[] getAllResourcesManagement() throws SafeException
	{
		return SystemManager.INSTANCE.getResourceManager().getAllResourcesAsString();
	}

	public Properties getQueueInfo() throws SafeException
	{
		return SystemManager.INSTANCE.getQueueManager().getManagerInfo();

	}

	public String[] getQueueList(String filter , String order) throws SafeException
	{
		return SystemManager.INSTANCE.getQueueManager().getQueueList( filter , order );
	}

	public String[] getQueueList() throws SafeException
	{
		// Passes "0" for both filter and order; the queue manager decides what they select.
		return getQueueList( "0" , "0" );

	}

	public String[] getWorkerInfo() throws SafeException
	{

		return null;
	}

	public Properties getProcessInfo() throws SafeException
	{

		return SystemManager.INSTANCE.getProcessManager().getManagerInfo();
	}

	public String[] getWorkerList() throws SafeException
	{

		return null;
	}

	public String[] getLimboList() throws SafeException
	{

		return null;
	}

	/**
	 * This method should return a list of the processes currently managed by the system.
	 * Each of the items in the Properties array should contain details about a specific 
	 * process.
	 * 
	 */
	public Properties[] getProcessList() throws SafeException
	{

		return SystemManager.INSTANCE.getProcessManager().getProcessList();
	}

	/**
	 * Returns a list of properties about a specific process
	 * 
	 * @param processID unique ID of the process
	 */
	public Properties getProcessStats(String processID) throws SafeException
	{

		Properties[] stats = SystemManager.INSTANCE.getProcessManager().getProcessStats(processID);

		// Only the first Properties of the returned array is used; a null array gives null.
		if(stats != null)
			return stats[0];
		else
			return null;
	}

	public String[] getProcessIDList() throws SafeException
	{
		return SystemManager.INSTANCE.getProcessManager().getProcessIDList();
	}


	public void startUpAllProcesses() throws SafeException {

		//Get the nodes
		String[] nodes = SystemManager.INSTANCE.getNodeManager().getNodeIDs();

		//For each node
		for(int i=0;i<nodes.length;i++)
		{
			//Get the processes
			Properties props = SystemManager.INSTANCE.getNodeManager().getNodeInfo(nodes[i]);

			if(props != null)
			{
				// Node info is read as two entries per process, so size()/2 processes are visited,
				// with IDs read from keys 0:id, 1:id and so on. For example, six entries visit
				// j=0..2.
				for(int j=0;j<props.size()/2;j++)
				{
					//Get the node-process ID
					String pid = nodes[i] + ":0:" + props.getProperty(j + ":id");
					//Check that it isnt already started
					if(!SystemManager.INSTANCE.getProcessManager().isStarted(pid))
					{
						//Start it up
						SystemManager.INSTANCE.getProcessManager().startUpProcess(pid);
					}
				}
			}
		}
	}


	public void restartAllProcsses() throws SafeException {

		// Get list of processes.
		Properties[]  prop  = SystemManager.INSTANCE.getProcessManager().getProcessList();

		//For each process
		for(int i=0; i<prop.length; i++ )
		{
			// Each ID joins the entry's 0NodeID and 0PseudoID properties with a colon.
			String pid = prop[i].getProperty("0NodeID") + ":" + prop[i].getProperty("0PseudoID");
			SystemManager.INSTANCE.getProcessManager().restartProcess(pid);
		}
	}


	public void shutDownAllProcesses(Boolean kind) throws SafeException {

		// Get list of processes.
		Properties[]  prop  = SystemManager.INSTANCE.getProcessManager().getProcessList();

		//For each process
		for(int i=0; i<prop.length; i++ )
		{
			String pid = prop[i].getProperty("0NodeID") + ":" + prop[i].getProperty("0PseudoID");

			// kind chooses the stop mode: true calls shutdownProcess and false calls killProcess;
			// a null Boolean fails on unboxing.
			if( kind )
			{
				SystemManager.INSTANCE.getProcessManager().shutdownProcess(pid);
			}else{
				SystemManager.INSTANCE.getProcessManager().killProcess(pid);
			}
		}
	}


	public boolean allProcessesDown() throws SafeException {

		// Starts true, so no nodes, or nodes without info, count as all down. The loop keeps going
		// after a started process is found, and the result stays false.
		boolean down = true;

		//Get the nodes
		String[] nodes = SystemManager.INSTANCE.getNodeManager().getNodeIDs();

		//For each node
		for(int i=0;i<nodes.length;i++)
		{
			Properties props = SystemManager.INSTANCE.getNodeManager().getNodeInfo(nodes[i]);

			if(props != null)
			{
				for(int j=0;j<props.size()/2;j++)
				{
					//Get the node-process ID
					String pid = nodes[i] + ":" + props.getProperty(j + ":id");

					if(SystemManager.INSTANCE.getProcessManager().isStarted(pid))
						down=false; 
				}
			}
		}
		return down;

	}


	public Properties getParameters() throws SafeException
	{
		return SystemManager.INSTANCE.getSysProps();
	}

	public void setUserSysKey(String usrname) throws SafeException {

		// Only prints the name to standard output.
		System.out.println(usrname);

	}

	public Properties getSystemStats() throws SafeException
	{
		Properties prop = new Properties();
		// Values are JVM heap byte counts from Runtime, and used is total minus free, so total
		// 64000 and free 24000 give 40000. The two reads are separate calls.
		long fm = Runtime.getRuntime().freeMemory();
		long tm = Runtime.getRuntime().totalMemory();
		long um = tm - fm;


		prop.setProperty("totalmemory",String.valueOf(tm));//Total
		prop.setProperty("freememory",String.valueOf(fm));//Free
		prop.setProperty("usedmemory",String.valueOf(um));//Used

		return prop;
	}

	/**
	 * Get all the system stats
	 */
	public String getSystemStatsAsXML() throws SafeException
	{
		// Builds a SAFE/RETURN document with one MANAGER element each for SYSTEM, QUEUE, PROCESS,
		// NODE and RESOURCE, in that order, each holding DATA elements named by property.
		StringBuffer sbuf = new StringBuffer();

		sbuf.append("<SAFE>\n");
		sbuf.append("  <RETURN>\n");

		// System 
		sbuf.append("    <MANAGER NAME=\"SYSTEM\">\n");
		long fm = Runtime.getRuntime().freeMemory();
		long tm = Runtime.getRuntime().totalMemory();
		long um = tm - fm;

		sbuf.append("      <DATA NAME=\"totalmemory\">").append(String.valueOf(tm)).append("</DATA>\n");
		sbuf.append("      <DATA NAME=\"freememory\">").append(String.valueOf(fm)).append("</DATA>\n");
		sbuf.append("      <DATA NAME=\"usedmemory\">").append(String.valueOf(um)).append("</DATA>\n");
		sbuf.append("    </MANAGER>\n");

		// Queue
		Properties prop = getQueueInfo();
		sbuf.append("    <MANAGER NAME=\"QUEUE\">\n");
		// Every property name becomes one DATA element. getProperty(s,"NULL") writes the text NULL
		// when the name has no String value.
		for( Enumeration e = prop.propertyNames(); e.hasMoreElements(); ){
			sbuf.append("      <DATA NAME=\"");
			String s = (String)e.nextElement(); 
			sbuf.append(s).append("\">").append(prop.getProperty(s,"NULL")).append("</DATA>\n"); 
		}
		sbuf.append("    </MANAGER>\n");

		// Process
		prop = getProcessInfo();
		sbuf.append("    <MANAGER NAME=\"PROCESS\">\n");
		for( Enumeration e = prop.propertyNames(); e.hasMoreElements(); ){
			sbuf.append("      <DATA NAME=\"");
			String s = (String)e.nextElement(); 
			sbuf.append(s).append("\">").append(prop.getProperty(s,"NULL")).append("</DATA>\n"); 
		}
		sbuf.append("    </MANAGER>\n");

		// Node
		prop = SystemManager.INSTANCE.getNodeManager().getManagerInfo();
		sbuf.append("    <MANAGER NAME=\"NODE\">\n");
		for( Enumeration e = prop.propertyNames(); e.hasMoreElements(); ){
			sbuf.append("      <DATA NAME=\"");
			String s = (String)e.nextElement(); 
			sbuf.append(s).append("\">").append(prop.getProperty(s,"NULL")).append("</DATA>\n"); 
		}
		sbuf.append("    </MANAGER>\n");

		// Resource
		prop = ResourceHTMLHelper.getResourceStatsAsProperties();
		// Resource figures come from ResourceHTMLHelper rather than the resource manager.
		sbuf.append("    <MANAGER NAME=\"RESOURCE\">\n");
		for( Enumeration e = prop.propertyNames(); e.hasMoreElements(); ){
			sbuf.append("      <DATA NAME=\"");
			String s = (String)e.nextElement(); 
			sbuf.append(s).append("\">").append(prop.getProperty(s,"NULL")).append("</DATA>\n"); 
		}
		sbuf.append("    </MANAGER>\n");

		// End close
		sbuf.append("  </RETURN>\n");
		sbuf.append("</SAFE>\n");

		return sbuf.toString();
	}

	public void resetAllUsersSysKey() throws SafeException
	{

	}

	public void pauseResource(String name) throws SafeException
	{
		db.out("Pausing the resource",5);

		SystemManager.INSTANCE.getResourceManager().pauseResource(name);

	}

	public void unPauseResource(String name) throws SafeException
	{

		SystemManager.INSTANCE.getResourceManager().unPauseResource(name);

	}

	public void blockResource(final String name) throws SafeException
	{
		db.out("Blocking access to resource",5);

		SystemManager.INSTANCE.getResourceManager().blockResource(name);

	}

	public void unBlockResource(final String name) throws SafeException
	{
		db.out("Unblocking access to resource",5);

		SystemManager.INSTANCE.getResourceManager().unBlockResource(name);

	}

	public void purgeResource(final String name) throws SafeException
	{
	}

	public String getWorkerExtraInfo(Integer workerID) throws SafeException
	{

		return null;

	}

	public void changeWorkerDebug(Integer workerID) throws SafeException
	{

	}

	//Convert the properties into an array of name=value strings
	public String[] toStringArray(Properties prop) throws SafeException
	{
		try
		{
			// The array is sized from size() and filled by walking keys(), so each direct entry
			// becomes one name=value string in whatever order the enumeration yields. The strings
			// match the name=value form that SafeHTMLHelper.getInfo splits on '='.
			String[] result = new String[prop.size()];
			String paraName = "";

			int i=0;

			for(Enumeration paraEnu = prop.keys();paraEnu.hasMoreElements();)
			{
				paraName = (String)paraEnu.nextElement();
				result[i++] = paraName + "=" + prop.getProperty(paraName);
			}

			return result;

		}catch(Exception ex){
			// A non-String key fails the cast and, like a null prop, is reported as
			// SafeSafeSystemException code 1.
			throw new SafeSafeSystemException(1,"Error converting to a String array",ex);
		}
	}

	public String[] getCallStats(Integer callID) throws SafeException
	{

		return SystemManager.INSTANCE.getQueueManager().getCallStats(callID,true);



	}

	public Integer[] getCallArchiveList() throws SafeException
	{
		return SystemManager.INSTANCE.getQueueManager().getCallArchiveList();
	}

	public String[][] getCallArchiveStats(Integer page, Integer size) throws SafeException
	{
		return SystemManager.INSTANCE.getQueueManager().getCallArchiveStatsPaged(page, size);

	}

	public String[][] getSingleCallArchiveStats(String callIDs) throws SafeException
	{
		return SystemManager.INSTANCE.getQueueManager().getCallArchiveStats(callIDs);

	}

	public void pauseCall(Integer callID) throws SafeException
	{

	}


	public void executeCallNow(Integer callID) throws SafeException
	{

	}

	/**
	 * This method will take a logical call and execute any functions of type 'system'
	 * by invoking a method inside this class
	 */

	public Object executeSystemCommand(Call call) throws SafeException
	{
		try
		{
			db.out("Executing System Request",5);

			Function[] func = call.getFunctions();

			// Functions are scanned in order and only type 4 is dispatched. The result of the
			// first such function is returned, so later functions in the call never run; a call
			// with none returns null.
			for(int i=0;i<func.length;i++)
			{
				Object databack = null;

				db.out("Call function : " + func[i].getFunctionName(),5);
				// Type 4 is a system function
				if(func[i].getFunctionType() == 4)
				{
					try
				{
						Method mth = null;

						if(func[i].getParameters() != null)
						{
							Parameter[] param = func[i].getParameters();
							Class[] cls = new Class[param.length];
							Object[] obj = new Object[param.length];
							for(int j=0;j<param.length;j++)
							{
								// getMethod matches declared parameter types exactly against these
								// runtime classes. A command method must therefore declare
								// Integer, String, Boolean and so on; one taking int would not be
								// found. A null data value throws here and surfaces as code 3.
								cls[j] = param[j].getData().getClass();
								obj[j] = param[j].getData();
							}
							mth = this.getClass().getMethod(func[i].getFunctionName(),cls);

							databack = mth.invoke(this,obj);
						}else{
							// A null class array finds the no-argument method of that name; void
							// methods yield null from invoke.
							mth = this.getClass().getMethod(func[i].getFunctionName(),null);

							databack = mth.invoke(this,(Object[])null);
						}
						return databack;
				}catch(InvocationTargetException iex){
					// A SafeException thrown by the invoked method is rethrown as is; any other
					// failure inside it is wrapped with code 5.
					Throwable t = iex.getTargetException();
					if(t instanceof SafeException)
					{
						throw (SafeException)t;
					}else{
						throw new SafeSafeSystemException(5,"Error Invoking method",t);
					}
				}catch(Exception ex){
					// Lookup or access failures, such as an unknown command name, become code 3.
					throw new SafeSafeSystemException(3,"Error executing method " + func[i].getFunctionName(),ex);
				}

				}

			}
			return null;

		}catch(SafeException sex){
			// Lets the exceptions raised in the inner catch blocks pass through unchanged; without
			// this the general catch below would rewrap them as code 2.
			throw sex;
		}catch(Exception ex){
			throw new SafeSafeSystemException(2,"Error executing system command",ex);
		}
	}

	/**
	 * This method will take a system command and try to execute it
	 */


	public Object executeSystemCommand(String command, Parameter[] parameters) throws SafeException
	{
		// Same dispatch as the Call version for one named command, with the same codes 5, 3 and 2.
		// A null parameters array selects the no-argument method.
		try
		{
			try
			{ 
				Method mth = null;

				if(parameters != null)
				{
					Class[] cls = new Class[parameters.length];
					Object[] obj = new Object[parameters.length];
					for(int i=0;i<parameters.length;i++)
					{
						cls[i] = parameters[i].getData().getClass();
						obj[i] = parameters[i].getData();
					}
					mth = this.getClass().getMethod(command,cls);

					return mth.invoke(this,obj);
				}else{
					mth = this.getClass().getMethod(command,null);

					return mth.invoke(this,(Object[])null);
				}
			}catch(InvocationTargetException iex){
				Throwable t = iex.getTargetException();
				if(t instanceof SafeException)
				{
					throw (SafeException)t;
				}else{
					throw new SafeSafeSystemException(5,"Error Invoking method",t);
				}
			}catch(Exception ex){
				throw new SafeSafeSystemException(3,"Error executing method " + command,ex);
			}

		}catch(SafeException sex){
			throw sex;
		}catch(Exception ex){
			throw new SafeSafeSystemException(2,"Error executing system command",ex);
		}
	}

}
