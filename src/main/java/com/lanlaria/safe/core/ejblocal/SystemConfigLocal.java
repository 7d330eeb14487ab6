package com.lanlaria.safe.core.ejblocal;

import com.lanlaria.safe.exceptions.SafeException;

import java.util.Hashtable;
import java.util.Properties;

import javax.ejb.EJBLocalObject;

/**
 * 
 * Local interface of the system configuration session bean.
 */

public interface SystemConfigLocal extends EJBLocalObject 
{
	/**
	 * @return a copy of every system property.
	 */
	public Properties getProperties() throws SafeException;

	/**
	 * @param name the property name.
	 * @return the value, or null.
	 */
	public String getSystemProperty(String name) throws SafeException;

	/**
	 * Changes a value in memory; null removes it.
	 */
	public void setParameter(String name, String value) throws SafeException;

	/**
	 * Stores the values.
	 */
	public void saveSystemProperties() throws SafeException;

	/**
	 * @return name to SafeSystemPropertiesObject, defaults with the current values.
	 */
	public Hashtable getSystemDefaultsAndValues() throws SafeException;

	/**
	 * Build an XML string document for system settings.
	 * contains defaults and custom values.
	 */
	public String getSystemDefaultsAndValuesAsXML() throws Exception;

	/**
	 * Gets properties that define a Node.
	 * @return the node properties
	 */
	public Properties getNodeProperties() throws SafeException;
}
