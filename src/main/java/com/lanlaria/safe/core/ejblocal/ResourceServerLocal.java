package com.lanlaria.safe.core.ejblocal;

import javax.ejb.EJBLocalObject;

/**
 * 
 * Local interface of the resource server session bean.
 */

public interface ResourceServerLocal extends EJBLocalObject 
{
	/**
	 * Fetch a given resource from the server for a client.
	 * @param resourceName - resource name.
	 * @return the resource byte stream.
	 * @throws Exception if resource does not exist or other problem.
	 */
	public byte[] fetch(String resourceName) throws Exception;
}
