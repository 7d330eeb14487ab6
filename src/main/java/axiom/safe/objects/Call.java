/*
 * Serializable record of one scheduled call: its ordered Function list plus timing, retry, queue,
 * priority and status fields, with result and exception. Most members are plain accessors; setters
 * for scheduling fields, status, result, exception, id and functions also invoke changed().
 * setStatus keeps the prior status, setPause is refused in certain statuses, and toString renders
 * a text summary with status codes mapped to names.
 */
package axiom.safe.objects;

import axiom.safe.exceptions.SafeException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EventListener;
import java.util.Vector;

public class Call implements Serializable,Cloneable
{
	public static final String INTERNALVERSION = "3.0";
	/**
	 * Ordered Function list; setFunctions replaces it and addFunction appends.
	 */
	private Vector functions;
	private long m_started = 0;
	private long m_finished = 0;
	private long m_received = 0;
	private long m_ended = 0;
	private String m_timing = "";
	private long queuedAt = 0;
	private int numRetries = 0;
	private int retryNumber = 0;
	private int queueRetry = 0;
	private int queueRetryNumber = 0;
	private long queueRetryAt = 0;
	private long queueTimeOut = 0;
	private long retryAt = 0;
	private long retryWait = 0;
	private long timeOut = 0;
	private int priority = 18;
	private long upgradeAt = 0;
	private int callType = 0;
	private long runAt = 0;
	/**
	 * Starts at 4, which toString labels RETRY; setStatus moves the old value into
	 * m_previousStatus.
	 */
	private int m_iStatus = 4;
	private int m_previousStatus = 4;
	private int m_function = 0;
	private int m_iInst = 0;
	private Object rtnVal = null;
	private Exception except = null;
	private String lang = "";
	private String name = "";
	private long timeoutin = 0;
	private boolean pause = false;
	/**
	 * -1 until a process ID is assigned.
	 */
	private int processID = -1;
	private static final String version = "AXiOSS SAFE Call Version 6.3.0.3";

	public Call()
	{
		functions = new Vector();
	}

	public void setCallStarted(long callStarted)
	{
		m_started = callStarted;
	}

	public void setCallReceived(long callReceived)
	{
		m_received = callReceived;
	}

	public void setCallFinished(long callFinished)
	{
		m_finished = callFinished;
	}

	public void setCallEnded(long callEnded)
	{
		m_ended = callEnded;
	}

	public void setTiming(String timingInfo)
	{
		m_timing = timingInfo;
	}

	/**
	 * Appends to the timing text, whereas setTiming replaces it.
	 */
	public void addTiming(String timingInfo)
	{
		m_timing += timingInfo;
	}

	public long getStarted()
	{
		return m_started;
	}

	public long getFinished()
	{
		return m_finished;
	}

	public long getReceived()
	{
		return m_received;
	}

	public long getEnded()
	{
		return m_ended;
	}

