/*
 * Resource in the api package subclasses com.lanlaria.safe.objects.Resource and adds no state of
 * its own. Each of its three constructors and every accessor hands its arguments straight to the
 * superclass method of the same name and returns that method's result unchanged. Defaults,
 * validation and null handling are therefore whatever the superclass does, and behaviour changes
 * belong there. The methods here only make those operations available under the api type.
 */
package com.lanlaria.safe.api.objects;

import java.util.Vector;

/**
* <p>
* <code>Resource</code>: the base object for setting up a resource<br>
* <br>
* The resource object contains all the information for setting up a resource
* <br><br>
* @see         	com.lanlaria.safe.thread.LinkThread
* @see         	com.lanlaria.safe.objects.Resource
* @see 							com.lanlaria.safe.objects.ResourceUnix
* @see            com.lanlaria.safe.objects.ResourceJava
*/
public class Resource extends com.lanlaria.safe.objects.Resource
{



	/**
   * Default constructor
   *
   */
	public Resource(){}

	/**
   * Constructor
   *
   * @param name as String
   * @param resourceName as String
   * @param srvport as int
   * @param lclport as int
   * @param protocol as int
   * @param params as Vector
   */
	public Resource(String name,String resourceName,int srvport,int lclport,int protocol,Vector params)
	{
      // All six arguments go to the superclass unchanged, including the raw params Vector; how
      // that Vector is stored is decided there.
      super(name,resourceName,srvport,lclport,protocol,params);
   }

	/**
   * Constructor
   *
   * @param name as String
   * @param resourceName as String
   * @param port as int
   * @param params as Vector
   */
	public Resource(String name,String resourceName,int port,Vector params)
	{
      // This form takes one port instead of separate server and local ports; how it is applied is
      // up to the superclass.
      super(name,resourceName,port,params);
   }

	/**
   * Constructor
   *
   * @param resourceName as String
   * @param port as int
   */
	public Resource(String resourceName,int port)
	{
      // Only a resource name and port are supplied; any other values keep the superclass's
      // defaults.
      super(resourceName,port);
   }

   // Methods
   public String getParent(){ return super.getParent();}
   /**
    * The String parent here and the boolean from isParent and setParentFlag are set through
    * separate calls; this class does not keep them in step.
    */
   public void setParent(String parent){ super.setParent(parent);}

   public String getGroupPath(){ return super.getGroupPath();}
   public void setGroupPath(String groupPath){ super.setGroupPath(groupPath);}

   public int getProcessLevel(){ return super.getProcessLevel();}
   public void setProcessLevel(int processLevel){ super.setProcessLevel(processLevel);}

   /**
    * The int process ID and the String full process ID have separate setters, so updating one does
    * not update the other here.
    */
   public int getProcessID() { return super.getProcessID(); }
   public String getFullProcessID() { return super.getFullProcessID(); }
   public void setFullProcessID(String fullProcessID){ super.setFullProcessID(fullProcessID); }
   public void setProcessID(int processID){ super.setProcessID(processID); }

   public boolean isPaused(){ return super.isPaused();}
   public void setPaused(boolean pause){ super.setPaused(pause); }
   public boolean isBlocked(){ return super.isBlocked();}
   public void setBlocked(boolean blocked){ super.setBlocked(blocked);}

   /**
    * These methods, together with getCallVector, act on the calls held by the superclass; setCalls
    * takes an untyped Vector.
    */
   public void removeCallID(int callID){ super.removeCallID(callID);}
   public void removeAllCalls(){ super.removeAllCalls();}
   public void setCalls(Vector callID){ super.setCalls(callID);}
   public boolean isPauseable(){ return super.isPauseable();}
   public void setPauseable(boolean pauseable){ super.setPauseable(pauseable);}

