package com.lanlaria.safe.core.ejb;

import javax.ejb.EJBObject;

/**
 * 
 * Interface used for both Stateless Session Beans and Stateful Session Beans.
 */

public interface ResourceServer extends EJBObject 
{
	/**
	 * Fetch a given resource from the server for a client.
	 * @param resourceName - resource name.
	 * @return the resource byte stream.
	 * @throws Exception if resource does not exist or other problem.
	 */
	public byte[] fetch(String resourceName) throws Exception;
}
