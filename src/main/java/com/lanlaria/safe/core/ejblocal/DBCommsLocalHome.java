package com.lanlaria.safe.core.ejblocal;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * 
 * Local home interface for the database session bean.
 */
public interface DBCommsLocalHome extends EJBLocalHome
{
	
	/**
	 * 
	 * Creates a session bean
	 */
	public DBCommsLocal create() throws CreateException;
	
}
