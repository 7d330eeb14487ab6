package com.lanlaria.safe.manager.process;

import com.lanlaria.safe.constants.JMSPriorities;
import com.lanlaria.safe.exceptions.SafeProcessHeartbeatException;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.utils.SafeLogger;

import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The purpose of this class is to Manange the Heartbeat JMS traffic between the NodeManager
 * and the ISO Processes.
 */
public class ProcessHeartBeat implements MessageListener {
	
	private Topic m_heartbeatTopic;				// The heartbeat Topic
	private TopicSession m_heartbeatSession;	// The heartbeat Session
	private TopicSession m_heartbeatReceiveSession;	// The receive thread's own Session
	private TopicConnectionFactory m_heartbeatFactory;		// The heartbeat Connection Factory
	private TopicConnection m_heartbeatConnection;			// The heartbeat Connection
	private TopicSubscriber m_heartbeatSubscriber;			// The heartbeat subscriber
	private TopicPublisher m_heartbeatPublisher; 			// The heartbeat publisher
	private TextMessage m_heartbeatMessage; 			// The heartbeat message

	private volatile boolean m_heartbeatUp; 						// Indicates whether the heartbeat is started
	private volatile boolean m_heartbeatPolling; 				// Indicates whether the heartbeat is polling
	private Boolean m_shutdown = new Boolean(false);	// Indicates whether the heartbeat is shutdown
	private String m_serverName;			    		// Name of the server this is running on.
	private volatile boolean run = true;							// Indicates the heartbeat is running
	private int m_messagesSend;							// Number of messages send
	/**
	 * Time-to-live in milliseconds for ping messages. startup() replaces it with
	 * ProcessHeartbeatTTL and keeps 2000 if that property is missing or not a number.
	 */
	private long m_heartbeatTTL = 2000; 				// ttl on messages		
	
	private RemoteProcessManager m_pm; 					// The NodeManager
	
	/**
	 * Constructor the ProcessHeartbeat.
	 * @param pm the NodeManager
	 */
	public ProcessHeartBeat(RemoteProcessManager pm) {
		m_pm = pm;
		m_serverName = SystemSettings.getSystemProperty("SafeServerName");
	}
	
	/**
	 * Method that is called when a message is sent to the heartbeat topic
	 * and this class is listening to the topic.  This gets the ProcessId
	 * of the ISO Process that sent the message and updates the NodeManager.
	 */	
	public void onMessage(Message msg) {
		try {
			// The pid is expected as "nodeID:ppid". For example "N1:42" gives node N1 and process
			// 42, and a pid from any other node is ignored.
			if(msg.propertyExists("pid")) {
				String processID = msg.getStringProperty("pid");
				int separatorIndex = processID.indexOf(":");
				if ( separatorIndex > -1 ) {
					String nodeID = processID.substring(0, separatorIndex);
					if ( nodeID.equals( m_pm.getNodeID() ) ) {
						// A stat missing from the message is passed on as 0.
						int ppid = Integer.parseInt(processID.substring(separatorIndex + 1));
						long fm = 0;
						long tm = 0;
						int status = 0;
						// Get all the stats
						if(msg.propertyExists("fm")) {fm = msg.getLongProperty("fm");}
						if(msg.propertyExists("tm")) {tm = msg.getLongProperty("tm");}
						if(msg.propertyExists("stat")) {status = msg.getIntProperty("stat");}
						
						// Update the NodeManager
						m_pm.pollProcess(ppid, fm, tm, status);
					}
				}
			}
		} catch(JMSException jex) {
			SafeLogger.warn(new SafeProcessHeartbeatException((long)1, 
				"Error parsing a message", jex), null);
		}
	}

	/**
	 * Start the Heartbeat Poller.
	 */
	public void startupPoller() {
		// The flag is set before the thread starts because the poller loop exits as soon as it is
		// false. The loop also needs m_heartbeatUp, so startup() must have succeeded first or the
		// poller stops at once.
		m_heartbeatPolling = true;
		new Thread( new HeartbeatPoller() ).start();
	}
	
	/**
	 * Startup the listener started the JMS connections
	 */
	public void startup() {		
		try {
			m_heartbeatTTL = Long.parseLong(SystemSettings.getSystemProperty("ProcessHeartbeatTTL"));
		} catch (Exception ex) {
			SafeLogger.warn(new SafeProcessHeartbeatException((long)6,
				"Error getting ProcessHeartbeatTTL. Defaulting", ex), null);
		}
		
		try {
			initJMS();
			// Only set once every JMS object exists and the receive thread is running.
			m_heartbeatUp = true;
		} catch(Exception ex) {
			ex.printStackTrace();
			SafeLogger.log(new SafeProcessHeartbeatException((long)2,"Error starting Heartbeat", ex));
			m_heartbeatUp = false;
		}
	}
	
