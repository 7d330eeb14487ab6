/*
 * Holds the scheduling state of one call, keyed by its ID: the priority it started with, its
 * current priority, a count of bumps and an optional resource status. The current priority can
 * move up through upgrade() or be set directly, and reset() returns it to the starting value. Each
 * priority change clears the bump count.
 */
package com.lanlaria.safe.objects;

import com.lanlaria.safe.constants.CallConstants;

public class CallDetails
{
	private int m_callID;
	private int m_initCallPriority = CallConstants.NORMAL;
	private int m_currentCallPriority = CallConstants.NORMAL;
	private ResourceStatus m_resourceStatus; 
	// Added for Resource Allocation
	private int m_no_bumps=0;

	public CallDetails(int callID)
	{
		m_callID = callID;
	}

	/**
	 * Sets both the starting and the current priority, so reset() later returns to this value.
	 */
	public CallDetails(int callID, int priority)
	{
		m_callID = callID;
		m_initCallPriority = priority;
		m_currentCallPriority = priority;
	}

	public CallDetails(int callID, ResourceStatus resourceStatus)
	{
		m_callID = callID;
		m_resourceStatus = resourceStatus;
	}

	public int getCallID()
	{
		return m_callID;
	}

	public ResourceStatus getResourceStatus()
	{
		return m_resourceStatus;
	}

	public void setResourceStatus(ResourceStatus resourceStatus)
	{
		m_resourceStatus = resourceStatus;
	}

	public int getPriority()
	{
		return m_currentCallPriority;
	}

	/**
	 * Changes only the current priority; the starting value is kept, so reset() still undoes this.
	 */
	public void setPriority(int priority)
	{
		m_currentCallPriority = priority;
		m_no_bumps=0;
	}

	public void reset()
	{
		m_currentCallPriority = m_initCallPriority;
		m_no_bumps=0;
	}

	public void bump()
	{
		m_no_bumps++;
	}

	/**
	 * LOW becomes NORMAL, and a second call makes it HIGH. HIGH or any other value is left as it
	 * is, but the bump count is still cleared.
	 */
	public void upgrade()
	{
		if (m_currentCallPriority == CallConstants.LOW)
				m_currentCallPriority = CallConstants.NORMAL;
		else if (m_currentCallPriority == CallConstants.NORMAL)
				m_currentCallPriority = CallConstants.HIGH;
		m_no_bumps=0;

	}

	public int getNumberOfBumps()
	{
		return m_no_bumps;
	}

	public void setBumps(int bumps)
	{
		m_no_bumps=bumps;
	}

}
