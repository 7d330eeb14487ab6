/*
 * Node-side control of worker processes. Each command looks up the ProcessObject that
 * ProcessControl holds for a pseudo ID and changes its flags while holding a lock on that object.
 * It then publishes a command whose routing sits in a Properties set ("dest", "cmd", "pid")
 * through one shared SubmitSysMsgInstance. If publishing fails, stop, both shutdowns and kill mark
 * the process JMS-down and hand the command straight to the ProcessObject. getProcessStats builds
 * a text report for all assigned processes, compresses it when large, and either replies to the
 * request or broadcasts it; tear closes both messaging objects.
 */
package com.lanlaria.safe.manager.process;

import com.lanlaria.safe.constants.JMSPriorities;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeProcessManagerException;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.objects.ClusterObject;
import com.lanlaria.safe.objects.DBProcessObject;
import com.lanlaria.safe.objects.ProcessObject;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SubmitSysMsgInstance;
import com.lanlaria.safe.utils.jms.JMSHelper;
import com.lanlaria.safe.utils.jms.JMSTopic;
import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.StrUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jms.JMSException;
import javax.jms.Message;

public class ProcessManagement {
	
	/**
	 * Source of ProcessObjects by pseudo ID, cluster lookups, assigned processes and process
	 * startup.
	 */
	private ProcessControl 	m_pc;
	/**
	 * Prefix of every outgoing "pid" value: node "N1" and pseudo ID 7 give "N1:7".
	 */
	private String			m_nodeID;
	/**
	 * Null until the first stats request that carries a reply-to destination, so tear only closes
	 * it when one was made.
	 */
	private JMSTopic		m_jt;
	/**
	 * Publishes every outgoing command under the sender label "NODEMANAGER"; built once in the
	 * constructor.
	 */
	private SubmitSysMsgInstance m_SubmitSysMsg;
	
	/**
	 * Set in the constructor; methods that log with it rely on construction having succeeded.
	 */
	private Debug m_db = null;

	public ProcessManagement(ProcessControl pc, String nodeID, String topicName, String connectionFactoryName, String serverName) throws SafeException {
		m_pc = pc;
		m_nodeID = nodeID;
		
		// If either setup step fails, the error is printed and thrown on.
		try {
			m_db = SafeInternalDebug.getDebug(getClass());
		
			m_SubmitSysMsg = new SubmitSysMsgInstance(topicName, connectionFactoryName, serverName, "NODEMANAGER");
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new SafeProcessManagerException(-1, "Error while starting up Process Management", ex);
		}
	}
	
	public boolean isOwned(String pid) {
		return m_pc.isOwned(pid);
	}
	
	/**
	 * The message body is all system settings flattened into one string; a publish failure is only
	 * printed and has no fallback.
	 */
	public void sendProperties(int pseudoProcessID) {	
		String str = StrUtils.covertPropertiesToString(SystemSettings.INSTANCE.getProperties());
		
		Properties prop = new Properties();
		prop.setProperty("dest", "ISOPROC");
		prop.setProperty("cmd", "PROPERTIES");
		prop.setProperty("pid", m_nodeID + ":" + pseudoProcessID );
		m_db.out("ProcessManagement.sendProperties cmd PROPERTIES from ???? dest ISOPROC pid " + m_nodeID + ":" + pseudoProcessID, 5);
			
		try{
			m_SubmitSysMsg.send(str, prop);
		} catch(JMSException ex1) {
			ex1.printStackTrace();
		}
		
	}
	
	/**
	 * Goes through kill with die set to false, so the process is killed, unassigned and flagged
	 * like any kill, but setDie is never called.
	 */
	public void restart(int pseudoProcessID, boolean manual) throws SafeException {		
		kill(pseudoProcessID, manual, false);		
	}
	
	public void start(int oid) throws SafeException {
		m_pc.startupProcess(oid);
	}
	
