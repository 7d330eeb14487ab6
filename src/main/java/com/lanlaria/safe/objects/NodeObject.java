/*
 * Tracks one node by its ID: when it was last pinged, a status number, whether it is local, and a
 * table of the processes assigned to it, keyed by process ID. The constructor stamps the ping
 * time. Every read or write of the table runs inside a lock on that table, so bulk adds and the
 * key listing see a consistent set.
 */
package com.lanlaria.safe.objects;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * NodeObject class
 * 	contains the information about the process that is running with the Safe Engine System
 */
public class NodeObject
{
	/**
	 * Maps an Integer process ID to a DBProcessObject; assigning a process whose ID is already
	 * present replaces the earlier entry.
	 */
	private Hashtable m_processList = new Hashtable();
	private String m_nid;
	private long m_lastPinged;
	private int m_status;

	//when creating a nodeobject make its by default not the local
	private boolean m_isLocal = false;

	public NodeObject(String nid)
	{
		m_nid = nid;
		pinged();
	}

	public String getNID()
	{
		return m_nid;
	}

	public void setIsLocal(boolean islocal)
	{
		m_isLocal = islocal;
	}
	
	public boolean isLocal()
	{
		return m_isLocal;
	}

	public void assignProcesses(DBProcessObject[] processes)
	{
		synchronized(m_processList)
		{
			for(int x = 0; x < processes.length; x++)
			{
				m_processList.put(new Integer(processes[x].getprocessID()), processes[x]);
			}
		}
	}

	public void pinged()
	{
		m_lastPinged = System.currentTimeMillis();
	}

	public long getPinged()
	{
		return m_lastPinged;
	}

	public void setStatus(int status)
	{
		m_status = status;
	}

	public int getStatus()
	{
		return m_status;
	}

	/**
	 * Returns null when no process has the given ID.
	 */
	public DBProcessObject getProcess(int id)
	{
		DBProcessObject dbp = null;
		synchronized(m_processList)
		{
			dbp = (DBProcessObject) m_processList.get(new Integer(id));
		}

		return dbp;
	}

	public DBProcessObject[] getProcesses()
	{
		synchronized(m_processList)
		{
			return (DBProcessObject[]) m_processList.values().toArray(new DBProcessObject[0]);
		}
	}

	public void assignProcesses(ArrayList processes)
	{
		Iterator it = processes.iterator();
		DBProcessObject po = null;

		synchronized(m_processList)
		{
			while(it.hasNext())
			{
				po = (DBProcessObject) it.next();
				m_processList.put(new Integer(po.getprocessID()), po);
			}
		}
	}
	
	public void removeProcess(int pseudoID)
	{
		synchronized(m_processList)
		{
			m_processList.remove(new Integer(pseudoID));
		}
	}

	/**
	 * Sizing the array and walking the keys under one lock keeps the count and the keys in step;
	 * the order follows the table and is not sorted.
	 */
	public int[] getProcessList()
	{

		int[] list;
		synchronized(m_processList)
		{
			list = new int[m_processList.size()];
			Enumeration e = m_processList.keys();
			int current = 0;
			while(e.hasMoreElements())
			{
				list[current++] = ((Integer) e.nextElement()).intValue();
			}
		}

		return list;
	}

}
