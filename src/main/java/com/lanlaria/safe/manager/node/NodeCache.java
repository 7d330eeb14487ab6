/*
 * Keeps node objects in one shared Hashtable keyed by node id, reached through the INSTANCE
 * singleton. Every method except getNodeCache locks on that table. This makes the check-then-put
 * in createNode and addNode atomic, so two threads cannot both insert the same id.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeNodeCacheException;
import com.lanlaria.safe.objects.NodeObject;

import java.util.Hashtable;
import java.util.Properties;

/**
 * NodeCache is used by the node to maintain a cache of node objects  
 * <br>
 *  The cache is keyed by node id.
 * 
 * @version 1.0
 */
public class NodeCache {
	
	private Hashtable m_nodeCache = new Hashtable();

	private static final String INTERNALVERSION	= "1.0";
	
	/**
	 * Adds the version of this class to the given properties
	 */
	 public void getVersion(Properties aProperties) {

         aProperties.setProperty(this.getClass().getName(), INTERNALVERSION);
	}
	
	public static final NodeCache INSTANCE = new NodeCache();

	// singleton, use INSTANCE
	private NodeCache() {

	}

	/**
	 * The NodeObject is built before the lock is taken. A duplicate id throws
	 * SafeNodeCacheException with code 1 and leaves the existing entry in place.
	 */
	public void createNode(String nid, boolean isLocalNode) throws SafeException {
		NodeObject no = new NodeObject(nid);
		no.setIsLocal(isLocalNode);
		synchronized(m_nodeCache)
		{
		if (m_nodeCache.containsKey(nid)) {
			throw (new SafeNodeCacheException(1L,
								"Cannot create node. Node already exsists in the cache. Delete it first", null));
		}
		else
			m_nodeCache.put(nid, no);
		}
	}
	
	/**
	 * With override true, an entry with the same id is replaced. With override false, a duplicate
	 * is refused just as createNode refuses it.
	 */
	public void addNode(NodeObject no, boolean override) throws SafeException {
		synchronized(m_nodeCache)
		{
		if (!override && m_nodeCache.containsKey(no.getNID())) {
			throw (new SafeNodeCacheException(1L,
								"Cannot create node. Node already exsists in the cache. Delete it first", null));
		}
		else
			m_nodeCache.put(no.getNID(), no);
		}
	}

	/**
	 * Returns true only if an entry for the id was present and removed.
	 */
	public boolean removeNode(String nid) {
		synchronized(m_nodeCache)
		{
	if (m_nodeCache.remove(nid) != null)
		return true;
	else
		return false;
		}
	}

	public NodeObject getNode(String nid) {
		synchronized(m_nodeCache)
		{
		return (NodeObject)m_nodeCache.get(nid);
		}
	}

	/**
	 * Returns the live table rather than a copy. Callers that iterate it hold no lock unless they
	 * synchronize on it, as the methods here do.
	 */
	public Hashtable getNodeCache() {
		return m_nodeCache;
	}

	/**
	 * Returns a snapshot, so nodes added or removed later are not reflected in the array.
	 */
	public String[] getNodeIdList() {
		synchronized(m_nodeCache)
		{
		return (String[])m_nodeCache.keySet().toArray(new String[0]);
		}
	}
	
	public int getNumberOfNodesCached()
	{
		synchronized(m_nodeCache)
		{
		return m_nodeCache.size();
		}
	}
}
