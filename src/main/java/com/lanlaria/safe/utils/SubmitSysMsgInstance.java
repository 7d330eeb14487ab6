package com.lanlaria.safe.utils;

import com.lanlaria.safe.manager.system.SystemSettings;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class sends the calls to the server topic.
 */
public class SubmitSysMsgInstance {
   private TopicSession m_ts;
   private Topic m_t;
   private TopicConnection m_tc;
   private String m_serverName;
   private String m_from;
   private TopicPublisher m_tp;
   private int m_cnt=0;
   private boolean m_jmsDown=false;
   private OutputStream m_out;
   private String m_topicName=null;
   private String m_connectionFactoryName=null;

   //*************************************************************************
   /**
    * Constructor
    * @param topic JMS Topic
    * @param connectionFactoryName JMS conection factory
    * @param serverName Name by which the msg sender identifies himself to JMS. ex. "WebServer"
    * @param from Name of the Safe Server that the sender will receive his mesages from. (In case there is more then one server running.)
    */
   public SubmitSysMsgInstance(String topic,String connectionFactoryName,String serverName,String from) throws NamingException,JMSException {
      // The connection is opened at construction, and naming or JMS failures reach the caller.
      m_topicName=topic;
      m_connectionFactoryName=connectionFactoryName;
      m_serverName=serverName;
      m_from=from;

      initJMS();
   }

   //*************************************************************************
   /**
    * Closes message sender resources.
    * Call before nulling.
    */
   public void tear() {
      // Each close is in its own try, so one failure does not skip the others. The order is
      // publisher, session, then connection.
      try {
	 m_tp.close();
      }
      catch(Exception ex) {
	 ex.printStackTrace();
      }

      try {
	 m_ts.close();
      }
      catch(Exception ex) {
	 ex.printStackTrace();
      }

      try {
	 m_tc.close();
      }
      catch(Exception ex) {
	 ex.printStackTrace();
      }

   }

    //*************************************************************************
    /**
     * Initalise JMS subsystem. If Scripted client system is local, the JNDI lookup is invoked localy, via InitialContext().
     * When the system is remote, the properties are used from environment. This way, standalone clients can use their custom properties.
     */
    private void initJMS() throws NamingException,JMSException {
	Context ctx=null;
	Hashtable ht=null;

	// For a remote system the JNDI environment comes from system properties. Hashtable rejects
	// null values, so all four must be set.
	if (!SystemSettings.getInstance().isLocal()) {
	   ht=new Hashtable();
	   ht.put(Context.INITIAL_CONTEXT_FACTORY,System.getProperty(Context.INITIAL_CONTEXT_FACTORY));
	   ht.put(Context.PROVIDER_URL,System.getProperty(Context.PROVIDER_URL));
	   ht.put(Context.SECURITY_PRINCIPAL,System.getProperty(Context.SECURITY_PRINCIPAL));
	   ht.put(Context.SECURITY_CREDENTIALS,System.getProperty(Context.SECURITY_CREDENTIALS));
	   ctx=new InitialContext(ht);
	}
	else {
	   ctx=new InitialContext();
	}

	try {
	m_t=(Topic)ctx.lookup(m_topicName);

	if (!SystemSettings.getInstance().isLocal()) {
	   // The factory lookup uses a newly built remote context with the same environment.
	   ctx.close();
	   ctx=new InitialContext(ht);
	}

	TopicConnectionFactory l_tcf=(TopicConnectionFactory)ctx.lookup(m_connectionFactoryName);

	m_tc=l_tcf.createTopicConnection();
	m_ts=m_tc.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
	m_tp = m_ts.createPublisher(m_t);

	m_tc.start();
	}
	finally {
        ctx.close();
	}
    }

   //*************************************************************************
   /**
    * Sends the call to the topic.
    */
   public void send(String str,Properties p) throws JMSException {
	send(str,p,5);
   }

   /**
    * Used to simulate JMS down.
    */
   public void jmsDown(OutputStream out) {
     m_jmsDown=true;
     m_out=out;
   }


    /**
     * Check JMS availability by sending a test message.
     */
    public boolean isUp() {
	// A true result means a real "JMSCOMMSTEST" message was published to the topic. Any failure
	// gives false.
	if (m_jmsDown) return(false);
	if (m_tp==null) return(false);
	try {
	  send("JMSCOMMSTEST", new Properties());
	  return(true);
	}
	catch(Exception ex) {
	  return(false);
	}
    }


   /**
    * Sends the call to the topic.
    */
   public void send(String str,Properties p, int priority) throws JMSException {
	  TextMessage om=null;

	  if (m_jmsDown) {
	      try {
		 m_out.write(("###SAFEDATASTART###"+str+"###SAFEDATAEND###").getBytes());
	      }
	      catch(Exception ex) {
		 System.out.println("###SAFEDATASTART###"+str+"###SAFEDATAEND###");
	      }
	  }
	else {
	   reset();
	   // A fresh message is created for every send, so no properties carry over.
	   om=m_ts.createTextMessage();
	   om.setStringProperty("sid",m_serverName);
	   om.setStringProperty("from",m_from);

	   String key;
	   Enumeration e;
	   // p must not be null on this path.
	   e=p.keys();
	   while(e.hasMoreElements()) {
	      key=(String)e.nextElement();
	      om.setStringProperty(key,p.getProperty(key,""));
	   }
	   om.setText(str);
	   m_tp.publish(om,DeliveryMode.PERSISTENT,priority,0);
	}
   }

   /**
    * Reset the sender objects; the publisher is recreated every 500 messages.
    */
   private void reset() throws JMSException {
       // Post-increment: counts 0, 500, 1000 and so on recreate the publisher, the very first send
       // included.
       if ((m_cnt++)%500==0) {
	 try {
	   m_tp.close();
	 }
	 catch(Exception ex) {

	 }
	    // A failed close is ignored, and a new publisher is created in any case.
	    m_tp=m_ts.createPublisher(m_t);
       }
   }
}
