/*
 * Tracks the pseudo process IDs in one process's cluster, without duplicates, against a maximum
 * count. next() hands out those IDs in round-robin order. add and remove lock on the ID vector and
 * keep m_size equal to its length after each change, so size() and isMaxed() read that stored
 * count.
 */
package com.lanlaria.safe.objects;

import java.util.Vector;

public class ClusterObject
{
	private Vector m_pseudoProcessIDs = new Vector(0);
	private int m_processID = 0;
	private int m_nextID = 0;
	private int m_size = 0;
	private int m_maxProcesses = 0;
	
	public ClusterObject(int processID, int maxProcess)
	{
		m_processID = processID;
		m_maxProcesses = maxProcess;
	}
	
	public int getMaxProcess()
	{
		return m_maxProcesses;
	}
	
	public int getNextID()
	{
		return m_nextID;
	}
	
	public int size()
	{
		return m_size;
	}
	
	public int getProcessID()
	{
		return m_processID;
	}
	
	/**
	 * With a maximum of 0 this is true even when the cluster is empty.
	 */
	public boolean isMaxed()
	{
		return m_size >= m_maxProcesses;		
	}
	
	public boolean isEmpty()
	{
		return m_size == 0;
	}
	
	/**
	 * Returns the live vector, so changes made through it bypass m_size.
	 */
	public Vector getProcessIDs()
	{
		return m_pseudoProcessIDs;	
	}
	
	public boolean contains(int pseudoID)
	{
		return m_pseudoProcessIDs.contains(new Integer(pseudoID));
	}
	
	public void add(int pseudoID)
	{		
		synchronized (m_pseudoProcessIDs)
		{
			if (!m_pseudoProcessIDs.contains(new Integer(pseudoID)))
			{
				m_pseudoProcessIDs.add(new Integer(pseudoID));
				m_size = m_pseudoProcessIDs.size();
			}
		}
	}
	
	public void remove(int pseudoID)
	{
		synchronized (m_pseudoProcessIDs)
		{
			m_pseudoProcessIDs.remove(new Integer(pseudoID));
			m_size = m_pseudoProcessIDs.size();
		}
	}
	
	/**
	 * Moves the cursor before reading. With size 3 and cursor 2, it goes to 3, wraps to 0 and
	 * returns the first ID. On a fresh cluster of two, the first call returns the second ID. An
	 * empty cluster gives -1.
	 */
	public int next()
	{
		synchronized (m_pseudoProcessIDs)
		{
			if (++m_nextID>=m_size)
			{
				m_nextID = 0;	
			}
			
			if (m_size == 0)
			{
				return -1;					
			}
			else
			{
				Integer id = (Integer)m_pseudoProcessIDs.get(m_nextID);
			    return id;				
			}
		}
	}
	

	
}
