package com.lanlaria.safe.core.ejb;

import com.lanlaria.safe.exceptions.SafeException;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.EJBObject;

/**
 * 
 * Interface used for both Stateless Session Beans and Stateful Session Beans.
 */

public interface SystemConfig extends EJBObject 
{
	/**
	 * Build an XML string document for system settings.
	 * contains defaults and custom values.
	 */
    public String getSystemDefaultsAndValuesAsXML() throws Exception;
    
    /**
     * Gets properties that define a Node.
     * @return the node properties
     * @throws SafeException
     * @throws RemoteException
     */
    public Properties getNodeProperties() throws SafeException,RemoteException;

}
