package com.lanlaria.safe.objects;

/**
 * ProcessCallBackupObject holds the call data of a process along with the time it was logged
 *
 */
public class ProcessCallBackupObject
{ 
	private int m_pid;
	private String m_callData;
	private long m_logged ;

	public ProcessCallBackupObject(int processID, String callData)
	{
		m_callData = callData;
		m_pid = processID;
		// The logged time is fixed at construction, in milliseconds since the epoch.
		m_logged = System.currentTimeMillis();
	}

	public int getProcessID()
	{
		return m_pid;
	}

	public String getCallData()
	{
		return m_callData;
	}

	public long getLogged()
	{
		return m_logged;
	}
}