	/**
	 * Shutdown the Hearbeat and polling routine.
	 */
	public void shutdown() {
		synchronized(m_shutdown) {
			// Only the first call closes JMS. Later calls, and publishes after shutdown, do
			// nothing.
			if(!m_shutdown) {
				m_shutdown = new Boolean(true);
				shutdownJMS();
				m_heartbeatUp = false;
			}			
		}
	}
		
	/**
	 * Initialize the JMS Objects
	 */
	private void initJMS() throws NamingException,JMSException {		
		Context l_ctx = null;
		Hashtable ht = new Hashtable();
		
		// Get the JNDI Context
		ht.put(Context.INITIAL_CONTEXT_FACTORY, System.getProperty(Context.INITIAL_CONTEXT_FACTORY));
		ht.put(Context.PROVIDER_URL, System.getProperty(Context.PROVIDER_URL));
        ht.put(Context.SECURITY_PRINCIPAL, System.getProperty(Context.SECURITY_PRINCIPAL));
        ht.put(Context.SECURITY_CREDENTIALS, System.getProperty(Context.SECURITY_CREDENTIALS));				
		l_ctx = new InitialContext(ht);
		
		// Create the Objects		
		m_heartbeatFactory = (TopicConnectionFactory) l_ctx.lookup(SystemSettings.getSystemProperty(
			"JNDIRemotePrefix","") +  SystemSettings.getSystemProperty("JMSTopicFactoryJNDIName"));
		m_heartbeatConnection = m_heartbeatFactory.createTopicConnection();
		m_heartbeatSession = m_heartbeatConnection.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
		l_ctx.close();
		l_ctx = new InitialContext(ht);
		m_heartbeatTopic = (Topic) l_ctx.lookup(SystemSettings.getSystemProperty("JNDIRemotePrefix","") 
			+ SystemSettings.getSystemProperty("HeartbeatTopicJNDIName"));
		l_ctx.close();
		// A session serves one thread, so the receive thread gets its own.
		m_heartbeatReceiveSession = m_heartbeatConnection.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
		m_heartbeatSubscriber = m_heartbeatReceiveSession.createSubscriber(m_heartbeatTopic);
		m_heartbeatPublisher = m_heartbeatSession.createPublisher(m_heartbeatTopic);
		// No message is delivered until the connection is started.
		m_heartbeatConnection.start();
		
		// Receive loop; stops after more than 10 consecutive receive failures
		Thread th = new Thread(new Runnable() {
			public void run() {
				int failures = 0;
				// receive(1000) returns null on timeout, so run is checked at least once a second
				// after shutdownJMS clears it. The failure count resets on any successful receive.
				while(run) {
					Message msg = null;
					try {
						msg = m_heartbeatSubscriber.receive(1000);
						failures = 0;
					} catch(Exception ex) {
						failures++;
					}
					if(failures > 10) { run = false; }
					try {	
						// Only messages stamped with this server's sid reach onMessage. Errors
						// raised while filtering or handling one message are dropped so the loop
						// keeps going.
						if((msg != null) && (msg.propertyExists("sid") && msg.getStringProperty("sid").equals(m_serverName))) {
							onMessage(msg);	
						}
					} catch(Exception ex) {
					}
				}		
			}		
		});
		th.start();
		
		// Create the message
		m_heartbeatMessage = m_heartbeatSession.createTextMessage();
		// This node's own pings carry the same sid, so the receive loop gets them back. They have
		// no pid property, so onMessage ignores them.
		m_heartbeatMessage.setStringProperty("sid",m_serverName);
		m_heartbeatMessage.setStringProperty("nid",m_pm.getNodeID());
		m_heartbeatMessage.setStringProperty("from","NODEMANAGER");
		m_heartbeatMessage.setStringProperty("dest","ISOPROC");
		m_heartbeatMessage.setStringProperty("cmd","PING");
		m_heartbeatMessage.setText("Ping");
	}
	
	/**
	 * Shutdown the JMS Objects
	 */
	private void shutdownJMS() {
		// Clearing these flags stops the receive loop within about a second. The poller stops only
		// after its current wait ends.
		run = false;
		m_heartbeatPolling = false;
		
		try {
			// Closed child-first: publisher, subscriber, sessions, then connection. Each close is
			// tried even if an earlier one failed.
			m_heartbeatPublisher.close();
		} catch(JMSException ex) {
			
		}
		
		try {
			m_heartbeatSubscriber.close();
		} catch(JMSException ex) {
			
		}
		
		try {
			m_heartbeatSession.close();
		} catch(JMSException ex) {
			
		}
		
		try {
			m_heartbeatReceiveSession.close();
		} catch(JMSException ex) {
			
		}
		
		try {
			m_heartbeatConnection.close();
		} catch(JMSException ex) {
			SafeLogger.log(ex, "Failed to Close heartbeat connection");	
		}
	}
	
	/**
     * Publish the poll message out.   
     */
    public void sendPoll() throws JMSException {
    	synchronized(m_shutdown) {
    		if(!m_shutdown) {
    			// Persistent ping at default priority that expires after m_heartbeatTTL
    			// milliseconds.
    			m_heartbeatPublisher.publish(m_heartbeatMessage,DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY,m_heartbeatTTL);
    		    reset();
    		}	    	
    	}
    }
    
