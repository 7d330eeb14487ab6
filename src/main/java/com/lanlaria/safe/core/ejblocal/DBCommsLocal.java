package com.lanlaria.safe.core.ejblocal;

import com.lanlaria.safe.exceptions.SafeException;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.EJBLocalObject;

/**
 * 
 * Local interface of the database session bean.
 */

public interface DBCommsLocal extends EJBLocalObject 
{
	/**
	 * @return the Safe keys: publickey, privatekey, systemkey, algorithm and provider.
	 */
	public Properties getInitialParameters() throws SafeException;

	/**
	 * @return the next call id.
	 */
	public int getCallID() throws SafeException;

	/**
	 * Stores Safe's key pair.
	 * @param encPrivateKey the encrypted private key.
	 * @param publicKey the public key.
	 */
	public void setKeyPair(String encPrivateKey, String publicKey) throws SafeException;

	/**
	 * @return the user names.
	 */
	public Vector getUserList() throws SafeException;

	/**
	 * @return the public key of a user.
	 */
	public String getPublicKey(String user) throws SafeException;

	/**
	 * Stores a user's encrypted system key.
	 */
	public void setSystemKey(String encSysKey, String user) throws SafeException;

	/**
	 * get value for a key from the database
	 * 
	 * @param key -  data to find
	 * @return the found string
	 */
	public String getKey(String key) throws SafeException;

	/**
	 * @return the archive rows of the given call ids.
	 */
	public ArrayList getSingleCallArchive(String callIDs) throws SafeException;

	/**
	 * @return one page of the call archive.
	 */
	public ArrayList getCallArchive(int page, int size) throws SafeException;

	/**
	 * @return the archived call ids, as Integer.
	 */
	public ArrayList getCallArchiveIDs() throws SafeException;
}