	/**
	 * An exception already recorded is kept, and code 12 is set only when there is none. If the
	 * cluster has room, another process for the same original ID is started; if it is maxed, the
	 * process is asked to restart itself instead. An unknown pseudo ID or a missing cluster
	 * changes nothing further.
	 */
	public void suspect(int pseudoProcessID) throws SafeException {
		ProcessObject l_po = m_pc.getProcess(pseudoProcessID);
		
		if(l_po != null) {
			synchronized(l_po) {
				
				if( l_po.getException() == null ) {
					l_po.setException(new SafeProcessManagerException(12L, "Process has a suspect Call", null));
				}
				
				l_po.setSuspect(true);
				
				ClusterObject l_co = m_pc.clusterGet(l_po.getOriginalID());
				
				// If the clusterObject could not be found its probably dieing. 
				if(l_co != null) {
					if(l_co.isMaxed() == false) {
						m_pc.startupProcess(l_po.getOriginalID());
					} else {
						// Request the process to restart it self.
						l_po.setRestart();
					}
				} 
			}
		}
	}
	
	/**
	 * Unlike kill, this does not check isJMSDown first and always tries the publish; only a failed
	 * publish switches the process to direct delivery.
	 */
	public void stop(int pseudoProcessID, boolean restart) throws SafeException {
		ProcessObject l_po = m_pc.getProcess(pseudoProcessID);
		
		if(l_po != null) {
			synchronized (l_po){
			
				l_po.setAccepting(false);

				if(restart == true) {
					l_po.setRestart();
				}
				
				Properties prop = new Properties();
				prop.setProperty("dest", "ISOPROC");
				prop.setProperty("cmd", "SHUTDOWN");
				prop.setProperty("pid", m_nodeID + ":" + pseudoProcessID );
				m_db.out("ProcessManagement.sendProperties cmd SHUTDOWN from ???? dest ISOPROC pid " + m_nodeID + ":" + pseudoProcessID, 5);
				
				try {
					m_SubmitSysMsg.send("SHUTDOWN", prop);			
				} catch(JMSException ex) {
					l_po.setJMSDown();
					l_po.send("SHUTDOWN");
				}
				
			}
		}
	}
	
	/**
	 * The flag is set under the lock, but the UNPAUSE message is sent after the lock is released;
	 * its body names the worker as "WORKER:node:pseudo".
	 */
	public void setAccepting(int pseudoProcessID) {
		ProcessObject l_po = m_pc.getProcess(pseudoProcessID);
		
		if(l_po != null) {
			synchronized (l_po) {
				l_po.setAccepting(true);
			}			
			
			Properties prop = new Properties();
			prop.setProperty("dest", "RESOURCE");
			prop.setProperty("cmd", "UNPAUSE");
			prop.setProperty("pid", m_nodeID + ":" + pseudoProcessID );
			m_db.out("ProcessManagement.sendProperties cmd UNPAUSE from ???? dest RESOURCE pid " + m_nodeID + ":" + pseudoProcessID, 5);
			
			try {
				m_SubmitSysMsg.send("WORKER:" + m_nodeID + ":" + pseudoProcessID, prop);
			}catch(JMSException ex1) {
				ex1.printStackTrace();
			}
		}
	}
	
	/**
	 * Mirror of setAccepting that sends PAUSE; this method writes no debug line.
	 */
	public void setUnAccepting(int pseudoProcessID) {
		ProcessObject l_po = m_pc.getProcess(pseudoProcessID);
		
		if(l_po != null) {
			synchronized (l_po) {
				l_po.setAccepting(false);				
			}

			Properties prop = new Properties();
			prop.setProperty("dest", "RESOURCE");
			prop.setProperty("cmd", "PAUSE");
			prop.setProperty("pid", m_nodeID + ":" + pseudoProcessID );

			try {
				m_SubmitSysMsg.send("WORKER:" + m_nodeID + ":" + pseudoProcessID, prop);			
			}catch(JMSException ex1) {
				ex1.printStackTrace();
			}
		}
	}
	
