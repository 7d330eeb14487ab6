/*
 * Holds one process's stored settings (ID, name, command, class to run, type, location, three size
 * limits), seven state flags and the last exception text, as a plain mutable record with no checks
 * or locking. Only ID and name are fixed at construction; everything else is filled in afterwards
 * through setters, and toString renders most fields as aligned label lines.
 */
package com.lanlaria.safe.objects;

/**
 * DBProcessObject Contains the database representation of a process
 *
 */
public class DBProcessObject
{
	/**
	 * Has no setter, so it stays as given to the constructor; NodeObject keys its process table on
	 * this value, so two objects with the same ID replace each other there.
	 */
	private int m_processID;
	private String m_processName;
	private String m_command;
	private String m_classToExecute;

	private int m_process_type;
	private int m_process_location;

	private int m_factory_size;
	private int m_cluster_size;
	private int m_max_size;

	/**
	 * The seven state flags all start false, and each setter writes only its own flag, so any
	 * combination of them can be stored.
	 */
	private boolean m_active;
	private boolean m_accepting;
	private boolean m_killed;
	private boolean m_rogue;
	private boolean m_suspect;
	private boolean m_shutdown;
	private boolean m_startup;
	/**
	 * Free text that stays null until set; toString leaves it out, as it does the class to
	 * execute.
	 */
	private String m_lastException;

	/**
	 * Only ID and name are set here; command and class stay null and the numeric fields stay 0
	 * until their setters run.
	 */
	public DBProcessObject(int processID, String processName)
	{
 		m_processID = processID;
		m_processName = processName;
	}

	//Setters	
	public void setCommand(String command)
	{
		m_command = command;
	}

	public void setClassToExecute(String classToExecute)
	{
		m_classToExecute = classToExecute;
	}

	public void setProcessType(int processType)
	{
		m_process_type = processType;
	}

	public void setProcessLocation(int processLocation)
	{
		m_process_location = processLocation;
	}


	public void setFactorySize(int factorySize)
	{
		m_factory_size = factorySize;
	}

	public void setClusterSize(int clusterSize)
	{
		m_cluster_size = clusterSize;
	}

	public void setMaxSize(int maxSize)
	{
		m_max_size = maxSize;
	}

	public void setLastException(String exception)
	{
		m_lastException = exception;
	}

	//getters
	public String getLastException()
	{
		return m_lastException;
	}

	public String getName()
	{
		return m_processName;
	}

	public int getprocessID()
	{
		return m_processID;
	}

	public String getCommand()
	{
		return m_command;
	}

	public String getClassToExecute()
	{
		return m_classToExecute;
	}

	public int getProcessType()
	{
		return m_process_type;
	}

	public int getProcessLocation()
	{
		return m_process_location;
	}

	public int getFactorySize()
	{
		return m_factory_size;
	}

	public int getClusterSize()
	{
		return m_cluster_size;
	}

	public int getMaxSize()
	{
		return m_max_size;
	}

	public boolean isAccepting()
	{
		return m_accepting;
	}

	public boolean isActive()
	{
		return m_active;
	}

	public boolean isSuspect()
	{
		return m_suspect;
	}

	public boolean isStartup()
	{
		return m_startup;
	}

	public boolean isRogue()
	{
		return m_rogue;
	}

	public boolean isShutdown()
	{
		return m_shutdown;
	}

	public boolean isKilled()
	{
		return m_killed;
	}

	public void setAccepting(boolean accept)
	{
		m_accepting=accept;
	}

	public void setActive(boolean active)
	{
		m_active=active;
	}

	public void setSuspect(boolean suspect)
	{
		m_suspect=suspect;
	}

	public void setStartup(boolean startup)
	{
		m_startup=startup;
	}

	public void setRogue(boolean rogue)
	{
		m_rogue=rogue;
	}

	public void setShutdown(boolean shutdown)
	{
		m_shutdown=shutdown;
	}

	public void setKilled(boolean killed)
	{
		m_killed=killed;
	}

	/**
	 * Builds one right-aligned label line per field, each ending in a newline, with null strings
	 * printed as null; for ID 7 the first line is "          ID :7".
	 */
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();

		sbuf.append("          ID :").append(m_processID).append("\n");
		sbuf.append("        Name :").append(m_processName).append("\n");
		sbuf.append("     Command :").append(m_command).append("\n");
		sbuf.append("        Type :").append(m_process_type).append("\n");
		sbuf.append("    Location :").append(m_process_location).append("\n");
		sbuf.append("Factory size :").append(m_factory_size).append("\n");
		sbuf.append("Cluster size :").append(m_cluster_size).append("\n");
		sbuf.append("    Max size :").append(m_max_size).append("\n");
		sbuf.append("    isActive :").append(m_active).append("\n");
		sbuf.append(" isAccepting :").append(m_accepting).append("\n");
		sbuf.append("    isKilled :").append(m_killed).append("\n");
		sbuf.append("     isRogue :").append(m_rogue).append("\n");
		sbuf.append("   isSuspect :").append(m_suspect).append("\n");
		sbuf.append("  isShutdown :").append(m_shutdown).append("\n");
		sbuf.append("   isStartup :").append(m_startup).append("\n");


		return sbuf.toString();
	}
}
