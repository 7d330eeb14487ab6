package com.lanlaria.safe.core.ejb;

import com.lanlaria.safe.exceptions.SafeException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * 
 * Interface used for both Stateless Session Beans and Stateful Session Beans.
 */

public interface DBComms extends EJBObject 
{
	/**
	 * get value for a key from the database
	 * 
	 * @param key -  data to find
	 * @return the found string
	 */
	public String getKey(String key) throws SafeException, RemoteException;
}
