/*
 * Keeps a NodeCache in step with node registration events and counts successful registrations and
 * unregistrations. Unregistration first takes the node's calls back from the resource manager and
 * hands each call id to the queue manager as a dead call. It then removes the node's processes and
 * only then drops the node from the cache. Pings are forwarded to the cached node object.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeNodeCacheException;
import com.lanlaria.safe.manager.process.ProcessManager;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.utils.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Handles node registration, unregistration and pings
 * 
 */

public class NodeRegistrationManager implements RegistrationListener {
    private NodeCache m_nc;
    private int numberRegistered = 0;
    private int numberUnRegistered = 0;
    private Debug m_db = null;
    
    private static final String INTERNALVERSION = "1.0";

    public void getVersion(Properties p) {
        p.setProperty(this.getClass().getName(), INTERNALVERSION);
        if (m_nc != null) {
            m_nc.getVersion(p);
        }
    }

    public NodeRegistrationManager(NodeCache nc) throws SafeException {
        m_nc = nc;
        m_db = SafeInternalDebug.getDebug(this.getClass());
    
    }

    @Override
    public void register(String nid, boolean localNode) throws SafeException {
        // If createNode throws SafeNodeCacheException, the node is logged as already registered,
        // the counter stays unchanged and the exception is rethrown.
        try {
            m_nc.createNode(nid, localNode);
            
            // updated debug
            numberRegistered++;
            m_db.out("NodeRegistrationManager " + ( localNode ? "local " : "remote ") + "node nid " + nid + " registered",1);
            
        } catch (SafeNodeCacheException sne) {
            m_db.out("NodeRegistrationManager node nid " + nid + " already registered",1);
            throw sne;
        }
    }

    @Override
    public void unregister(String nid) {
        
        // De-assign the calls serving this node
        try{
           // Any failure while unassigning calls is printed and swallowed, so process and cache
           // removal below still run; the returned list holds Integer call ids.
           ArrayList al = SystemManager.INSTANCE.getResourceManager().unAssignNode(nid);
           
           //for all the calls removed from the node, pass them to the queue manager as dead calls
           Iterator il = al.iterator();
           while (il.hasNext()){
               int id = ((Integer)il.next()).intValue();
               SystemManager.INSTANCE.getQueueManager().removeDeadCall(id);
           }
           
        }catch(Exception e) {e.printStackTrace(); }
        
        
        
        ProcessManager pm = SystemManager.INSTANCE.getProcessManager();
        SystemManager.INSTANCE.getNodeManager();
        
        pm.removeNodeProcesses(nid);
	    
        // The counter and log change only when removeNode returns true, so a second unregister of
        // the same id is not counted.
        if (m_nc.removeNode(nid)) {
            numberUnRegistered++;
            m_db.out("NodeRegistrationManager: node " + nid + " unregistered",1);
        }
    }

    @Override
    public void ping(String nid) {
        // The node must be in the cache, since getNode's result is used without a null check.
        m_nc.getNode(nid).pinged();
    }

    public int getNumberRegistered() {
        return numberRegistered;
    }

    public int getNumberUnRegistered() {
        return numberUnRegistered;
    }     
}