	public String getTiming()
	{
		return m_timing;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProcessID(int processID)
	{
		this.processID = processID;
	}

	public int getProcessID()
	{
		return processID;
	}

	public String getName()
	{
		return name;
	}

	public int getCurrentFunction()
	{
		return m_function;
	}

	public void setCurrentFunction(int function)
	{
		m_function = function;
		return;
	}

	public int getId()
	{
		return m_iInst;
	}

	public void setId(int id)
	{
		m_iInst = id;
		changed();
		return;
	}

	public boolean isPaused()
	{
		return pause;
	}

	public void setPause(boolean pause)
	{
		// Ignored in statuses 2, 3, 5, 7, 8 (EXECUTING, COMPLETED, FAILED, EXELOGGING, EXESYSTEM
		// in toString) and 10, which toString does not name; with status 2, setPause(true) leaves
		// pause false.
		if (m_iStatus != 2 && m_iStatus != 3 && m_iStatus != 5 && m_iStatus != 7 && m_iStatus != 8 && m_iStatus != 10)
			this.pause = pause;
	}

	public void setException(Exception except)
	{
		this.except = except;
		changed();
	}

	public Exception getException()
	{
		return except;
	}

	public void setResult(Object rtnVal)
	{
		this.rtnVal = rtnVal;
		changed();
	}

	public Object getResult()
	{
		return rtnVal;
	}

	public int getPreviousStatus()
	{
		return m_previousStatus;
	}

	public int getStatus()
	{
		return m_iStatus;
	}

	public String getLang()
	{
		return lang;
	}

	public long getRetryWait()
	{
		return retryWait;
	}

	public void setRetryWait(long retryWait)
	{
		this.retryWait = retryWait;
	}

	public void setQueueTimeOut(long queueTimeOut)
	{
		this.queueTimeOut = queueTimeOut;
	}

	public long getQueueTimeOut()
	{
		return queueTimeOut;
	}

	public void setLang(String lang)
	{
		this.lang = lang;
	}

	public void setPreviousStatus(int newStatus)
	{
		// Overwrites the previous status alone, leaving the current status untouched and skipping
		// changed(), unlike setStatus.
		m_previousStatus = newStatus;
		return;
	}

	public void setStatus(int newStatus)
	{
		// Saved before the overwrite: with status 1, setStatus(2) leaves previous 1 and current 2.
		m_previousStatus = m_iStatus;
		m_iStatus = newStatus;
		changed();
		return;
	}

	public void setQueuedAt(long queuedAt)
	{
		this.queuedAt = queuedAt;
	}

	public void setNumberOfRetries(int numRetries)
	{
		this.numRetries = numRetries;
	}

	public void setRetryNumber(int retryNumber)
	{
		this.retryNumber = retryNumber;
	}

	public void setRetryAt(long retryAt)
	{
		this.retryAt = retryAt;
	}

	public void setTimeOut(long timeOut)
	{
		this.timeOut = timeOut;
		changed();
		return;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
		changed();
		return;
	}

	public void setUpgradePriorityAt(int upgradeAt)
	{
		// The int argument widens into the long field read by getUpgradePriorityAt.
		this.upgradeAt = upgradeAt;
		changed();
		return;
	}

	public void setCallType(int callType)
	{
		this.callType = callType;
		changed();
		return;
	}

	public void setRunAt(long runAt)
	{
		this.runAt = runAt;
		changed();
		return;
	}

	public long getQueuedAt()
	{
		return queuedAt;
	}

	public int getQueueRetryNumber()
	{
		return queueRetryNumber;
	}

	public void setQueueRetryNumer(int queueRetryNumber)
	{
		this.queueRetryNumber = queueRetryNumber;
	}

	public int getQueueRetry()
	{
		return queueRetry;
	}

	public void setQueueRetry(int queueRetry)
	{
		this.queueRetry = queueRetry;
	}
	
	public int getNumberOfRetries()
	{
		return numRetries;
	}

	public int getRetryNumber()
	{
		return retryNumber;
	}

	public long getRetryAt()
	{
		return retryAt;
	}

	public long getTimeOut()
	{
		return timeOut;
	}

	public int getPriority()
	{
		return priority;
	}

	public long getUpgradePriorityAt()
	{
		return upgradeAt;
	}

	public int getCallType()
	{
		return callType;
	}

	public long getRunAt()
	{
		return runAt;
	}

	public void setFunctions(Function[] functions)
	{
		// A non-null array is copied into a new Vector, so later writes to the caller's array do
		// not reach this call; null yields an empty list without changed().
		if (functions != null)
		{
			this.functions = new Vector(Arrays.asList(functions));
			changed();
		}
		else
			this.functions = new Vector();
	}

	public Function[] getFunctions()
	{
		// Returns a fresh array each call; altering it does not change the list, though the
		// Function objects are shared.
		return (Function[])functions.toArray(new Function[0]);
	}

	public void addFunction(Function function)
	{
		functions.add(function);
		changed();
	}

	public void setTimeoutin(long timeoutin)
	{
		this.timeoutin = timeoutin;
	}

	public long getTimeoutin()
	{
		return timeoutin;
	}

	public String toString()
	{
		String dOut = "Version=3.0\n";
		dOut += "Call ID=" + getId() + "\n";
		dOut += "Name=" + getName() + "\n";
		// Type 0 prints ASYNC and any other value SYNC.
		dOut += "Call Type=" + ((callType == 0) ? "ASYNC" : "SYNC") + "\n";
		dOut += "Retries=" + numRetries + "\n";
		dOut += "Priority=" + priority + "\n";
		dOut += "Queued At=" + queuedAt + "\n";
		dOut += "Retry At=" + retryAt + "\n";
		dOut += "Retry Num=" + retryNumber + "\n";
		dOut += "Run At=" + runAt + "\n";
		dOut += "Time Out=" + timeOut + "\n";
		dOut += "Upgrade At=" + upgradeAt + "\n";
		dOut += "Time Running=" + timeoutin + "\n";
		dOut += "Is Paused=" + pause + "\n";
		dOut += "Status=";
		// Codes without a case add no text, so the Functions line follows directly after
		// "Status=".
		switch (m_iStatus)
		{
			case 0:
				dOut += "NONE\n";
				break;
			case 1:
				dOut += "QUEUED\n";
				break;
			case 2:
				dOut += "EXECUTING\n";
				break;
			case 3:
				dOut += "COMPLETED\n";
				break;
			case 4:
				dOut += "RETRY\n";
				break;
			case 5:
				dOut += "FAILED\n";
				break;
			case 6:
				dOut += "LOGGING\n";
				break;
			case 7:
				dOut += "EXELOGGING\n";
				break;
			case 8:
				dOut += "EXESYSTEM\n";
				break;
		}
		dOut += "Functions  = " + functions.size() + "\n";
		return dOut;
	}

	public Object clone()
	{
		try
		{
			// Object.clone copies fields shallowly, so the clone shares the functions Vector,
			// result and exception; addFunction on one is seen by the other. Being Cloneable, the
			// null branch is not reached.
			return super.clone();
		}
		catch (CloneNotSupportedException cnse)
		{
			return null;
		}
	}

	public void setListener(EventListener lsnr)
	{
	}

	/**
	 * Invoked after setters of id, exception, result, status, timeout, priority, upgrade time,
	 * call type, run time and functions; its body is empty, so these calls have no further effect.
	 */
	private void changed()
	{
	}

	public void exceptionHappened(SafeException sex)
	{
	}
}