    /**
     * Publish a message to kill a certain ISO Process.
     * @param pid the ProcessId of the ISO Process to kill
     */
    public void sendKill(int pid) throws JMSException {
    	synchronized(m_shutdown) {
    		if(!m_shutdown) {
	    		TextMessage tm = m_heartbeatSession.createTextMessage("Kill");
	    		tm.setStringProperty("sid",m_serverName);
				// Set as an int, so onMessage here reads it back as a string without a colon (for
				// example "42") and ignores it.
				tm.setIntProperty("pid",pid);
				tm.setStringProperty("nid",m_pm.getNodeID());
				tm.setStringProperty("from","NODEMANAGER");
				tm.setStringProperty("dest","ISOPROC");
				tm.setStringProperty("cmd","KILL");     		
				// Priority 9 is the highest JMS priority, and a TTL of 0 means the message never
				// expires.
				m_heartbeatPublisher.publish(tm,DeliveryMode.PERSISTENT, JMSPriorities.CRITICAL,(long) 0);
				tm = null;	    		
    		}
    	}
	}
    
    /**
     * Publish a message to kill this node.
     */
    public void sendKillAll() throws JMSException {
    	synchronized(m_shutdown) {
    		if(!m_shutdown) {
	    		// No pid property, so this kill is addressed to every process on node nid.
	    		TextMessage tm = m_heartbeatSession.createTextMessage("Kill");
	    		tm.setStringProperty("sid",m_serverName);
				tm.setStringProperty("nid",m_pm.getNodeID());
				tm.setStringProperty("from","NODEMANAGER");
				tm.setStringProperty("dest","ISOPROC");
				tm.setStringProperty("cmd","KILL");     		
				m_heartbeatPublisher.publish(tm,DeliveryMode.PERSISTENT, JMSPriorities.CRITICAL,(long) 0);
				tm = null;	    		
    		}
    	}
    }
	    
    /**
     * Recreate the publisher and the ping message every 500 messages sent.
     */
    private void reset() throws JMSException {
    	// Post-increment means the counter values 0, 500, 1000 trigger a rebuild, that is, after
    	// the 1st, 501st and 1001st poll. It runs under the m_shutdown lock held by sendPoll, so
    	// sendKill never publishes on a half-replaced publisher.
    	if(m_messagesSend++ % 500 == 0) {
    		try {
    			m_heartbeatPublisher.close();
    			m_heartbeatMessage = null;
    		} catch(Exception ex) {
    			
    		}
    		
    		m_heartbeatPublisher = m_heartbeatSession.createPublisher(m_heartbeatTopic);
    		m_heartbeatMessage = m_heartbeatSession.createTextMessage();
    		m_heartbeatMessage.setStringProperty("sid",m_serverName);
    		m_heartbeatMessage.setStringProperty("nid",m_pm.getNodeID());
    		m_heartbeatMessage.setStringProperty("from","NODEMANAGER");
    		m_heartbeatMessage.setStringProperty("dest","ISOPROC");
    		m_heartbeatMessage.setStringProperty("cmd","PING");
    		m_heartbeatMessage.setText("Ping");
    	}
    }
	
	/**
	 * This class is used for polling the ISO Processes for there status.
	 */
	class HeartbeatPoller implements Runnable {
		/**
		 * The Thread that wakes up every HeartbeatPollingTime (in the systemProperties)
		 * and polls the various ISO Processes using the ProcessHeartBeat.sendPoll() method.
		 */
		public void run() {
			// Milliseconds between polls. This default is used if HeartbeatPollingTime is missing
			// or not a number.
			int pollingTime = 10000;
			try {
				pollingTime = Integer.parseInt(SystemSettings.getSystemProperty("HeartbeatPollingTime"));
			} catch (Exception ex) {
				SafeLogger.warn(new SafeProcessHeartbeatException((long)3,
					"Error getting HeartbeatPollingTime. Defaulting", ex), null);
			}
			int l_errNo = 0;
			while(m_heartbeatPolling && m_heartbeatUp && l_errNo < 4) {
				try {
					synchronized(this) {
						// Waits before sending, so the first poll goes out one interval after
						// start. An interrupt only cuts the wait short.
						wait(pollingTime);	
					}					
				} catch (InterruptedException ex) {
					
				}
				try {				
					sendPoll();	
					l_errNo = 0;
				} catch (JMSException ex) {
					SafeLogger.warn(new SafeProcessHeartbeatException((long)4,
						"Error sending a poll", ex), null);
					// Four consecutive failed polls end the loop. The error at l_errNo > 3 is
					// logged on that last pass.
					l_errNo++;
					if(l_errNo > 3) {
						SafeLogger.log(new SafeProcessHeartbeatException((long)5,
							"Error sending a poll. Poller has now stopped", ex));
					}
				}				
			}
			SafeLogger.warn("Poller has stopped. Check the error logs for any reasons");
		}		
	}
}
