package com.lanlaria.safe.core.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * 
 * Home interface for Stateless Session Beans and Stateful Session Beans.
 */
public interface DBCommsHome extends EJBHome
{
	
	/**
	 * 
	 * Creates a session bean
	 */
	public DBComms create() throws CreateException, RemoteException;
	
}
