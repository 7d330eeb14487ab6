/*
 * Builds and owns the server-side node components. The constructor reads settings from the
 * SystemConfigLocal bean found through JNDI, creates the server responder, process assignment,
 * registration manager and JMS bean, and starts a NodeMonitor thread. Later calls read the shared
 * NodeCache singleton to report node ids, processes and counts, or use the registration manager
 * and JMS bean to unregister nodes and send them QUIT. shutdown stops the responder, the JMS bean
 * and the monitor, then empties the cache.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.core.ejblocal.SystemConfigLocal;
import com.lanlaria.safe.core.ejblocal.SystemConfigLocalHome;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeNodeManagerException;
import com.lanlaria.safe.objects.DBProcessObject;
import com.lanlaria.safe.objects.NodeObject;
import com.lanlaria.utils.StrUtils;

import java.util.Properties;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class NodeManager {
	
	NodeCache m_nc = NodeCache.INSTANCE;
	NodeRegistrationManager m_nr;
	NodeProcessAssignment m_pa;
	NodeServerResponder nsr = null;
	NodeJMSBean njb = null;
	NodeMonitor m_nm = null;
	Thread thread ;
	SystemConfigLocal m_sc ;
	
    private static final String INTERNALVERSION = "1.0";
    public void getVersion(Properties p) {
        p.setProperty(this.getClass().getName(), INTERNALVERSION);
        if (m_nc != null)
            m_nc.getVersion(p);
        if (m_nr != null)
            m_nr.getVersion(p);
        if (m_pa != null)
            m_pa.getVersion(p);
        if (nsr != null)
            nsr.getVersion(p);
        if (njb != null)
            njb.getVersion(p);
     }

	public NodeManager(long serverSerial)
	throws SafeException {
		try {
			InitialContext l_ctx = new InitialContext();
			// A lookup or creation failure aborts construction before any node component exists; a
			// missing or non-numeric MulticastPort or NodeWaitPeriod throws NumberFormatException
			// out of the constructor.
			m_sc = ((SystemConfigLocalHome)l_ctx.lookup("java:comp/env/SystemConfigLocal")).create();
		} catch (CreateException ex) {
			throw new SafeNodeManagerException(1L,"Error creating create",ex) ;
		} catch (NamingException ex) {
			throw new SafeNodeManagerException(2L,"Error finding config",ex) ;
		}
		// Each of the three JMS names is the remote prefix joined directly to the JNDI name, with
		// no separator added.
		nsr = new NodeServerResponder(
			m_sc.getSystemProperty("SafeServerName"),
			m_sc.getSystemProperty("MulticastAddress"),
			Integer.parseInt(m_sc.getSystemProperty("MulticastPort")),
			m_sc.getSystemProperty("SafeURL"),
			m_sc.getSystemProperty("JNDIRemotePrefix") + m_sc.getSystemProperty("JMSTopicFactoryJNDIName"),
			m_sc.getSystemProperty("JNDIRemotePrefix") + m_sc.getSystemProperty("JMSQueueFactoryJNDIName"),
			m_sc.getSystemProperty("JNDIRemotePrefix") + m_sc.getSystemProperty("NodeChannelJNDIName"),
			m_sc.getSystemProperty("JNDIFactory"),
			m_sc.getSystemProperty("SafeServerIPAddress"),
			serverSerial);
		m_pa = new NodeProcessAssignment() ;
        m_nr = new NodeRegistrationManager(m_nc);
		njb = new NodeJMSBean(m_nr, m_pa, serverSerial);
		// The monitor shares the cache and registration manager; NodeWaitPeriod is how many ms a
		// node may go without pinging before the monitor unregisters it.
		m_nm = new NodeMonitor(m_nc, m_nr, Long.parseLong(m_sc.getSystemProperty("NodeWaitPeriod"))) ;
		thread = new Thread(m_nm) ;
		thread.start() ;
	}

    
    public void unRegisterNode(String nid) throws SafeException {
		// may need to clean up DB stuff here too at some stage
		m_nr.unregister(nid) ;
	}
	
	
	/**
	 * Every node is tried even after a failure; only the last failure, wrapped with code -1, is
	 * thrown once the loop ends.
	 */
	public void quitAllNodes() throws SafeException {
		SafeException failure = null ;
		String[] nodeIds = getNodeIDs() ;
		for(int i=0; i<nodeIds.length; i++)	{
			try {
				quitNode(nodeIds[i]) ;
			}
			catch(SafeException sex) {
				failure = new SafeException(-1L,"",sex) ;
			}
		}
		if(failure != null) {
			throw failure ;
		}
	}

	
	public void quitNode(String nid) throws SafeException {
		// The node is unregistered before QUIT is sent, so it is out of the registry even if the
		// send throws.
		m_nr.unregister(nid) ;
		njb.sendCMD("QUIT",nid) ;
		// may need to clean up DB stuff here too at some stage
	}

    
	public Properties getManagerInfo() {
		Properties prop = new Properties() ;
		prop.setProperty("numberregistered",String.valueOf(m_nr.getNumberRegistered())) ;
		prop.setProperty("numberunregistered",String.valueOf(m_nr.getNumberUnRegistered())) ;
		prop.setProperty("numbercached",String.valueOf(m_nc.getNumberOfNodesCached())) ;
		// nodeidlist is the cached ids joined with commas, for example n1,n2.
		prop.setProperty("nodeidlist",StrUtils.join(m_nc.getNodeIdList(),","));
		return prop ;
	}

    
	public String[] getNodeIDs() {
		return m_nc.getNodeIdList() ;
	}

	
	public Vector getProcessIDs(String nid) {
		NodeObject no = m_nc.getNode(nid) ;
		DBProcessObject[] po = no.getProcesses() ;
		Vector v = new Vector();
		// Each process is locked while its id is read; the Vector holds Integer ids in the order
		// getProcesses returns them.
		for(int i=0; i<po.length; i++)
			synchronized(po[i]) {
				v.add(new Integer(po[i].getprocessID())) ;
			}
		return v ;
	}
	
	
	public DBProcessObject[] getProcesses(String nid) {
		NodeObject no = m_nc.getNode(nid) ;
		return no.getProcesses() ;
	}
	
	
	public DBProcessObject getProcessObject(String nid, int oid) {
		NodeObject no = m_nc.getNode(nid) ;
		if (no == null)
			return null;
		return no.getProcess(oid) ;
	}
	
	
	/**
	 * Scans every cached node and returns the id of the first process whose name matches exactly,
	 * or -1 if none does.
	 */
	public int getProcess(String name) {
		String[] nodeIds = m_nc.getNodeIdList() ;		
        for(int i=0; i<nodeIds.length; i++) {
			NodeObject no = m_nc.getNode(nodeIds[i]) ;
			DBProcessObject[] po = no.getProcesses() ;
			for(int j=0; j<po.length; j++) {
				if(po[j].getName().equals(name))
					return po[j].getprocessID();
			}
		}
		return -1;
	}

	
	public Properties getNodeInfo(String nid) {
		NodeObject no = m_nc.getNode(nid) ;
		if(no == null)
			return null ;
		DBProcessObject[] po = no.getProcesses() ;
		Properties p = new Properties() ;
		// Keys are indexed by position, so two processes give 0:name, 0:id, 1:name and 1:id; an
		// unknown nid gives null, and a node with no processes gives an empty set.
		for(int i=0; i < po.length; i++) {
			synchronized(po[i]) {
				p.put(i+":name",po[i].getName()) ;
				p.put(i+":id",String.valueOf(po[i].getprocessID()));
			}
		}
		return p ;
	}
	
	
	public void shutdown() {
		// Each stop is wrapped separately so a failure in one still lets the next run, and the
		// cache is emptied last.
		try { nsr.stop(); } catch(Exception eue) {};
		try { njb.shutdown() ;} catch(Exception eue) {};
		try { m_nm.tear() ;} catch(Exception eue) {};
		shutDownNodeProcesses() ;
	}
	
	
	private void shutDownNodeProcesses() {
		String[] nl = m_nc.getNodeIdList() ;
		for(int i=0; i < nl.length; i++) {
			m_nc.removeNode(nl[i]) ;
		}
	}
}