	/**
	 * Here "pid" is the ProcessObject's own process ID, not the "node:pseudo" form used elsewhere,
	 * and "oid" is its original ID. Nothing is sent for an unknown pseudo ID.
	 */
	public void unAssign(int pseudoProcessID) {
		ProcessObject l_po = m_pc.getProcess(pseudoProcessID);
		
		if(l_po != null){
			Properties prop = new Properties();
			prop.setProperty("from", "NODEMANAGER");
			prop.setProperty("dest", "RESOURCE");
			prop.setProperty("cmd", "UNASSIGN");
			prop.setProperty("nid", m_nodeID);			
			prop.setProperty("oid", String.valueOf(l_po.getOriginalID()));
			prop.setProperty("pid", String.valueOf(l_po.getProcessID()));
			m_db.out("ProcessManagement.unAssign send WORKER:" + m_nodeID + ":" + pseudoProcessID +" from NODEMANAGER dest RESOURCE cmd UNASSIGN nid " + m_nodeID, 5);

			try {
				m_SubmitSysMsg.send("WORKER:" + m_nodeID + ":" + pseudoProcessID, prop);			
			} catch(JMSException ex1) {
				ex1.printStackTrace();
			}
		}
	}
	
	/**
	 * unAssign runs first and outside the lock. Unlike kill, this always overwrites any earlier
	 * exception, with code 23 for manual or 24 otherwise.
	 */
	public void shutdown(int pseudoProcessID, boolean manual) {
		unAssign(pseudoProcessID);
		ProcessObject l_po = m_pc.getProcess(pseudoProcessID);

		if (l_po != null) {
			synchronized (l_po) {
				l_po.setAccepting(false);
				l_po.setDie();
				if(manual){
					l_po.setManualKill();
					l_po.setException(new SafeProcessManagerException(23L, "Process was told to manually shutdown gracefully", null));
				}else{				
					l_po.setException(new SafeProcessManagerException(24L, "Process was told to shutdown gracefully", null));
				}

				Properties prop = new Properties();
				prop.setProperty("dest", "ISOPROC");
				prop.setProperty("cmd", "SHUTDOWN");
				prop.setProperty("pid", m_nodeID + ":" + pseudoProcessID);
				m_db.out("ProcessManagement.shutdown manual send SHUTDOWN from NODEMANAGER dest RESOURCE cmd SHUTDOWN nid " + m_nodeID, 5);

				try {
					m_SubmitSysMsg.send("SHUTDOWN", prop);
				} catch (JMSException ex) {
					l_po.setJMSDown();
					l_po.send("SHUTDOWN");

					ex.printStackTrace();
				}						
			}
		}
	}
	
	/**
	 * Sends QUIT rather than SHUTDOWN and does not unassign. The code-25 exception always replaces
	 * any earlier one. A process already known to be JMS-down gets QUIT directly, with no publish
	 * attempt.
	 */
	public void shutdown(int pseudoProcessID) {		
		ProcessObject l_po = m_pc.getProcess(pseudoProcessID);
		
		if(l_po != null) {
			synchronized (l_po) {
				l_po.setAccepting(false);
				l_po.setDie();
	
				l_po.setException(new SafeProcessManagerException(25L, "Process was shutdown", null));
				if(l_po.isJMSDown() == false){
					Properties prop = new Properties();
					prop.setProperty("dest", "ISOPROC");
					prop.setProperty("cmd", "QUIT");
					prop.setProperty("pid", (m_nodeID + ":" + pseudoProcessID));
					m_db.out("ProcessManagement.shutdown send QUIT from ??????? dest ISOPROC cmd QUIT pid " + m_nodeID + ":" + pseudoProcessID, 5);
					
					try {
						m_SubmitSysMsg.send("QUIT", prop);
					} catch(JMSException ex) {
						l_po.setJMSDown();
						l_po.send("QUIT");
						
						ex.printStackTrace();
					}
				}else{
					l_po.send("QUIT");
				}
			}
		}
	}
	
