/*
 * Receives commands from the system topic on a thread of its own and routes them to
 * ProcessManagement. The constructor starts that thread, whose run method connects through JNDI
 * and JMS, polls the subscriber once a second and passes to onMessage only messages whose sid
 * equals the configured SafeServerName. onMessage drops traffic addressed to ISO processes, then
 * dispatches on cmd: per-process actions for owned pids, or node-level stats for a matching nid.
 * The loop calls tear when it exits, which releases the JMS objects.
 */
package com.lanlaria.safe.manager.process;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.utils.Debug;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class listens on the system topic and passes the received commands
 * on to the ProcessManagement.
 */
public class ProcessJMSServer implements Runnable {
	
	/**
	 * Connection objects are created by initJMS on the receive thread and released by tear.
	 */
	private TopicConnectionFactory m_tconFactory;
	private TopicConnection m_tcon;
	private TopicSession m_tSession;
	private Topic m_topic;
	private TopicSubscriber m_tSubscriber;
	
	private ProcessManagement m_pm; 	// ProcessManagement object
	private String m_nodeID;           	// NodeID that this is running on
	/**
	 * Cleared by tear or by the receive loop itself after repeated failures; volatile so a tear
	 * from another thread ends the loop.
	 */
	private volatile boolean run = true;			// Is this class running the JMS connection is up.
	private Debug m_db = null;          // Debug class
	
	/**
	 * Constructor for the ProcessJMSServer class
	 * @param pm ProcessManagement object
	 * @param nodeID The nodeID this class is running on
	 */
	public ProcessJMSServer(ProcessManagement pm, String nodeID) throws SafeException {
		m_pm = pm;
		m_nodeID = nodeID;
		
		//startup the JMSServer
		new Thread(this).start();
		
		m_db = SafeInternalDebug.getDebug(this.getClass());
		
		m_db.out("ProcessJMSServer started", 1);
		
	}
	
