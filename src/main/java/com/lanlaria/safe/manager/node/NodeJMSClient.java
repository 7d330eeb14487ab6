/*
 * Connects a node manager to the server over a JMS topic. Commands go out as text messages marked
 * from NODEMANAGER to SAFE with the node and server ids, either fire-and-forget or as a timed
 * request and reply. onMessage handles pings, QUIT, process assignment answers and re-register
 * requests meant for this node. A PollingThread publishes pings on its own publisher connection
 * while the listener reports it is connected. The constructor sets up both connections, start()
 * launches the pinger, and shutdown() stops it and tears both topics down; the running flag is
 * shared between the outer class and the pinger.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeNodeJMSClientException;
import com.lanlaria.safe.manager.process.ProcessAssign;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.objects.DBProcessObject;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.jms.JMSTopic;
import com.lanlaria.safe.utils.jms.TopicRequestor;
import com.lanlaria.utils.Debug;

import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

public class NodeJMSClient implements MessageListener,ExceptionListener {

	JMSTopic jmsTopic ;
	String m_nid;
	String m_serverName ;
	ProcessAssign m_pa;
	ServerExceptionListener m_sel;
	/**
	 * Cleared only by PollingThread.shutdown; it is volatile so the pinger thread sees the change
	 * and leaves its loop.
	 */
	volatile boolean running = true;
	Thread thread ;
	PollingThread m_pt = null ;
	
	
	private Debug m_db = null ;
	
	/**
	 * Milliseconds sendCmdAndWait waits for a reply, and also how long the pinger waits after a
	 * failed ping; it is 10 s unless setRequestTimeout changes it.
	 */
	private long m_requestTimeout = 10000l;
	
    private static final String INTERNALVERSION = "1.0";
    public void getVersion(Properties p)    {
        // The key is the package name, a dot, then the fully qualified class name, so the package
        // appears twice in the key.
        p.setProperty(this.getClass().getPackage().getName()+"."+this.getClass().getName(), INTERNALVERSION);
        if(jmsTopic!=null) jmsTopic.getVersion(p);
    } 


	public NodeJMSClient(String nodeChannelJNDIName,String connectionTopicFactory, 
						 String connectionQueueFactory, String serverName, String nid,
						 ServerExceptionListener sel, ProcessAssign pa)
	throws SafeException {
		m_nid = nid;
		m_serverName = serverName;
		jmsTopic = new JMSTopic(connectionTopicFactory) ;
		// The selector only delivers messages whose sid property equals this server name.
		jmsTopic.init(nodeChannelJNDIName,"sid = '"+serverName+"'",this);
		jmsTopic.createPublisher();
		try
		{
			// The pinger gets its own publisher connection; if that cannot be built, the listening
			// topic is torn down before the error is rethrown.
			m_pt = new PollingThread(connectionTopicFactory,nodeChannelJNDIName) ;
		}
		catch(javax.jms.JMSException jex)
		{
			jmsTopic.tear() ;
			throw new SafeNodeJMSClientException(-1L,"Exception while Setting up polling thread",jex);
		}
		m_sel = sel;
		m_pa = pa; 
		m_db = SafeInternalDebug.getDebug(this.getClass()) ;
		m_db.out("Starting NodeJMSClient", 1) ;
		
	}
	
	/**
	 * The pinger does not run until this is called, and each call starts another thread on the
	 * same runnable.
	 */
	public void start() {
		thread = new Thread(m_pt) ;
		thread.start() ;
	}
	
	public void shutdown() {
		// Stopping the pinger first clears running, so a ping that fails because of the teardown
		// ends its loop instead of reporting serverGone.
		m_pt.shutdown() ;
		jmsTopic.tear() ;
	}

	
	public void setRequestTimeout(long timeout) {
		m_requestTimeout = timeout ;
	}

	public void sendCmd(String cmd) throws SafeException {
		TextMessage msg = jmsTopic.getMessage() ;
		try {
			// Properties are set while the message is locked, and the topic is locked around send,
			// so two callers on this client serialise their sends.
			synchronized(msg) {
				msg.setStringProperty("from","NODEMANAGER");
				msg.setStringProperty("dest","SAFE");
				msg.setStringProperty("cmd",cmd);
				msg.setStringProperty("nid",m_nid);
				msg.setStringProperty("sid",m_serverName);
				synchronized(jmsTopic) {
					jmsTopic.send(msg) ;
				}
			}
		}
		catch(JMSException ex) {
			throw new SafeNodeJMSClientException(2L,"Exception while sending cmd :$1",new String[]{cmd},ex,0,null);
		}
	}

	
	/**
	 * Returns the reply text, or null if no reply arrives within m_requestTimeout ms. localNode is
	 * added only when true, so for remote nodes the property is absent rather than false. The
	 * requestor's local resources are closed in every case, and close errors are ignored.
	 */
	public String sendCmdAndWait(String cmd,boolean localNode) throws SafeException {
		TopicRequestor requestor = jmsTopic.getRequestor();
		TextMessage msg = jmsTopic.getMessage() ;
		TextMessage response = null ;
		try {
			synchronized(msg) {
				msg.setStringProperty("from","NODEMANAGER");
				msg.setStringProperty("dest","SAFE");
				msg.setStringProperty("cmd",cmd);
				msg.setStringProperty("nid",m_nid);
				msg.setStringProperty("sid",m_serverName);
				if (localNode)
					msg.setBooleanProperty("localNode",localNode);
				m_db.out("NodeJMSClient.sendCmdAndWait : sid "+m_serverName+" nid "+m_nid+" cmd "+cmd,5);
				synchronized(requestor) {
					response = (TextMessage)requestor.request(msg,m_requestTimeout);
				}
			}
			if(response!=null) {
				return response.getText() ;
			}
			return null ;
		}
		catch(JMSException ex) {
			throw new SafeNodeJMSClientException(1L,"Error sending command and waiting for a response",ex) ;
		}
		finally {
			try { requestor.closeLocal() ;}
			catch(Exception ex) {};
		}
	}
	
	
	/**
	 * Synchronized, so messages are handled one at a time; any exception, including a non-numeric
	 * ssid on a ping, is printed and swallowed so the listener keeps running.
	 */
	public synchronized void onMessage(Message msg) {
		try
		{
			String dest="",cmd="",from="",ans="";
			String str = "";
			if(msg.propertyExists("from")) from = msg.getStringProperty("from");
			if(msg.propertyExists("dest")) dest = msg.getStringProperty("dest");
			if(msg.propertyExists("cmd"))  cmd = msg.getStringProperty("cmd");
			if(msg.propertyExists("ans"))  ans = msg.getStringProperty("ans");
			// Messages this client sends also carry this server's sid, so they match the selector
			// and are dropped here.
			if(msg.getStringProperty("from")!=null && 
			   msg.getStringProperty("from").equals("NODEMANAGER"))
			{
				// ignore it if it's a message from the node
				return;
			}
			m_db.out("NodeJMSClient.onMessage : from "+from+" dest "+dest+" cmd "+cmd+" ans "+ans,5);
			
			// Check if SERVER IS PING
			if(msg.getStringProperty("from")!=null && msg.getStringProperty("from").equals("SAFE") ) {
				if (msg.getStringProperty("cmd")!=null && msg.getStringProperty("cmd").equalsIgnoreCase("ping")) {
					str = msg.getStringProperty("ssid");
					long lng = Long.parseLong(str);
					m_sel.serverPing(lng) ;
					return ;
				}
			}
			// The QUIT and ans handling below acts only when nid equals this node's id; one
			// message can trigger both.
			if(msg.propertyExists("nid")) {
				// check if serverQUIT message
				String nid = msg.getStringProperty("nid");
				if(msg.propertyExists("cmd")) {
					if(nid.equals(m_nid)) {
						if(cmd!=null && cmd.equalsIgnoreCase("QUIT")) m_sel.quit();
					}
				}
				if(msg.propertyExists("ans")) {
					if(nid.equals(m_nid)) {
						ans = msg.getStringProperty("ans");
						if(ans!=null) {
							if(ans.equals("assigned")) {
								// hand the assigned process to the process assigner
								String matter = ((TextMessage) msg).getText() ;
								// The message body is rebuilt into a process object; if assigned()
								// throws, the same object is passed to unAssigned instead.
								DBProcessObject po = Mattertransporter.reMaterialize(matter) ;
								try {
									m_pa.assigned(po) ;
								}
								catch(Exception ex) {
									ex.printStackTrace();
									m_pa.unAssigned(po) ;
								}
							}
							else if(ans.equals("unassigned")) {
								// hand the unassigned process to the process assigner
								DBProcessObject po = Mattertransporter.reMaterialize(((TextMessage)msg).getText()) ;
								m_pa.unAssigned(po);
							}
							else if(ans.equals("notfound")) {
								// Node doesn't exist any longer on the Server
								m_sel.serverGone("No matching server found on the network");
							}
							else if (ans.equals("reregister")) {
								System.out.println("Server has asked to node Re Register itself. There may " +
										           "have been a JMS Heartbeat comms failure.") ;
								String response = "";
								// Re-registers with a blocking request of up to m_requestTimeout
								// ms from inside onMessage. No reply, or a QUIT reply, ends the
								// node; any other reply is followed by a request for assignments.
								response = sendCmdAndWait("register",m_sel.local());
								if(response == null) {
									m_sel.serverGone("Connection to server was made but server did not respond to a register.\n" +
											         "Is this node registered to the Safe Server supplied?");
									m_sel.quit();
									return;
								}
								if(response.equals("QUIT")) {
									m_sel.serverGone("Node was asked to QUIT after a re-register was issued\n Please restart this node manually");
									m_sel.quit();
									return;
								}
								sendCmd("assignment");
								System.out.println("Node successfully Re Registered itself with server") ;
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void onException(JMSException except) {
		System.err.println("Error in onException");
		except.printStackTrace();
	}

	/**
	 * Sends a ping every IsoProcessAliveTimeout ms while connected. A failure while running,
	 * including a non-numeric timeout, reports serverGone and waits before the next pass.
	 */
	class PollingThread implements Runnable {
		/**
		 * A separate publish-only topic, so pings do not use the jmsTopic connection or the locks
		 * sendCmd takes.
		 */
		private JMSTopic mic_topicPublisher ;
		
		public PollingThread(String connectionFactory,String nodeChannelJNDIName)
		throws JMSException,SafeException {
			mic_topicPublisher = new JMSTopic(connectionFactory);
			mic_topicPublisher.initPublisherOnly(nodeChannelJNDIName);
		}

		/**
		 * Sets the same header properties as sendCmd, with cmd set to ping, and sends without
		 * taking any lock.
		 */
		private void poll()throws JMSException, SafeException {
			TextMessage tm = mic_topicPublisher.getMessage() ;
			tm.setStringProperty("from","NODEMANAGER");
			tm.setStringProperty("dest","SAFE");
			tm.setStringProperty("cmd","ping");
			tm.setStringProperty("sid",m_serverName);
			tm.setStringProperty("nid",m_nid);
			mic_topicPublisher.send(tm);
		}
		public void shutdown() {
			running = false;
			mic_topicPublisher.tear() ;
		}
		
		public void run() {
			while(running) {
				try
				{
					// While disconnected no ping is sent, but the loop still waits the full
					// interval.
					if(m_sel.connectedToServer()) {
						poll();
					}
					try {
						synchronized(this) {
							SystemSettings settings = SystemSettings.INSTANCE;
							// IsoProcessAliveTimeout is read and parsed on every pass; for
							// example, 30000 gives one ping roughly every 30 s.
							this.wait(Long.parseLong(settings.getSystemProperty("IsoProcessAliveTimeout"))) ;
						}
					} catch (java.lang.InterruptedException ie) {}
				}
				catch(Exception ex)
				{
					// A failure caused by shutdown tearing down the publisher ends the loop
					// without reporting serverGone.
					if(!running) break;
					// server has gone AWOL
					m_sel.serverGone("Exception occurred sending PING to the Safe Server.");
					try {
						synchronized(this) {
							this.wait(m_requestTimeout) ;
						}
					} catch (java.lang.InterruptedException ie) {}
				}
			}
		}
	} // end of inner class PollingThread
	
} // end of outer class NODEJMSCLIENT
