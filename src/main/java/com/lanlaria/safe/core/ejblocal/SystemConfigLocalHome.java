package com.lanlaria.safe.core.ejblocal;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * 
 * Local home interface for the system configuration session bean.
 */
public interface SystemConfigLocalHome extends EJBLocalHome
{
	
	/**
	 * 
	 * Creates a session bean
	 */
	public SystemConfigLocal create() throws CreateException;
	
}
