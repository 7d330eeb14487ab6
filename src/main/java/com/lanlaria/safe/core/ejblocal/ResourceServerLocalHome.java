package com.lanlaria.safe.core.ejblocal;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * 
 * Local home interface for the resource session bean.
 */
public interface ResourceServerLocalHome extends EJBLocalHome
{
	
	/**
	 * 
	 * Creates a session bean
	 */
	public ResourceServerLocal create() throws CreateException;
	
}
