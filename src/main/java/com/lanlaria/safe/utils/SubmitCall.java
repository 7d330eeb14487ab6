/*
 * Publishes text messages to one JMS topic through a static publisher and one reused TextMessage.
 * setSender must run before any send, and setConverter before send(Call,Properties). Every send
 * holds m_lockObject, which lock() hands out so callers can hold it across several sends. After
 * jmsDown, text is written to the given stream between markers instead of being published.
 * Otherwise reset stamps "sid" and "from" on the message and, every 500 sends, replaces the
 * publisher and the message.
 */
package com.lanlaria.safe.utils;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.xml.Class2XmlParser;
import com.lanlaria.utils.conv.StringConverter;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * This class sends the calls to the server topic.
 */
public class SubmitCall {
   private static TopicSession m_ts;
   private static Class2XmlParser m_c2xParser;
   private static Topic m_t;
   private static String m_target;
   private static String m_serverName;
   private static TopicPublisher m_tp;
   private static TextMessage m_om;
   private static int m_cnt=0;
   private static boolean m_jmsDown=false;
   private static OutputStream m_out;
   private static Object m_lockObject=new Object();

   /**
    * All state and methods are static, so no instances are made.
    */
   private SubmitCall() {
   }


   public static void setSender(Topic t,TopicSession ts,String serverID,String from) throws JMSException {
	m_t=t;
	m_ts=ts;
	m_tp=m_ts.createPublisher(m_t);
	// This one message object is reused by every send.
	m_om=m_ts.createTextMessage();

	m_target=from;
	m_serverName=serverID;
   }


   /**
    * Sets and initialises objects giving function of converting objects to Strings.
    * @param conv - Converting object.
    */
   public static void setConverter(StringConverter conv) throws SafeException {
	try {
	 m_c2xParser=new Class2XmlParser(conv);
	}
	catch(SafeException sex) {
	throw(sex);
	}
   }

   /**
    * Used to simulate JMS down.
    */
   public static void jmsDown(OutputStream out) {
     // Nothing here clears the flag, so all later sends go to the stream.
     m_jmsDown=true;
     m_out=out;
   }


   /**
    * Converts the call to XML and sends it.
    */
   public static void send(Call c,Properties p) throws JMSException {
	synchronized(m_lockObject) {
	  // The lock is reentrant, so the nested send takes the same monitor again.
	  send(m_c2xParser.parse(c),p);
	}
   }

   /**
    * Returns locking object
    */
   public static synchronized Object lock() {
	return(m_lockObject);
   }


   /**
    * Sends the call to the topic.
    */
   public static void send(String str,Properties p) throws JMSException {
	send(str,p,5);
   }

   /**
    * Sends the call to the topic.
    */
   public static void send(String str,Properties p,int priority) throws JMSException {
	 synchronized(m_lockObject) {
	   if (m_jmsDown) {
	     try {
	       // getBytes uses the platform's default charset. If the write fails, the framed text
	       // goes to System.out.
	       m_out.write(("###SAFEDATASTART###"+str+"###SAFEDATAEND###").getBytes());
	     }
	     catch(Exception ex) {
	       System.out.println("###SAFEDATASTART###"+str+"###SAFEDATAEND###");
	     }
	   }
	   else {
	     // reset clears the message's properties and may replace m_om, so it must run before the
	     // properties are copied.
	     reset();

	     String key;
	     Enumeration e;
	     if (p!=null) {
	       e=p.keys();
	       while(e.hasMoreElements()) {
		 key=(String)e.nextElement();
		 // Properties.getProperty returns null for non-String values, so "" is stored instead.
		 // Non-String keys fail the cast.
		 m_om.setStringProperty(key,p.getProperty(key,""));
	       }
	     }
	     m_om.setText(str);
	     // A time-to-live of 0 means the message never expires.
	     m_tp.publish(m_om,DeliveryMode.PERSISTENT,priority,0);
	   }
	}
   }

   /**
    * Reset the sender objects; the publisher is recreated every 500 messages.
    */
   private static void reset() throws JMSException {
       m_om.clearProperties();
       m_om.setStringProperty("sid",m_serverName);
       m_om.setStringProperty("from",m_target);

       // Because the counter is read before it is incremented, sends 1, 501, 1001 and so on
       // rebuild the publisher, including the first send after setSender.
       if ((m_cnt++)%500==0) {
	 try {
	   // Errors while closing are ignored so that the new publisher is still created.
	   m_tp.close();
	   m_om=null;
	 }
	 catch(Exception ex) {

	 }

	 // Code that synchronizes on the same session object is kept out while the publisher and
	 // message are created.
	 synchronized(m_ts) {
	    m_tp=m_ts.createPublisher(m_t);
	    m_om=m_ts.createTextMessage();
	 }

	 // The new message has no properties, so "sid" and "from" are set again.
	 m_om.setStringProperty("sid",m_serverName);
	 m_om.setStringProperty("from",m_target);
       }
   }
}