	/**
	 * This method is called when a message is sent issued to the systemTopic and this
	 * class is registered as a subscriber.	 
	 * @param msg The message that was sent
	 */
	public synchronized void onMessage(Message msg) {
		try {
			String dest = "";
			String cmd = "";
			String from = "";
			
			if (msg.propertyExists("from")) {from = msg.getStringProperty("from");}
			if (msg.propertyExists("dest")) {dest = msg.getStringProperty("dest");}
			if (msg.propertyExists("cmd")) {cmd = msg.getStringProperty("cmd");}
			// Messages addressed to ISO processes, such as heartbeat pings and kills, are ignored
			// here.
			if ((msg.getStringProperty("dest") != null) && msg.getStringProperty("dest").equals("ISOPROC")) {return;}
			
			// SAFESTATS and messages without a pid fall through to the node-level branch below.
			if ((msg.propertyExists("pid")) && !(msg.getStringProperty("pid").equals("SAFESTATS"))) {
			
				String pid = msg.getStringProperty("pid");
				int ppid, oid = -1;
	
				// Get the ISO ProcessID
				if (pid.indexOf(":") != pid.lastIndexOf(":")) {
					oid = Integer.parseInt(pid.substring(pid.lastIndexOf(":") +1));
					ppid = Integer.parseInt(pid.substring(pid.indexOf(":") + 1, pid.lastIndexOf(":")));
				} else {
					ppid = Integer.parseInt(pid.substring(pid.indexOf(":") + 1));
				}

				// Commands for pids this node does not own are ignored.
				if (m_pm.isOwned(pid) && msg.propertyExists("cmd")) {
					cmd = msg.getStringProperty("cmd");
					boolean manual = false;
					
					if ((msg.propertyExists("option")) && msg.getStringProperty("option").equals("MANUAL") ) {
						manual = true;
					}

					if (cmd.equals("DESTROY")) {
						m_pm.kill(ppid,manual);
					}
	
					if (cmd.equals("SHUTDOWN")) {
						m_pm.shutdown(ppid,manual);
					}
	
					if (cmd.equals("RESTART")) {
						m_pm.restart(ppid,manual);
					}
	
					// START is the only command that uses oid, so it gets -1 when the pid has a
					// single colon.
					if (cmd.equals("START")) {
						m_pm.start(oid);
					}
	
					if (cmd.equals("PROPERTIES")) {
						m_pm.sendProperties(ppid);
					}					
					if(cmd.equals("ACCEPTING")) {
						m_pm.setAccepting(ppid);	
					}
					if(cmd.equals("SHUTDOWNDESTROY")) {
						// With opt RESTART the process is restarted as a non-manual action;
						// otherwise the single-argument shutdown overload is used.
						if( (msg.propertyExists("opt")) && msg.getStringProperty("opt") != null && msg.getStringProperty("opt").equals("RESTART")) {
							m_pm.restart(ppid,false);
						} else {
							m_pm.shutdown(ppid);
						}						
					}
					// The process is marked unaccepting before it is flagged as suspect.
					if(cmd.equals("SUSPECT")) {
						m_pm.setUnAccepting(ppid);
						m_pm.suspect(ppid);
					}
				}
			} else if (msg.propertyExists("nid") && msg.getStringProperty("nid").equals(m_nodeID)) {
				if (msg.propertyExists("cmd")) {
					cmd = msg.getStringProperty("cmd");
					
					if (cmd.equals("PROCESSSTATS")) {
						// The whole message is passed on, so the stats handler reads its own
						// properties.
						m_pm.getProcessStats(msg);
					}
				}
			}		
		} catch(Exception ex) {
			// Any parse or dispatch error, including a NumberFormatException from a bad pid, is
			// printed and that message is dropped.
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Method that is run when this class is execute as a new thread.
	 */
	public void run() {
		try {
			initJMS();			
			
			int failures = 0;
			while(run) {
				Message msg = null;
				try {
					// A timeout returns null without throwing, so it also resets the failure
					// count; only exceptions count toward the limit of 10 in a row.
					msg = m_tSubscriber.receive( 1000 );
					failures = 0;
				} catch(Exception ex) {
					failures++;
				}
				if(failures > 10) { run = false; }
				try {
					if((msg != null) && msg.propertyExists("sid")) {
						String sid = msg.getStringProperty("sid");
						SystemSettings settings = SystemSettings.INSTANCE;
						// The server name is read from the settings again for every message,
						// rather than cached.
						if( sid.equals(SystemSettings.getSystemProperty("SafeServerName") )) {
							onMessage(msg);
						}
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}		
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs whether initJMS failed or the loop ended, so the JMS objects are always
			// released.
			tear();
		}
	}
	
	/**
	 * This method initialize the JMSServer 
	 */
	public void initJMS() throws NamingException,JMSException,SafeException {
		Context l_ctx = null;
		Hashtable ht = new Hashtable();
		
		ht.put(Context.INITIAL_CONTEXT_FACTORY, System.getProperty(Context.INITIAL_CONTEXT_FACTORY));
		ht.put(Context.PROVIDER_URL, System.getProperty(Context.PROVIDER_URL)); 
		ht.put(Context.SECURITY_PRINCIPAL, System.getProperty(Context.SECURITY_PRINCIPAL));
        ht.put(Context.SECURITY_CREDENTIALS, System.getProperty(Context.SECURITY_CREDENTIALS));
				
		l_ctx = new InitialContext(ht);
		try {
			SystemSettings settings = SystemSettings.INSTANCE;
			m_tconFactory = (TopicConnectionFactory) l_ctx.lookup(SystemSettings.getSystemProperty("JNDIRemotePrefix","") 
					+  SystemSettings.getSystemProperty("JMSTopicFactoryJNDIName"));
			m_tcon = m_tconFactory.createTopicConnection();
			m_tSession = m_tcon.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
			SystemSettings settingsForTopic = SystemSettings.INSTANCE;
			m_topic = (Topic) l_ctx.lookup(SystemSettings.getSystemProperty("JNDIRemotePrefix","") 
				+ SystemSettings.getSystemProperty("SystemTopicJNDIName"));
			m_tSubscriber = m_tSession.createSubscriber(m_topic);
			m_tcon.start();
		} finally {
			// Closing in finally releases the naming context even if a lookup fails.
			try { l_ctx.close(); } catch(NamingException ex) {}
		}
	}
	
	/**
	 * Used to shutdown all the methods
	 */
	public void tear() {
		run = false;
		// Each step catches Exception on its own, so a null field left by a failed initJMS does
		// not stop the remaining closes.
		try { m_tcon.stop(); } catch(Exception ex) {}
		try { m_tSession.close(); } catch(Exception ex) {}
		try { m_tSubscriber.close(); } catch(Exception ex) {}
		try { m_tcon.close(); } catch(Exception ex) {}
	}	
}
