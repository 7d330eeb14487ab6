/*
 * Implements request/reply over a topic: request publishes on the given topic with JMSReplyTo set
 * to a temporary topic, then waits on a subscriber to that temporary topic for one reply.
 */
package com.lanlaria.safe.utils.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class TopicRequestor {
  private TopicSession session = null;
  private Topic topic = null;
  private TemporaryTopic tempTopic = null;
  private TopicPublisher publisher = null;
  private TopicSubscriber subscriber = null;

  public TopicRequestor(TopicSession session, Topic topic) throws JMSException {
    this.session = session;
    this.topic = topic;
    // Locks the session while creating its objects, since JMS sessions are not meant for
    // concurrent use.
    synchronized (session) {
      tempTopic = session.createTemporaryTopic();
      publisher = session.createPublisher(topic);
      subscriber = session.createSubscriber(tempTopic);
    }
  }

  public void close() throws JMSException {
    session.close();
    tempTopic.delete();
  }

  public void closeLocal() {
    closeLocal(true);
  }

  /**
   * Closes the subscriber before deleting the temporary topic, because JMS refuses to delete one
   * that still has consumers; pass false to keep a shared session open.
   */
  public void closeLocal(boolean closeSession) {
    try {
      publisher.close();
    } catch (Exception _ex) {
    }
    try {
      subscriber.close();
    } catch (Exception _ex) {
    }

    try {
      tempTopic.delete();
    } catch (Exception _ex) {
    }
    if (closeSession) {
      try {
        session.close();
      } catch (Exception _ex) {
      }
    }
  }

  public Message request(Message message, long timeOut) throws JMSException {
    message.setJMSReplyTo(tempTopic);
    publisher.publish(message);
    // Returns null if no reply arrives within timeOut milliseconds; a timeout of zero waits
    // indefinitely.
    return subscriber.receive(timeOut);
  }
}