   /**
    * Timeoutin, connect timeout, response timeout and the plain timeout set further down are four
    * separate long values, each with its own setter.
    */
   public void setTimeoutin(long timeoutin){ super.setTimeoutin(timeoutin);}
   public long getTimeoutin(){ return super.getTimeoutin();}
   public void setConnectTimeOut(long connectTimeOut){ super.setConnectTimeOut(connectTimeOut);}
   public long getConnectTimeOut(){ return super.getConnectTimeOut();}
   public void setResponseTimeOut(long responseTimeOut){ super.setResponseTimeOut(responseTimeOut);}
   public long getResponseTimeOut(){ return super.getResponseTimeOut();}
	public void setCallID(int callID){ super.setCallID(callID); }
	public int getCallID(){ return super.getCallID();}
	public void setName(String name){ super.setName(name); }
	public void setResourceName(String name){ super.setResourceName(name); }
	public void setServerPort(int port){ super.setServerPort(port); }
	public void setLocalPort(int port){ super.setLocalPort(port);	}
	public void setProtocol(int protocol){ super.setProtocol(protocol); }
	public void setParameters(Vector params){	super.setParameters(params); }
   /**
    * The setter is spelled setLastAccesed while its getter is getLastAccessed; search for both
    * when renaming.
    */
   public void setLastAccesed(long lastAccessed){ super.setLastAccesed(lastAccessed);}
   public void setTimeOut(long timeOut){ super.setTimeOut(timeOut);}
   /**
    * Retry number, number of retries and number of connect retries are distinct values with
    * separate setters and getters.
    */
   public void setRetryNumber(int retryNum){ super.setRetryNumber(retryNum);}
   public void setNumberOfRetries(int numRetries){ super.setNumberOfRetries(numRetries);}
   public void setNumberConnectRetries(int numConnectRetries){ super.setNumberConnectRetries(numConnectRetries);}
   public void setRetryAt(long retryAt){ super.setRetryAt(retryAt);}
   /**
    * Nothing here checks that the connection count stays within the maximum; any such rule lies in
    * the superclass.
    */
   public void setMaximumNumberOfConnections(int maxConn){ super.setMaximumNumberOfConnections(maxConn); }
   public void setConnections(int conn){ super.setConnections(conn); }
   public int getMaximumNumberOfConnections(){	return super.getMaximumNumberOfConnections(); }
   public int getConnections(){ return super.getConnections(); }

   public long getLastAccessed() { return super.getLastAccessed(); }
   public long getTimeOut() { return super.getTimeOut(); }
   public int getNumberOfRetries() { return super.getNumberOfRetries(); }
   public int getNumberConnectRetries() { return super.getNumberConnectRetries(); }
   public int getRetryNumber() { return super.getRetryNumber(); }
   public long getRetryAt() { return super.getRetryAt(); }

	public String getName(){ return super.getName(); }
	public String getResourceName(){ return super.getResourceName(); }
	public int getServerPort(){ return super.getServerPort(); }
	public int getLocalPort(){ return super.getLocalPort(); }
	public int getProtocol(){ return super.getProtocol(); }
	public Vector getParameters(){	return super.getParameters(); }
	/**
	 * Any Object is accepted as a parameter, with no type check in this class.
	 */
	public void addParameter(Object obj){ super.addParameter(obj); }


	/**
	 * The ID set here is separate from the call ID set through setCallID.
	 */
	public int getID() { return super.getID(); }
	public void setID(int ID) { super.setID(ID); }

   public void setUnManaged(boolean flag) { super.setUnManaged(flag);}
	public boolean isUnManaged() { return super.isUnManaged(); }
	public Vector getCallVector() { return super.getCallVector(); }
	public boolean isParent(){ return super.isParent(); }
	public void setParentFlag(boolean flagParent){	super.setParentFlag(flagParent); }
	public boolean isTimedout(){ return super.isTimedout(); }
	public void setTimedout(boolean timedout){ super.setTimedout(timedout); }

	//Output Utils
   public String toString(){ return super.toString();}
   public String toXML(){ return super.toXML(); }
	public String toXML(String tabs){ return super.toXML(tabs); }
	/**
	 * Both clone and fullClone return Object, so callers must cast the result back to Resource.
	 */
	public Object clone() { return super.clone();}
   public Object fullClone() { return super.fullClone();}

}