	/**
	 * Same as the three-argument kill with die set, so the process is also marked to die.
	 */
	public void kill(int pseudoProcessID, boolean manual) {
		kill(pseudoProcessID, manual, true );
	}
	
	/**
	 * Order: unassign, stop accepting, set flags, record an exception, send KILL, then send
	 * RESOURCESYNC. Codes 10 (manual) and 11 are recorded only when no exception exists yet, so an
	 * earlier cause such as a suspect call's code 12 survives.
	 */
	public void kill(int pseudoProcessID, boolean manual, boolean die) {

		unAssign(pseudoProcessID);
		ProcessObject l_po = m_pc.getProcess(pseudoProcessID);
		
		if (l_po != null) {
			synchronized (l_po) {
			
				l_po.setAccepting(false);
				
				if(die) {
					l_po.setDie();
				}
				
				l_po.setKilled();
				
				if( manual == true) {
					l_po.setManualKill();
				}

				if( l_po.getException() == null ) {
					if(manual) {
						l_po.setException(new SafeProcessManagerException(10L, "Process was manually Killed", null));
					} else {
						l_po.setException(new SafeProcessManagerException(11L, "Process was suspect and killed", null));
					}
				}
				
				Properties prop = new Properties();
				prop.setProperty("dest", "ISOPROC");
				prop.setProperty("cmd", "KILL");
				prop.setProperty("pid", (m_nodeID + ":" + pseudoProcessID));
				m_db.out("ProcessManagement.kill manual send KILL from ???? dest ISOPROC cmd KILL pid " + m_nodeID + ":" + pseudoProcessID, 5);

				
				// Once a process is JMS-down, KILL goes only through the ProcessObject.
				if (l_po.isJMSDown() == true) {
					l_po.send("KILL");
				} else {
					try {
						m_SubmitSysMsg.send("KILL", prop);
					} catch(JMSException ex) {
						l_po.setJMSDown();
						l_po.send("KILL");
						
						ex.printStackTrace();
					}
				}
				
				// RESOURCESYNC is always published, even when the process is JMS-down; a failure
				// here is only printed.
				prop = new Properties();
				prop.setProperty("dest", "RESOURCE");
				prop.setProperty("cmd", "RESOURCESYNC");
				prop.setProperty("rsn", (manual) ? "MANUALKILLED":"KILLED");
				prop.setProperty("pid", (m_nodeID + ":" + pseudoProcessID));
				m_db.out("ProcessManagement.kill send RESOURCESYNC from ???? dest RESOURCE cmd RESOURCESYNC rsn "+ ((manual) ? "MANUALKILLED":"KILLED") + "   pid " + m_nodeID + ":" + pseudoProcessID, 5);
				try {
					m_SubmitSysMsg.send("RESOURCESYNC", prop);			
				}catch(JMSException ex1) {
					ex1.printStackTrace();
				}				
				
			}
		} else {			
			// An unknown pseudo ID still gets a KILL broadcast for its "node:pseudo" pid, but no
			// unassign details and no RESOURCESYNC.
			Properties prop = new Properties();
			prop.setProperty("dest", "ISOPROC");
			prop.setProperty("cmd", "KILL");
			prop.setProperty("pid", (m_nodeID + ":" + pseudoProcessID));
			m_db.out("ProcessManagement.kill (null process) send KILL from ????  from ???? dest ISOPROC cmd KILL pid " + pseudoProcessID, 5);

			try {
				m_SubmitSysMsg.send("KILL", prop);
			} catch(JMSException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The report has one flattened Properties line per assigned process. Above 256 characters it
	 * is zipped at level 9 into a single "DATA" entry and Base64-encoded behind a "PK64" marker,
	 * so a 300-character report goes out compressed and a 200-character one as plain text.
	 */
	public void getProcessStats(Message msg) {
		
		StringBuffer sbuf = new StringBuffer();			
		Vector v = getStats();
		
		Iterator i = v.iterator();
		while ( i.hasNext() ) {
			Properties prop = (Properties) i.next();
			sbuf.append(StrUtils.covertPropertiesToString(prop)).append("\n");		
		}
				
		String rtnStr = "";
		if (sbuf.length() > 256) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ZipOutputStream zo = new ZipOutputStream(bo);
			zo.setLevel(9);
			
			try { 
				zo.putNextEntry(new ZipEntry("DATA"));
				// getBytes uses the platform default character set.
				zo.write(sbuf.toString().getBytes());
				zo.closeEntry();
				zo.finish();
			} catch (IOException ex) {
				ex.printStackTrace();			
			}
			
			// If nothing reached the byte buffer, the uncompressed text is sent instead.
			if(bo.size() > 0) { 
				rtnStr = "PK64" + Base64Coder.encode(bo.toByteArray());
			} else {
				rtnStr = sbuf.toString();
			}
			
			try {
				zo.close();							
				bo.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} else {
			rtnStr = sbuf.toString();	
		}

		// A request that carries a reply-to destination is answered there through the lazily
		// created topic session. Otherwise the report is broadcast with dest PROCESS, rsn STATS
		// and the node ID, at WHENEVER priority.
		try {
			if ( msg.getJMSReplyTo() != null) {
				if( m_jt == null ) {
					m_jt = new JMSTopic();	
					m_jt.init(null, null, null);
				}
				
				JMSHelper.sendReply(m_jt.getSession(), msg.getJMSReplyTo(), rtnStr);
			} else {			
				Properties prop = new Properties();
				prop.setProperty("dest", "PROCESS");
				prop.setProperty("rsn", "STATS");
				prop.setProperty("nid", m_nodeID);
	
				m_SubmitSysMsg.send(rtnStr, prop, JMSPriorities.WHENEVER);
			}
		} catch(JMSException jex) {			
			jex.printStackTrace();
		} catch(SafeException sex) { // Dont do anything when this happens
		}
	}
	
	/**
	 * Each teardown has its own try block, so a failure closing the topic does not skip closing
	 * the publisher.
	 */
	public void tear() {
		
		try {
			if(m_jt != null) {
				m_jt.tear();
			}
		} catch (Exception ex) {
			// eat it since this is a shutdown request
		}
		
		try {
			m_SubmitSysMsg.tear();
		} catch (Exception ex) {
			// eat it since this is a shutdown request
		}
	}

	
	/**
	 * Holding the Hashtable's own monitor, which its synchronized methods also use, stops changes
	 * made through those methods while the values are walked.
	 */
	private Vector getStats() {
		Vector data = new Vector();
		Hashtable l_ht = m_pc.getAssignedProcesses();
		
		synchronized(l_ht) {
			
			Iterator i = l_ht.values().iterator();
			while (i.hasNext()) {
				
				DBProcessObject l_dbpo = (DBProcessObject) i.next();
				
				data.add(getProcessStats(l_dbpo));
				
			}
		}

		return data;
	}
	
	/**
	 * Static fields come from the database object. Live fields come from the cluster found under
	 * that process ID, and each cluster member adds a block of keys with a numeric prefix.
	 */
	private Properties getProcessStats(DBProcessObject l_dbpo) {
		Properties returnprop = new Properties();
		
		synchronized(l_dbpo) {
			returnprop.setProperty("ProcessID", String.valueOf(l_dbpo.getprocessID()));
			returnprop.setProperty("ProcessName", l_dbpo.getName());
			returnprop.setProperty("Command", l_dbpo.getCommand());
			returnprop.setProperty("Type", String.valueOf(l_dbpo.getProcessType()));
			
			returnprop.setProperty("Location", String.valueOf(l_dbpo.getProcessLocation()));
			returnprop.setProperty("Factory", String.valueOf(l_dbpo.getFactorySize()));
			
			// Current information
			ClusterObject co = m_pc.clusterGet(l_dbpo.getprocessID());
			Properties prop = new Properties();
			// Key prefix for each cluster member, counting from zero: the first member writes
			// "0PseudoID", "0Active" and so on, and the second "1PseudoID".
			int seq = 0;
			
			// Without a cluster only ClusterSize "0" is added.
			if(co == null) {
				returnprop.setProperty("ClusterSize", "0");
			} else {
				// NextProcess is recorded before the size check, so an empty cluster still reports
				// it.
				prop.setProperty("NextProcess", String.valueOf(co.getNextID()));				
				try {
					
					prop.setProperty("ClusterSize", String.valueOf(co.size()));
					if(co.size() > 0) {
						prop.setProperty("NextProcess", String.valueOf(co.getNextID()));				
						
							Iterator i = co.getProcessIDs().iterator();
							
							// One numbered block of entries per process in the cluster
							while(i.hasNext()) {
								
								Integer j = (Integer) i.next();
								prop.setProperty(seq + "PseudoID", String.valueOf(j));
								
								ProcessObject l_po = m_pc.getProcess(j);
								
								// A null ProcessObject throws here; the catch below then reports
								// ClusterSize "Null".
								synchronized(l_po) {
									
									prop.setProperty(seq + "Active", String.valueOf(!l_po.isStopped()));
									prop.setProperty(seq + "Accepting", String.valueOf(l_po.isAccepting()));
									prop.setProperty(seq + "Suspect", String.valueOf(l_po.isSuspect()));
									prop.setProperty(seq + "Died", String.valueOf(l_po.hasDied()));
									prop.setProperty(seq + "Rogue", String.valueOf(l_po.isRogue()));
									
									// Splits bytes into whole G, M and k, dropping any remainder
									// under 1024 bytes. 1,610,612,736 bytes gives gig 1, then
									// 536,870,912 left gives meg 512 and k 0, so "1G 512M 0k";
									// 10,487,808 bytes gives "10M 2k", with no G part.
									long gig = l_po.getTotalMemory() / (1024 * 1024 * 1024 );
									long meg = (l_po.getTotalMemory() - (gig * (1024 * 1024 * 1024))) / (1024 * 1024);								
									long k = (l_po.getTotalMemory() - (gig * (1024 * 1024 * 1024)) - (meg * (1024 * 1024 ))) / (1024 );
									
									String memoryText = meg + "M " + k + "k";									
									if (gig > 0) {
										memoryText = gig + "G " + memoryText;
									}
									
									prop.setProperty(seq + "TotalMemory", memoryText);
									
									gig = l_po.getFreeMemory() / (1024 * 1024 * 1024 );
									meg = (l_po.getFreeMemory() - (gig * (1024 * 1024 * 1024))) / (1024 * 1024);	
									k = (l_po.getFreeMemory() - (gig * (1024 * 1024 * 1024)) - (meg * (1024 * 1024 ))) / (1024 );
									
									memoryText = meg + "M " + k + "k";									
									if (gig > 0) {
										memoryText = gig + "G " + memoryText;
									}
									
									prop.setProperty(seq + "FreeMemory", memoryText);
								
									// A single space stands in when no exception is recorded, so
									// the key is always present.
									if (l_po.getException() != null) {
										prop.setProperty(seq + "LastException", l_po.getException().getMessage());
									} else {
										prop.setProperty(seq + "LastException", " ");
									}
									
									prop.setProperty(seq + "PingCount", String.valueOf(l_po.getPingCount()));
									prop.setProperty(seq + "LastPinged", String.valueOf(l_po.getLastedPinged()));
								}
								
								seq++;
							}
					}
					
					// Member keys are copied only after the whole loop succeeds, so a failure part
					// way leaves out every member block.
					returnprop.putAll(prop);
					
				} catch (Exception ex) {
					// Any exception while reading the cluster is reported as ClusterSize "Null"
					// instead of being thrown on.
					returnprop.setProperty("ClusterSize", "Null");
				}
			}
		}
		
		return returnprop; 
	}
}
