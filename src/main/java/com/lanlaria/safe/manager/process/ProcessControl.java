package com.lanlaria.safe.manager.process;

import com.lanlaria.safe.constants.JMSPriorities;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeProcessManagerException;
import com.lanlaria.safe.objects.ClusterObject;
import com.lanlaria.safe.objects.DBProcessObject;
import com.lanlaria.safe.objects.ProcessObject;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SubmitSysMsgInstance;
import com.lanlaria.utils.Debug;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Main controlling class for running processes for a NodeManager.
 * It has all the commands for a running process.
 */
public class ProcessControl {

	private static final String SAFE_SERVER_PWD_PROP = "SafeServerPassword";

	/**
	 * holds DBProcessObjects for this node.
	 */
	private Hashtable m_dbProcessOBJs = new Hashtable();

	/**
	 * holds all the current processes ID's. ** the key to this list is the pseudo
	 * ID for this node (an int number) **
	 */
	private HashMap m_processList = new HashMap();

	/**
	 * The cluster list is used as a cluster lookup from the process ID to a
	 * cluster of pseudo ID's
	 */
	private Hashtable m_clusterList = new Hashtable();

	/** used to send messages to Resource Manager */
	private SubmitSysMsgInstance m_SubmitSysMsg;

	/** used to sign outgoing messages */
	private String m_nodeID;

	/** starup properties */
	private String m_startUpProp;

	private int m_pseuodID = 0;

	/** receives the output and error streams of started processes */
	private ProcessEmergencyControl m_pec;

	/** put everything to stdout */
	private boolean m_verbose = false;

	private Debug m_db = null;

	/** constructor */
	public ProcessControl(String node_id, String startup, ProcessEmergencyControl emergency,
			String topicFactoryName, String queueName, String serverName)
			throws NamingException, JMSException, SafeException {
		m_nodeID = node_id;
		m_startUpProp = startup;
		m_pec = emergency;

		m_SubmitSysMsg = new SubmitSysMsgInstance( queueName, topicFactoryName,
				serverName, "NODEMANAGER");
		// Verbose output is on only when the property equals "true" exactly; the match is
		// case-sensitive.
		m_verbose = System.getProperty(
				"com.lanlaria.safe.manager.node.verbose", "false").equals(
				"true")
				? true
				: false;
		m_db = SafeInternalDebug.getDebug(getClass());
	}

	public void setStartUpProp(String name) {
		m_startUpProp = name;
	}

	/** checks if the process is assigned */
	public boolean isAssigned(DBProcessObject dbpo) {
		// A process counts as assigned only when both a stored DBProcessObject and a cluster entry
		// exist for it.
		DBProcessObject db = (DBProcessObject) m_dbProcessOBJs.get(new Integer(
				dbpo.getprocessID()));
		ClusterObject l_co = clusterGet(dbpo.getprocessID());
		if (db == null || l_co == null)
			return false;
		return true;
	}

	/**
	 * add the the process object to this nodes process list.
	 * 
	 * @param dbpo
	 *            DBProcess to be added
	 */
	public void addDBProcess(DBProcessObject dbpo) {
		synchronized (m_dbProcessOBJs) {
			m_dbProcessOBJs.put(new Integer(dbpo.getprocessID()), dbpo);
		}
	}

	/** @return a list of assigned database processes */
	public Hashtable getAssignedProcesses() {
		// This is the live table, not a copy, so synchronize on it while iterating.
		return m_dbProcessOBJs;
	}

	/** removes a process from the assigned processes */
	public void removeDBProcess(int processID) {
		synchronized (m_dbProcessOBJs) {
			m_dbProcessOBJs.remove(new Integer(processID));
		}
	} // method removeDBProcess()

	/** startup a process */
	public void startupProcess(int processID) throws SafeException {
		DBProcessObject l_dbpo = null;
		synchronized (m_dbProcessOBJs) {
			l_dbpo = (DBProcessObject) m_dbProcessOBJs.get(new Integer(processID));
			startUp(l_dbpo);
		}
	}

	/** kill all processes */
	public void removeProcesses() {
		ProcessObject po = null;
		synchronized (m_processList) {
			Iterator i = m_processList.values().iterator();
			while (i.hasNext()) {
				po = (ProcessObject) i.next();
				killProcess(po.getProcessID());
				clusterRemove(po.getOriginalID(), po.getProcessID());
			} // end while
			// Clearing after the loop, rather than removing inside it, keeps the iterator valid.
			m_processList.clear();
		} // end synchronise
	}

