package com.lanlaria.safe.manager.process;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.objects.DBProcessObject;

/**
 * Interface for a node manager component or Resource Manager to receive
 * assignment status from a NodeManager.
 * 
 * A class that wishes to be notified of an assignment or unassignment of a
 * process to a node just needs to implement this interface and register with a
 * node manager
 */
public abstract interface ProcessAssign {

	/**
	 * Signals the assignment of a process to a node.
	 * @param object a DBProcessObject for this process that has just been assigned to NodeManager
	 * @throws SafeException if raised by caller's code.
	 */
	void assigned(DBProcessObject object) throws SafeException;

	/**
	 * Signals that process has been removed from NodeManager and possibly should be restarted out
	 * out of band.
	 * @param object a DBProcessObject for this process that has just been unassigned to NodeManager 
	 * @throws SafeException if raised by caller's code.
	  */
	void unAssigned(DBProcessObject object) throws SafeException;
}
