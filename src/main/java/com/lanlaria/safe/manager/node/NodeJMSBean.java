/*
 * Connects this server to its nodes over one JMS topic that both sides share. The constructor
 * works out a local address, opens the topic with this bean as its listener and a publisher, and
 * then starts a PollingThread that publishes a PING at the heartbeat interval. onMessage handles
 * only messages whose sid equals this server's name. It sends register, unregister, doiown,
 * assignment and ping commands on to the RegistrationListener and NodeProcessAssignment, and
 * answers either on the sender's JMSReplyTo or on the topic. sendCMD publishes a command without
 * waiting for an answer, and shutdown tears down the topic and then wakes the polling thread so it
 * exits.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeNodeManagerException;
import com.lanlaria.safe.exceptions.SafeNodeProcessAssignmentException;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.safe.utils.jms.JMSHelper;
import com.lanlaria.safe.utils.jms.JMSTopic;
import com.lanlaria.utils.Debug;

import java.net.InetAddress;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * <p>Title: NodeJMSBean</p>
 * <p>Description: This class sends and receives node messages
 *  This uses a topic shared by safe and the nodes
 *
 */
public class NodeJMSBean implements MessageListener {

    JMSTopic jT;
    RegistrationListener m_rm;
    NodeProcessAssignment m_pa;
    PollingThread m_PollingThread;
    /**
     * Resolved in the constructor from the SafeServerIPAddress setting, the local host address or
     * loopback.
     */
    String m_localHost;
    /**
     * Loop flag shared by shutdown and the polling thread; the thread clears it itself after
     * repeated send failures.
     */
    boolean m_run = true;
    /**
     * Server name read from SafeServerName; incoming messages must carry it in "sid" to be
     * handled.
     */
    String m_sid;

    private Debug m_db = null;

    private static final String INTERNALVERSION = "1.0";
    /**
     * Adds this class's version, then lets the topic and the process assignment add theirs; the
     * null checks skip any collaborator that has not been set yet.
     */
    public void getVersion(Properties props) {
        props.setProperty(this.getClass().getName(), INTERNALVERSION);
        if(jT != null) jT.getVersion(props);
        if(m_pa != null) m_pa.getVersion(props);
    }

    /**
     * Creates the node topic and starts the polling thread
     * @param rm RegistrationListener
     * @param pa NodeProcessAssignment
     * @param serverSerial long
     * @throws SafeException
     */
    public NodeJMSBean(RegistrationListener rm, NodeProcessAssignment pa, long serverSerial)
       throws SafeException {
        m_db = SafeInternalDebug.getDebug(this.getClass());
        try {
            String safeServerIPAddress = SystemSettings.getSystemProperty("SafeServerIPAddress");
            if (safeServerIPAddress != null && !safeServerIPAddress.equals("") ) {
                m_localHost = safeServerIPAddress;
            } else {
                m_localHost = InetAddress.getLocalHost().getHostAddress();
            }
        } catch (Exception ex) {
            m_localHost = "127.0.0.1";
            SafeLogger.warn(ex, "Unable to obtain host address info");
        }

        m_rm = rm;
        m_pa = pa;

        jT = new JMSTopic();
        m_sid = SystemSettings.getSystemProperty("SafeServerName");
        // The topic's JNDI name is JNDILocalPrefix followed by NodeChannelJNDIName, and this bean
        // is registered as its listener.
        jT.init(SystemSettings.getSystemProperty("JNDILocalPrefix")+SystemSettings.getSystemProperty("NodeChannelJNDIName"), null,this);
        // The publisher must exist before the polling thread starts, because that thread publishes
        // straight away.
        jT.createPublisher();
        //Run a thread to poll at the heartbeat interval (default 60 seconds)
        long safeToNodeHeartbeatInterval = new Long(SystemSettings.getSystemProperty("SafeToNodeHeartbeatInterval","60000"));
        m_PollingThread = new PollingThread(String.valueOf(serverSerial),safeToNodeHeartbeatInterval);
        (new Thread(m_PollingThread)).start();
    }



