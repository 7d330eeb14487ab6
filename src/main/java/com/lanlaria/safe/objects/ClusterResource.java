/*
 * A resource that also holds a list of process names, each name at most once. The list is created
 * by the first addProcess. hasProcess both tests for a name and, when asked to consume it, removes
 * it.
 */
package com.lanlaria.safe.objects;

import java.util.Iterator;
import java.util.Vector;

public class ClusterResource extends Resource
{
	
	private Vector m_process_list;
	private int m_clusterID;
	
	public void setClusterID(int clusterID)
	{
		m_clusterID = clusterID;	
	}
	
	public int getClusterID()
	{
		return m_clusterID;	
	}
	
	public void addProcess(String processName)
	{
		// Creates the list under a lock on this object, so concurrent first adds share one list.
		// The test and the add then run under the list's lock, which keeps names unique.
		synchronized (this)
		{
			if (m_process_list == null)
			{
				m_process_list = new Vector();	
			}
		}
		
		synchronized (m_process_list)
		{
			if (!hasProcess(processName, false))
			{
				m_process_list.add(processName);					
			}
		}
	}
	
	public void removeProcess(String processName)
	{
		hasProcess(processName,true);
	}
	
	public Vector getProcessList()
	{
		// Null until the first addProcess.
		return m_process_list;		
	}
	
	// this is essentially, hasProcess() and removeProcess()
	public boolean hasProcess(String processName, boolean consume)
	{
		if (m_process_list == null)
		{
			// Before any process is added, the list is null, so no name is found.
			return false;			
		}
		
		synchronized (m_process_list)
		{
			Iterator i = m_process_list.iterator();
			while (i.hasNext())
			{
				if(((String)i.next()).equals(processName))
				{
					if (consume)
					{
						// Removes the first matching name through the iterator, so the list can
						// change safely during the loop.
						i.remove();	
					}						
					return true;
				}									
			}
		}
		
		return false;
	}
}
