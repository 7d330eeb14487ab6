package com.lanlaria.safe.objects;

/**
 * This class is a child of the thread class, but allows for the calling class
* to have an option to set an ID value.  Also this class comes with safeStop(),
* an empty hook for stopping the thread.
* 
* @see java.lang.Thread
 */

public class ExtraThread extends Thread
{
	/**
	* ID of this thread.
 	*/
	private int ID;

	/**
	* Constructor
	* @param runnable the task for the thread to run
 	*/
	public ExtraThread(Runnable runnable)
	{
		super(runnable);
	}

	/**
	 * Does nothing here. Subclasses override it to stop their own work.
	 */
	public void safeStop()
	{}

	/**
	* setter
	* @param value thread ID number for parent reference
 	*/
	public void setID(int value)
	{
		// This ID is separate from Thread.getId() and stays 0 until set.
		ID = value;
	}

	/**
	* getter
	* @returns thread ID
 	*/
	public int getID()
	{
		return ID;
	}

}