    /**
     * <p>Title: onMessage</p>
     * <p>Description: This is the message handler for all incoming messages
     *
     * @param msg - the message passed in
     *
     */
   public synchronized void onMessage(Message msg) {
       // Defaults are empty strings, so the debug line prints blanks for missing properties.
       String dest = "";
       String cmd="";
       String nid="";
       String pid="";
       String from;
		boolean localNode = false;
       try {

		  from = "";
		  nid = "";
		  pid = "";

		  if(msg.propertyExists("from")) { from = msg.getStringProperty("from"); }
		  if(msg.propertyExists("dest")) { dest = msg.getStringProperty("dest"); }
		  if(msg.propertyExists("cmd")) { cmd = msg.getStringProperty("cmd"); }
		  if(msg.propertyExists("nid")) {nid = msg.getStringProperty("nid"); }
		  if(msg.propertyExists("pid")) {pid = msg.getStringProperty("pid"); }
		  // localNode decides the console wording and whether a failed registration is answered
		  // with QUIT.
		  if(msg.propertyExists("localNode")) {localNode = msg.getBooleanProperty("localNode"); }
		
		  m_db.out("NodeJMSBean.onMessage : from " + from + " dest " + dest + " cmd " + cmd + " nid " + nid + " pid " + pid, 5);
		
          //ensure the message was for me
          if(msg.propertyExists("sid") && msg.getStringProperty("sid").equals(m_sid) && msg.propertyExists("nid")){
             nid=msg.getStringProperty("nid");
             if(msg.propertyExists("cmd")) {
                cmd = msg.getStringProperty("cmd");
                if(cmd != null ) {
                   // Command names are compared case-sensitively.
                   if (cmd.equals("register")) {
                      try{
                         m_rm.register(nid, localNode);
                         System.out.println((localNode?"Local":"Remote")+"Node nid "+nid+ " registered");
                         // A successful registration is answered "OK" on the sender's reply
                         // destination.
                         JMSHelper.sendReply(jT.getSession(), msg.getJMSReplyTo(), "OK");
                      } catch (SafeException ex) {
                         SafeLogger.warn(ex, nid);
				     // When registration fails, only a remote node is told to QUIT; a local node
				     // gets no reply.
				     if (!localNode) {
			            ex.getMessage();
					     //Tell the remote node to quit
					     JMSHelper.sendReply(jT.getSession(),msg.getJMSReplyTo(),"QUIT");
					 }
                      }
                   } else if (cmd.equals("unregister")) {
                      // Unregistering sends no reply.
                      m_rm.unregister(nid);
                      System.out.println((localNode?"Local":"Remote")+"Node nid "+nid+ " unregistered");
                   } else if (cmd.equals("doiown")) {
                      // The answer goes to the topic with nid and sid set and cmd cleared; "ans"
                      // is "assigned", "notfound", or "registerfirst" when the assignment lookup
                      // throws.
                      TextMessage m=jT.getMessage();
                      m.setStringProperty("nid",nid);
                      m.setStringProperty("sid", SystemSettings.getSystemProperty("SafeServerName"));
                      m.setStringProperty("cmd", null);
                      m.setJMSReplyTo(null);
                      try {
						 //check the process is assigned to the node
						 if (m_pa.isOwned(nid,msg.getIntProperty("pid"))) {
                            m.setStringProperty("ans", "assigned");
						 } else {
                            m.setStringProperty("ans", "notfound");
						 }
                   	  } catch (SafeNodeProcessAssignmentException e) {
						  //the node is no longer registered and should therfore re register 
                          m.setStringProperty("ans", "registerfirst");
					  }
                      m.setText("");
                      jT.send(m);
                   } else if (cmd.equals("assignment")) {
                      TextMessage m=jT.getMessage();
                      m.setStringProperty("nid",nid);
                      m.setStringProperty("sid", SystemSettings.getSystemProperty("SafeServerName"));
                      m.setStringProperty("cmd", null);
                      m.setJMSReplyTo(null);
                      String assignments[]=null;
                      try {
                         // On a SafeException, assignments stays null and the node gets a single
                         // "notfound" answer.
                         assignments = m_pa.getAndStoreProcessAssignment(nid);
                      } catch (SafeException sex) {
		    			  sex.printStackTrace();
                          SafeLogger.warn(sex, nid);
				      }
                      if(assignments==null){
                            m.setStringProperty("ans", "notfound");
                            m.setText("");
                            jT.send(m);
                      }else{
                          // One message object is reused and published once per assignment with
                          // new text; an empty array publishes nothing.
                          for (int a=0; a<assignments.length; a++) {
						     m.setStringProperty("ans", "assigned");
                             m.setText(assignments[a]);
                             jT.send(m);
                          }
                      }
                   } else if (cmd.equals("ping")) {
                      try {
                         // A NullPointerException from ping is taken to mean the node is unknown,
                         // and it is asked on the topic to reregister.
                         m_rm.ping(nid);
                      }catch (NullPointerException npe) {
						 //The node is unknown to safe, so ask it to register again
                         SafeLogger.warn("Node :"+nid+ " has pinged Safe but safe does not know about it. Asking node it to re register itself");
			             System.out.println("Node :"+nid+ " not registered so it will be asked to reregister itself");
		    			 TextMessage m=jT.getMessage();
                         m.clearProperties();
                         m.setStringProperty("sid",SystemSettings.getSystemProperty("SafeServerName"));                                 
                         m.setStringProperty("ans","reregister");                                 
                         m.setStringProperty("from","SAFE");
                         m.setStringProperty("dest","NODEMANAGER");
                         m.setStringProperty("nid",nid);                                 
                         m_db.out("NodeJMSBean.onMessage : sending JMS message from SAFE dest NODEMANAGER nid " + nid + " ans reregister", 5);
                         jT.send(m);
			    	  }
                   }
                } //end if(cmd)
             } //end if(msg.pres(cmd)
          } //end if(msg.pres(sid)
       } catch (Exception ex) {
          // Any other failure is only logged; the sender gets no reply.
          ex.printStackTrace();
          SafeLogger.warn(ex, nid);
       }
   }


