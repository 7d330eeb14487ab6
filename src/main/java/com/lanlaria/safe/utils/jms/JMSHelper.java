/*
 * Static helpers for request and reply over JMS topics. Both sendReply overloads cast the reply
 * destination to a TemporaryTopic and publish one message through a new publisher; they do nothing
 * when the destination is null. sendGetReply copies properties onto a text message and waits for a
 * reply through a TopicRequestor. Publishers and requestors are closed in finally blocks, where
 * close failures are printed rather than thrown.
 */
package com.lanlaria.safe.utils.jms;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeJMSException;

import java.util.Enumeration;
import java.util.Properties;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

public class JMSHelper
{
  /**
   * Package-private, since every member is static.
   */
  JMSHelper(){}

  /**
   * Catches any Exception, so a destination that is not a TemporaryTopic also surfaces as
   * SafeJMSException code 1.
   */
  public static void sendReply(TopicSession jmsSession,Destination jmsSrc, String sJmsReplyText) throws SafeException
  {
    // Send a reply message back to the sender.
    TemporaryTopic m_topic;
    TopicPublisher pub=null;
    try
    {
      if (jmsSrc != null)
      {
        m_topic = (TemporaryTopic)jmsSrc;
        pub = jmsSession.createPublisher(m_topic);
        pub.publish(jmsSession.createTextMessage(sJmsReplyText));
      }
    }
    catch(Exception e) { throw new SafeJMSException(1,"Error replying to a JMS sent message",e); }
    finally { try { if(pub!=null) pub.close(); } catch(Exception e2) {  System.out.println("WARNING! Failed to close sendReply Publisher :"+e2.getMessage()); } }
  }

  /**
   * Catches only JMSException, so a ClassCastException from a destination that is not a
   * TemporaryTopic propagates unwrapped.
   */
  public static void sendReply(TopicSession jmsSession,Destination jmsSrc, Message reply) throws SafeException
  {
    // Send a reply message back to the sender.
    TemporaryTopic m_topic;
    TopicPublisher pub=null;
    try
    {
      if (jmsSrc != null)
      {
        m_topic = (TemporaryTopic)jmsSrc;
        pub = jmsSession.createPublisher(m_topic);
        pub.publish(reply);
      }
    }
    catch(JMSException e) { throw new SafeJMSException(1,"Error replying to a JMS sent message",e); }
    finally { try { if(pub!=null) pub.close(); } catch(Exception e2) {  System.out.println("WARNING! Failed to close sendReply Publisher :"+e2.getMessage()); } }
  }

  public static Message sendGetReply(TopicSession jmsSession,Topic jmsSrc, Properties props) throws SafeException
  {
    // Send a message carrying the given properties and wait for the reply.
    TopicRequestor tr=null;
    try
    {
      tr=new TopicRequestor(jmsSession,jmsSrc);
      TextMessage tmsg=jmsSession.createTextMessage();
      Enumeration e=props.keys();
      while(e.hasMoreElements())
      {
        // Keys must be Strings; otherwise the cast throws ClassCastException, which the
        // JMSException catch does not handle.
        String key=(String)e.nextElement();
        tmsg.setStringProperty(key,props.getProperty(key,""));
      }
      // The timeout of 2000 is fixed here, unlike the configurable wait that the class loader
      // passes to its requestor.
      return tr.request(tmsg,2000);
    }
    catch(JMSException e) { throw new SafeJMSException(2,"Error sending message and getting a reply",e); }
    finally { try { if(tr!=null) tr.closeLocal(false); } catch(Exception e2) { System.out.println("WARNING! Failed to close TopicRequestor :"+e2.getMessage()); } }
  }
}
