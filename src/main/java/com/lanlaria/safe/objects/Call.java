package com.lanlaria.safe.objects;

import com.lanlaria.safe.exceptions.SafeException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
* Call is the object used within AXiOSS SAFE to move a request
* through various queueues and resources. It contains the
* functions as well as some of the state information for the call.
*/
public class Call
	implements Serializable, Cloneable
{
	private static final String INTERNALVERSION = "2.1";

	// history timestamps of the call
	private long m_started = 0;
	private long m_finished = 0;
	private long m_received = 0;
	private long m_ended = 0;

	/**
	 * This starts empty so addTiming appends to text rather than to null.
	 */
	private String m_timing = "";
	// if a call is queued, when did it get queued
	private long queuedAt = 0;

	// the functions this call invokes
	private Vector functions = null;

	// if a call is queued, how many times has this call been retried
	private int numRetries = 0;
	private int retryNumber = 0;
    private int queueRetry = 0;
    private int queueRetryNumber = 0;

	// if a call is queued, the last time the call was retry at, the next time to retry
	private long queueRetryAt = 0;
  private long queueTimeOut = 0;
	private long retryAt = 0;
	private long retryWait = 0;

	// the maximum time a call should be in the queue
	private long timeOut = 0;
	// the priority of a call, initially 18
	private int priority = 18;

	// the time at a call should be upgraded. Upgrading bumps the call along to the next available
	// priority
	private long upgradeAt = 0;

	// call types may be SYNCHRONOUS or ASYNCHRONOUS.
	private int callType = 0; // 0 == Asynchronous
	// scheduled call information to run at a specified time, and only occur some number of
	// occurences
	private long runAt = 0;
	private long occur = 0;
	private int noOccurrence = 0;
	private int occurrenceCount = 0;
	// current status of a call.
	private int m_iStatus = 4;
	// previous status of a call.
	private int m_previousStatus = 4;
	// current function to be called
	private int m_function = 0;
	/**
	 * This is the value exposed as the call id through getId and setId.
	 */
	private int m_iInst = 0;

	private Object  rtnVal = null;
	private Exception except = null;
	private long originalTimeout=0;
	private String lang="";
	private String name = "";
	private long timeoutin = 0;
	private boolean pause = false;
	private String processID="";
	private String m_replyTo = null;
	private String encodingType = "UTF-8";

	private static final String version = "AXiOSS SAFE Call Version 6.3.0.3";

	/**
	 * constructor for Call.
	 */
	public Call(){
		// The list starts non-null. clear() sets it to null, and after that only getFunctions and
		// setFunctions handle the missing list.
		this.functions = new Vector();
	}

	/** This will remove all references in this class so it can be more efficiently
  * garbage collected
  */
  public void clear() {
  	// This drops the result and each function's references, then the list itself.
  	rtnVal = null;
  	// Exceptions from clearing functions are swallowed so the list is still dropped.
  	try {
  		if (functions!=null && functions.size()>0) {
  			Iterator i = functions.iterator();
  			while (i.hasNext()) {
  				Function f = (Function)i.next();
  				f.clear();
  			}
  		}
  		functions.clear();
  	} catch (Exception ex) { }
  	functions = null;
  }

  /**
   * @return encoding type of the call
   */
  public String getEncodingType() {
  	return encodingType;
  }

  /**
   * Set the type of encoding for this call. The string "null" (in any case)
   * clears the encoding type.
   */
  public void setEncodingType(String encodingType) {
  	// A null argument throws NullPointerException here, because equalsIgnoreCase is called on it.
  	if (encodingType.equalsIgnoreCase("null"))
  		encodingType = null;
  	this.encodingType = encodingType;
  }
  /**
   * ****************************************************************************
   * Internal History information for the call
   * ****************************************************************************
   */
  public void setCallStarted(long i) { m_started  = i; }
  public void setCallReceived(long i) { m_received  = i; }
  public void setCallFinished(long i) { m_finished  = i; }
  public void setCallEnded(long i)    { m_ended  = i; }
  public void setTiming(String t)     { m_timing = t; }
  public void addTiming(String t)     { m_timing += t; }

  public long getStarted()  { return m_started; }
  /**
 * Returns the replyTo.
 * @return String
 */
public String getReplyTo() {
	return m_replyTo;
}

/**
 * Sets the replyTo.
 * @param replyTo The replyTo to set
 */
public void setReplyTo(String replyTo) {
	m_replyTo = replyTo;
}

public long getFinished() { return m_finished;  }
  public long getReceived() { return m_received;  }
  public long getEnded()    { return m_ended; }
  public String getTiming() { return m_timing; }


	/**
	 * @param name the name of the call to set
	 */
	public void setName(String name) { this.name = name; }
	public void setProcessID(String processID){ this.processID = processID; }
	public String getProcessID(){return processID; }
	public String getName() { return name; }
	public int getCurrentFunction() { return this.m_function; }
	public void setCurrentFunction(int function) { this.m_function = function; }
	public int getId() { return this.m_iInst; }
	public void setId(int Id) { this.m_iInst = Id; }
	public boolean isPaused() { return pause; }
	/**
	 * Both pausing and unpausing are ignored while the status is 2, 3, 5, 7, 8 or 10. toString
	 * names these EXECUTING, COMPLETED, FAILED, EXELOGGING and EXESYSTEM, and gives no name for
	 * 10.
	 */
	public void setPause(boolean pause) {
	    // We cannot pause if the call is in one of the following states:
	    if (m_iStatus != 2 && m_iStatus != 3
            && m_iStatus != 5 && m_iStatus != 7
            && m_iStatus != 8 && m_iStatus != 10)
           this.pause = pause;
        
        
	}
  public void setException(Exception except) { this.except = except; }
  public Exception getException() { return except; }
  public void setResult(Object rtnVal) { this.rtnVal = rtnVal; }
  public Object getResult() { return rtnVal; }
  public int getPreviousStatus() { return m_previousStatus; }
  public int getStatus() { return m_iStatus; }
  /**
  * @return the language the call should invoke the function in
  */
  public String getLang() { return lang; }
  /**
  * @return the milliseconds to wait before retrying the call
  */
  public long getRetryWait() { return retryWait; }
  /**
  * @param retryWait the milliseconds to wait before retrying the call
  */
  public void setRetryWait(long retryWait) { this.retryWait = retryWait; }
  public void setQueueTimeOut(long queueTimeOut) {
    this.queueTimeOut = queueTimeOut;
  }
  public long getQueueTimeOut() {
    return queueTimeOut;
  }
  /**
  * @param lang the language string to set
  */
  public void setLang(String lang) { this.lang = lang; }

  public void setPreviousStatus(int newStatus) { this.m_previousStatus = newStatus; }
  /**
	 * set the state of the call
	 * @param newStatus  The status of the queued call.
	 */
	public void setStatus(int newStatus)
	{
		// The old status becomes the previous one. Setting the same status twice makes previous
		// equal current.
		this.m_previousStatus = this.m_iStatus;
		this.m_iStatus = newStatus;
	}// setStatus method

	/**
	 * set the time the call was set to the queue.
	 * @param queuedAt  The time the call was queued.
	 */
	public void setQueuedAt(long queuedAt)
	{
		this.queuedAt= queuedAt;
	}// setQueuedAt method
	/**
	 * set the number of retries for a call.
	 * @param numRetries   The maximum number of times to retry this call.
	 */
	public void setNumberOfRetries(int numRetries)
	{
		this.numRetries= numRetries;
	}// setNunberOfRetries method
	/**
	 * set the number of the retry for this call.
	 * @param retryNumber   The number of the current retry of this call.
	 */
	public void setRetryNumber(int retryNumber)
	{
		this.retryNumber= retryNumber;
	}// setRetryNumber method
	/**
	 * set the next time the call will retry.
	 * @param retryAt   The date/time in milliseconds to retry the queued call.
	 */
	public void setRetryAt(long retryAt)
	{
		this.retryAt= retryAt;
	}// setRetryAt method
	/**
	 * set the time to set the TIMEOUT call status.
	 * @param timeOut  The date/time in milliseconds to timout the queued call.
	 */
	public void setTimeOut(long timeOut)
	{
	    // The first non-zero timeout becomes the baseline for resetTimeout. For example,
	    // setTimeOut(5000) then setTimeOut(9000) leaves timeOut at 9000 and the original at 5000.
	    if  (originalTimeout == 0) {
		originalTimeout  = timeOut;
	    }
	    this.timeOut= timeOut;
	}// setTimeOut method
    
    // Resets timeout to the original timeout
    public void resetTimeout(){
        this.timeOut = originalTimeout;
    }
	/**
	 * This replaces the baseline directly. Setting 0 lets the next setTimeOut capture a new one.
	 */
	public void setOriginalTimeout(long originalTimeout) {this.originalTimeout = originalTimeout;}

	public long getOriginalTimeout() { return originalTimeout; }


	/**
	 * set the priority of the call.
	 * @param priority  The priority to set the call to
	 */
	public void setPriority(int priority)
	{
		this.priority= priority;
	}// setPriority method
	/**
	 * set the call to upgrade at this time.
	 * @param upgradeAt   The date/time in milliseconds to upgrade the queued call.
	 */
	public void setUpgradePriorityAt(long upgradeAt)
	{
		this.upgradeAt= upgradeAt;
	}// setUpgradePriorityAt method
	/**
	 * set the call type to be Synchronous or Asynchronous.
	 * @param callType  Should be set to SYNCHRONOUS or ASYNCHRONOUS.
	 */
	public void setCallType(int callType)
	{
		this.callType= callType;
	}// setCallType method
	/**
	 * run a scheduled call at this time.
	 * @param runAt   The date/time in milliseconds to run the scheduled call.
	 */
	public void setRunAt(long runAt)
	{
		this.runAt= runAt;
	}// setRunAt method
	/**
	 * how often to run a call.
	 * @param occur  run this call at this interval in milliseconds
	 */
	public void setOccur(long occur)
	{
		this.occur= occur;
	}// setOccur method
	/**
	 * the number of times to run a call
	 * @param noOccurrence   The number of times to occur.
	 */
	public void setNumberOfOccurrence(int noOccurrence)
	{
		this.noOccurrence= noOccurrence;
	}// setNumberOfOccurrence method
	/**
	 * what is the current incremental number of occurrence. Call it is the
	 * noOccurrence field.
	 * @param occurrenceCount   The number of times this scheduled call has run.
	 */
	public void setOccurrenceCount(int occurrenceCount)
	{
		this.occurrenceCount= occurrenceCount;
	}// setOccurrenceCount method
	public long getQueuedAt()
	{
		return this.queuedAt;
	}// getQueueAt method

    public int getQueueRetryNumber() {
        return queueRetryNumber;
    }
    public void setQueueRetryNumer(int queueRetryNumber) {
        this.queueRetryNumber = queueRetryNumber;
    }
    public int getQueueRetry() {
        return queueRetry;
    }
    public void setQueueRetry(int queueRetry) {
        this.queueRetry = queueRetry;
    }
    
	public int getNumberOfRetries()
	{
		return this.numRetries;
	}// getNumberOfRetries method
	public int getRetryNumber()
	{
		return this.retryNumber;
	}// getRetryNumber method
	public long getRetryAt()
	{
		return this.retryAt;
	}// getRetryAt method
	public long getTimeOut()
	{
		return this.timeOut;
	}// getTimetOut method
	public int getPriority()
	{
		return this.priority;
	}// getPriority method
	public long getUpgradePriorityAt()
	{
		return this.upgradeAt;
	}// getUpgradePriorityAt method
	public int getCallType()
	{
		return this.callType;
	}// getCallType method
	public long getRunAt()
	{
		return this.runAt;
	}// getRunAt method
	public long getOccur()
	{
		return this.occur;
	}// getOccur method
	public int getNoOccurrence()
	{
		return this.noOccurrence;
	}// getNoOccurrence method
	public int getOccurrenceCount()
	{
		return this.occurrenceCount;
	}// getOccurenceCount method

	/**
	 * The array is copied into a new Vector, so later changes to the caller's array do not affect
	 * this call. Null gives an empty list.
	 */
	public void setFunctions(Function[] functions) {
		if (functions!=null)
			this.functions = new Vector(Arrays.asList(functions));
		else
			this.functions = new Vector();
	}

	/**
	 * A new array is returned on each call. A list dropped by clear() yields an empty array.
	 */
	public Function[] getFunctions()
	{
		if (this.functions == null)
			return new Function[0];
		else
			return (Function[]) this.functions.toArray(new Function[0]);
	}// getFunctions method

	/**
	 * Nothing is checked here, so null entries can be added.
	 */
	public void addFunction(Function function)
	{
		this.functions.add(function);
	}// addFunctions method

	public void setTimeoutin(long timeoutin) { this.timeoutin = timeoutin; }
	public long getTimeoutin() { return timeoutin; }

	public void exceptionHappened(SafeException sex) {

	}

	public String toString()
	{

		String dOut = "Version=" + this.version + "\n";
		dOut+="Call ID=" + getId() + "\n";
		dOut+="Name=" + getName() + "\n";
		// 0 is shown as ASYNC, and any other value as SYNC.
		dOut+="Call Type=" + (this.callType==0?"ASYNC":"SYNC") + "\n";
		dOut+="Retries=" + this.numRetries + "\n";
		dOut+="Priority=" + this.priority + "\n";
		dOut+="Queued At=" + this.queuedAt + "\n";
		dOut+="Retry At=" + this.retryAt + "\n";
		dOut+="Retry Num=" + this.retryNumber + "\n";
		dOut+="Run At=" + this.runAt + "\n";
		dOut+="Occur=" + this.occur + "\n";
		dOut+="No Occurrence=" + this.noOccurrence + "\n";
		dOut+="Time Out=" + this.timeOut + "\n";
		dOut+="Upgrade At=" + this.upgradeAt + "\n";
		dOut+="Time Running=" + this.timeoutin + "\n";
		dOut+="Is Paused=" + this.pause+ "\n";
		dOut+="Status=";
		// A status outside 0 to 8 adds nothing after "Status=".
		switch ( this.m_iStatus )
		{
			case 0:
				dOut+="NONE\n";
				break;
			case 1:
				dOut+="QUEUED\n";
				break;
			case 2:
				dOut+="EXECUTING\n";
				break;
			case 3:
				dOut+="COMPLETED\n";
				break;
			case 4:
				dOut+="RETRY\n";
				break;
			case 5:
				dOut+="FAILED\n";
				break;
			case 6:
				dOut+="LOGGING\n";
				break;
			case 7:
				dOut+="EXELOGGING\n";
				break;
			case 8:
				dOut+="EXESYSTEM\n";
				break;
		}

			dOut+="Functions  = " + this.functions.size() + "\n";

		return dOut;

	} //toString method

	@SuppressWarnings("unchecked")
	public Object fullClone() {
		// Fields are copied shallowly first, then each function is deep-copied into a fresh list,
		// so the copy shares no Function objects. Result and exception references are still
		// shared.
		Call copy = null;
		try {
			Function[] f;
			copy = (Call) super.clone();
			f = this.getFunctions();
			Function[] nf = new Function[f.length];
			for (int i=0; i<f.length; i++)
				nf[i]  = (Function) f[i].fullClone();
			copy.setFunctions(nf);
		} catch (CloneNotSupportedException cnse) {
			// Call implements Cloneable, so Object.clone does not throw here.
			return null;
		}
		return copy;
	}

	@SuppressWarnings("unchecked")
	public Object clone() {
	  // This is a shallow copy: the functions Vector is shared, so adding to or clearing one
	  // call's list changes the other's. Use fullClone for a separate list.
	  Object o = null;
	  try {
	    o = super.clone();
	  } catch (CloneNotSupportedException cnse) {
	    return null;
	  }
	  return o;
	}
}