  /**
   * <p>Title: sendCMD</p>
   * <p>Description: This sends a command to the node without waiting for an acknowledgement
   *
   * @param cmd The thing the Node should do.
   * @param nid The node to send the command to.
   * */
  public void sendCMD(String cmd, String nid) throws SafeException
  {
    try {
    	 // Properties are cleared first so that none set on the message beforehand are published
    	 // with this command.
    	 TextMessage m=jT.getMessage();
         m.clearProperties();
         m.setStringProperty("sid",SystemSettings.getSystemProperty("SafeServerName"));
         m.setStringProperty("cmd",cmd);
         m.setStringProperty("from","SAFE");
         m.setStringProperty("dest","NODEMANAGER");
         m.setStringProperty("nid",nid);
         m_db.out("NodeJMSBean.onMessage : sending JMS message from SAFE dest NODEMANAGER  cmd " + cmd + "nid " + nid, 5);
         jT.send(m);                                  
    } catch (Exception ex) {
      // Any failure is wrapped in SafeNodeManagerException with code -1.
      throw new SafeNodeManagerException(-1L, "Error sending command", ex);
    }
  }


    /**
     * <p>Title: shutdown</p>
     * <p>Description:This tears down the topic and stops the polling thread </p>
     *
     */
    public void shutdown() {
       //tell the topic publisher to tear down
       jT.tear();
       //tell the polling thread to stop
       synchronized(m_PollingThread)
       {
    	 // Clearing the flag and notifying under the thread's monitor wakes a waiting poll at once
    	 // instead of after the full interval; the loop then sees m_run false and ends.
    	 m_run = false;  
    	 m_PollingThread.notify();
       }
    }


   /**
    * Inner runnable that reads the outer bean's m_run, jT and m_PollingThread; its own instance is
    * the monitor that shutdown notifies.
    */
   class PollingThread implements Runnable
   {
	 /**
	  * The 15-second value is replaced by the constructor argument.
	  */
	 private long m_safeToNodeHeartbeatInterval = 15 * 1000;
     public PollingThread(String serverSerial, long safeToNodeHeartbeatInterval) {
    	 m_safeToNodeHeartbeatInterval = safeToNodeHeartbeatInterval;
     }
      
     public void run()
     {
      // Counts consecutive send failures; a success resets it, and the fourth failure in a row
      // logs the error and stops polling. For example, three failures then a success bring the
      // count back to 0.
      int l_errCnt=0;
      while (m_run)
      {
        try {
          // Each heartbeat reuses a message from the topic, clearing its properties and body
          // before setting the PING fields and the current server serial.
          TextMessage m=jT.getMessage();
          m.clearProperties();
          m.clearBody();
          m.setStringProperty("sid",SystemSettings.getSystemProperty("SafeServerName"));
          m.setStringProperty("from","SAFE");
          m.setStringProperty("dest","NODEMANAGER");
          m.setStringProperty("cmd","PING");
          m.setStringProperty("ssid", String.valueOf(SystemManager.INSTANCE.getServerSerial()));
          m.setJMSReplyTo(null);
          m_db.out("NodeJMSBean.onMessage : sending JMS message from SAFE dest NODEMANAGER cmd PING ssid " + SystemSettings.getSystemProperty("SafeServerName"), 5);
          jT.send(m);
          l_errCnt = 0;
        } catch (Exception ex) {
            //give up after more than 3 consecutive failures
            if(++l_errCnt > 3) {
                SafeLogger.log(ex);
                m_run = false;
                return;
            }
        }
        
        synchronized(m_PollingThread)
        {
          try{
       	    // Returns on timeout or on notify from shutdown; the loop then checks m_run again. An
       	    // interrupt is ignored and polling continues.
       	    m_PollingThread.wait(m_safeToNodeHeartbeatInterval);  //wait for the heartbeat interval or until shutdown
          }catch(InterruptedException ie){}
        }
      } // while(m_run)
     } // run()
     } // class PollingThread
 }