	/**
	 * remove this pseudo process from the processList. (This could be used to
	 * restart a suspect process). But take note if it was a restartable process
	 * than it will be started up with out a proper reboot, with possibly dire
	 * consequences!!!!!
	 */
	public void removeProcess(int pseudoID) throws SafeException {
		ProcessObject po = null;
		synchronized (m_processList) {
			po = (ProcessObject) m_processList.get(new Integer(pseudoID));
			// Kill before removing the entry, since killProcess looks the process up in
			// m_processList.
			killProcess(pseudoID);
			clusterRemove(po.getOriginalID(), pseudoID);
			m_processList.remove(new Integer(pseudoID));
		}
		// The restart runs after the m_processList lock is released and uses the original database
		// process ID, not the pseudo ID.
		if (po.needsRestarting()) {
			synchronized (m_dbProcessOBJs) {
				startUp((DBProcessObject) m_dbProcessOBJs.get(new Integer(po
						.getOriginalID())));
			}
		}
	} // method removeProcess

	/**
	 * remove all processes when a database process is removed.
	 * 
	 * @param processID
	 *            database process ID
	 */
	public void removeProcesses(int processID) {
		synchronized (m_processList) {
			synchronized (m_clusterList) {
				killProcesses(processID);
				m_clusterList.remove(new Integer(processID));
			}
		}
	}

	/** kill a process */
	private void killProcess(int pseudoID) {
		synchronized (m_processList) {
			ProcessObject po = (ProcessObject) m_processList.get(new Integer(
					pseudoID));
			po.exit();
		}
	}

	/** kill all processes */
	private void killProcesses(int processID) {
		synchronized (m_processList) {
			synchronized (m_clusterList) {
				ClusterObject l_co = clusterGet(processID);
				if (l_co == null)
					return;
				Iterator i = l_co.getProcessIDs().iterator();
				while (i.hasNext()) {
					int pid = ((Integer) i.next()).intValue();
					killProcess(pid);
					m_processList.remove(new Integer(pid));
				}
			}
		}
	}

	/**
	 * reassign a process to a resource manager.
	 * 
	 * @param dbpo
	 *            DBProcess to be reassigned.
	 */
	protected void reAssignResourceManager(DBProcessObject dbpo)
			throws SafeException {
		ClusterObject l_co = clusterGet(dbpo.getprocessID());
		Vector v = l_co.getProcessIDs();
		Iterator i = v.iterator();

		// create and send a local process assignment message to isoProc
		while (i.hasNext()) {
			int ppid = ((Integer) i.next()).intValue();
			assignResourceManager(dbpo, ppid);
			notifyIsoProc(ppid);
		}
	}

	private void notifyIsoProc(int ppid) throws SafeException {
		Properties prop = new Properties();
		prop.setProperty("cmd", "ISOPROCSTATUS");
		prop.setProperty("dest", "ISOPROC");
		prop.setProperty("from", "NODEMANAGER");
		// Here pid carries the node prefix as "node:ppid", while the ASSIGN message carries the
		// bare pseudo ID.
		prop.setProperty("pid", m_nodeID + ":" + ppid);
		try {
			// A JMS failure is only printed and the caller is not told.
			m_SubmitSysMsg.send("ISOPROCSTATUS", prop, JMSPriorities.CRITICAL);
		} catch (JMSException ex) { ex.printStackTrace(); }

	}

	private void assignResourceManager(DBProcessObject dbpo, int ppid)
			throws SafeException {
		// create and send off a process assignment message to Resource Manager
		Properties prop = new Properties();
		prop.setProperty("from", "NODEMANAGER");
		prop.setProperty("dest", "RESOURCE");
		prop.setProperty("cmd", "ASSIGN");
		prop.setProperty("nid", m_nodeID);
		prop.setProperty("wrk", String.valueOf(dbpo.getFactorySize()));
		prop.setProperty("oid", String.valueOf(dbpo.getprocessID()));
		prop.setProperty("pid", String.valueOf(ppid));
		m_db.out("ProcessControl.assignResourceManager cmd ASSIGN from "
						+ "NODEMANAGER desst RESOURCE ASSIGN node "
						+ m_nodeID + " wrk "+ String.valueOf(dbpo.getFactorySize()) 
						+ " oid " + String.valueOf(dbpo.getprocessID()) 
						+ " pid " + String.valueOf(ppid)
					, 5);
		try {
		    m_SubmitSysMsg.send( "", prop);
		} catch ( JMSException ex ) { ex.printStackTrace(); }
	}

