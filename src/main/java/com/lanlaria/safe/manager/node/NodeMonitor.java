package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.objects.NodeObject;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.utils.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Periodically checks the node cache and unregisters every node whose last
 * ping is older than the node wait period. A timed-out local node is
 * restarted after a delay.
 */
public class NodeMonitor implements Runnable {

	NodeCache m_nc ;
	NodeRegistrationManager m_nrm ;
	boolean m_run = true ;
	long m_nodeWaitPeriod ;
	/**
	 * Milliseconds between checks (60000). tear() wakes the wait early.
	 */
	long m_nodePingPeriod = 60000 ;
	NodeSorter m_ns ;
	
	public NodeMonitor(NodeCache nc,NodeRegistrationManager nrm,long nodeWaitPeriod) {
		m_nc = nc ;
		m_nrm = nrm ;
		m_nodeWaitPeriod = nodeWaitPeriod;
		m_ns = new NodeSorter() ;
	}

	
	public void tear() {
		synchronized(this) {
			m_run = false;
			notify() ;
		}
	}

	
	private void output(String message) {
		try {
			Debug m_db = SafeInternalDebug.getDebug(this.getClass()) ;
			m_db.setDebugLevel(10);
			m_db.out(message,2) ;
		} catch(Exception e) {
			// this is debug what can we do?
		}
	} 
	
	public void run() {
		ArrayList al ;
		ArrayList l_removeList ;
		Hashtable ht ;
		
		while(m_run) {
			l_removeList = new ArrayList() ;
			Hashtable nodeCache = m_nc.getNodeCache() ;
			ht = nodeCache ;
			synchronized(nodeCache) {
				al = new ArrayList(ht.values()) ;
				try {
					// The scan below stops at the first node that pinged in time. It relies on
					// m_ns ordering nodes oldest ping first.
					Collections.sort(al,m_ns) ;
				} catch(NoSuchElementException nsee) {};
				Iterator i = al.iterator();
				boolean notPinged = true ;
				// collect nodes in sorted order until the first one that has pinged in time
				while(i.hasNext() && notPinged) {
					NodeObject no = (NodeObject)i.next() ;
					// With a wait period of 120000 ms, a node last pinged 150000 ms ago is
					// removed. One pinged 90000 ms ago stops the scan.
					notPinged = System.currentTimeMillis() - no.getPinged() > m_nodeWaitPeriod ;
					if(notPinged) {
						// take notice of this node and put it on the list
						l_removeList.add(no);
					} else {
						break ;
					}
				}
			}
			// Unregistering happens outside the cache lock, so the cache is not held during
			// unregister or the restart sleep.
			Iterator i = l_removeList.iterator() ;
			while(i.hasNext()) {
				try {
					NodeObject no = (NodeObject)(i.next()) ;
					output("run: "+no.getNID()+" has timedout after m_nodeWaitPeriod of "+m_nodeWaitPeriod) ;
					// Unregister this offending node
					System.out.println("NodeMonitor.run: Unregistering node "+no.getNID()+" as safe has not received heartbeat") ;
					m_nrm.unregister(no.getNID());
					if(no.isLocal()) {
						// Restarting local node directly from server, after 60 sec.
						Thread.sleep(60000) ;
						System.out.println("Restarting local node as Safe has not received heartbeat") ;
						SystemManager.INSTANCE.getProcessManager().startLocalNodeManager(false) ;
					}
				} catch(Exception ie) {
					//ignore this up for now
					ie.printStackTrace();
				}
			}
			synchronized(this) {
				try {
					this.wait(m_nodePingPeriod) ;
				} catch (java.lang.InterruptedException ie) {
					// ignore it up
				}
			}
		}
	}	
}