	/** start up a process */
	private void startUp(DBProcessObject dbpo) throws SafeException {
		// Locks are always taken in the order m_dbProcessOBJs, then m_processList, then
		// m_clusterList. Keep to that order when adding locking.
		synchronized (m_processList) {
			synchronized (m_clusterList) {
				ClusterObject l_co = clusterGet(dbpo.getprocessID());
				// No ClusterObject exists before the first start of a database process, so the
				// first start is never refused. The cluster's max is fixed from getMaxSize() when
				// clusterPut creates it.
				if (l_co != null && l_co.isMaxed()) {
					throw new SafeProcessManagerException(
							1L,
							"Max number of processes for this cluster has been reached",
							null);
				}
				int ppid;
				// Pseudo IDs come from a per-instance counter that only grows, so an ID is never
				// reused. One is used up even when the exec below fails. With node ID "N1" and
				// counter 3, the process is named "N1:3".
				ppid = m_pseuodID++;
				String spid = m_nodeID + ":" + ppid;
				Process po = null;
				ProcessObject l_po = null;
				String pwd = System.getProperty(SAFE_SERVER_PWD_PROP);
				StringBuffer exe = new StringBuffer();
				exe.append(dbpo.getCommand()).append(" ")
						.append("r=" + dbpo.getFactorySize())
						.append(" ").append("i=" + spid)
						.append(" ")
						.append("e="
								+ ((dbpo.getClassToExecute() != null) ? dbpo
										.getClassToExecute() : ""))
						.append(" ")
						.append("a="
								+ System.getProperty("PBEAlgorithm"))
						.append(" ")
						.append("h="
								+ System.getProperty("PBEProvider"))
						.append(" ").append(m_startUpProp);
				try {
					if (m_verbose) {
						System.out.println("Starting :" + exe.toString());
					}
					// Runtime.exec(String) splits the command on whitespace, so any value above
					// that contains a space becomes several arguments. An unset system property is
					// appended as the text "null". The server password goes in the environment.
					po = Runtime.getRuntime().exec(exe.toString(),
							ProcessManager.environmentWith(SAFE_SERVER_PWD_PROP, pwd));
					l_po = new ProcessObject(ppid, dbpo.getprocessID(), po,
							m_pec);
				} catch (IOException ex) {
					ex.printStackTrace();
					dbpo.setLastException(ex.getMessage());
					throw new SafeProcessManagerException(
							22L, "Could not start process",
							ex);
				}
				// The process is added to the cluster and the process list, and ASSIGN is sent,
				// only after exec succeeds, so a failed start leaves no entry behind.
				clusterPut(dbpo.getprocessID(), ppid, dbpo.getMaxSize());
				m_processList.put(new Integer(ppid), l_po);
				assignResourceManager(dbpo, ppid);
			}
		}
	} // method startUp

	/** check for process ownership */
	public boolean isOwned(String id) {
		// An ID with one colon names a pseudo process as "node:pseudoID". It is owned when the
		// node part equals this node and the pseudo ID is in the process list. With two or more
		// colons, only the text after the last colon is used, as a database process ID. An ID with
		// no colon gives false, and a non-numeric ID part throws NumberFormatException.
		int i = id.indexOf(":");
		int o = id.lastIndexOf(":");
		boolean found = false;
		if (i == o)
			synchronized (m_processList) {
			found =
				((i > -1
					&& id
						.substring(0, i)
						.equals(m_nodeID))
							? (m_processList
								.containsKey(
									new Integer(
										id.substring(i + 1)))
									|| i == 0
										? true
										: false)
							: false);
			}
		else
			found =
				m_dbProcessOBJs.containsKey(new Integer(id.substring(o + 1)));
		return found;
	}

	/** @return the process list */
	HashMap getProcessList() {
		return m_processList;
	}

	/**
	 * @return the process object for a specific pseudo process ID.
	 */
	ProcessObject getProcess(int pseudoProcessID) {
		ProcessObject o;
		synchronized (m_processList) {
			o = (ProcessObject) m_processList.get(new Integer(
					pseudoProcessID));
		}
		return o;
	}

	
	/**
	 * This holds a list of the pseudo application IDs that loaded that 
	 * process. Each db processes can have a maximum size of factories in the cluster.
	 */
	private ClusterObject clusterPut(int processID, int pseudoID, int max) {
		ClusterObject o;
		synchronized (m_clusterList) {
			Integer id = new Integer(processID);
			ClusterObject co = null;
			if (m_clusterList.containsKey(id) == false) {
				co = new ClusterObject(processID, max);
				co.add(pseudoID);
				m_clusterList.put(id, co);
			} else {
				co = (ClusterObject) m_clusterList.get(id);
				co.add(pseudoID);
			}
			o = co;
		}
		return o;
	}

	
	/**
	 * This returns the cluster object for a given cluster.
	 */
	public ClusterObject clusterGet(int processID) {
		synchronized (m_clusterList) {
			// Matches on each cluster's own process ID, not on the table key.
			Iterator i = m_clusterList.values().iterator();
			while (i.hasNext()) {
				ClusterObject clo = (ClusterObject) i.next();
				if (clo.getProcessID() == processID) { return clo; }
			}
			return null;
		}
	}

	private ClusterObject clusterRemove(int processID, int pseudoID) {
		ClusterObject co = null;
		synchronized (m_clusterList) {
			co = (ClusterObject) m_clusterList.get(new Integer(processID));
			if (co != null)
				co.remove(pseudoID);
			// The cluster entry is dropped once its last pseudo ID is gone. isAssigned then
			// reports false, and the next start builds a new cluster with the current max size.
			if (co != null && co.isEmpty())
				m_clusterList.remove(new Integer(processID));
		}
		return co;
	}

}
