package com.lanlaria.safe.jms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;

/**
 * Holds one topic's connection, its non-transacted AUTO_ACKNOWLEDGE session and its publisher;
 * TopicManager creates one per topic name and caches it.
 */
public class ActiveTopic {
  private Topic topic = null;
  
  private TopicConnection topicConnnection = null;
  
  private TopicSession topicSession = null;
  
  private TopicPublisher publisher = null;
  
  private long sentCount = 0;
  /**
   * Constructs the Active Topic
   * 
   * @param topicName Name of the Topic to connect to
   * @param connectionFactory The connection factory to use
   * @param context Naming Context to use
   */
  ActiveTopic(String topicName, TopicConnectionFactory connectionFactory,
      Context context) {
    try {
      // If any step throws, the exception is printed, any connection already opened is closed, and
      // the publisher and the fields after that step are null, so the getters can return null.
      topic = (Topic) context.lookup(topicName);

      topicConnnection = connectionFactory.createTopicConnection();
      topicSession = topicConnnection.createTopicSession(false,
          Session.AUTO_ACKNOWLEDGE);
      publisher = topicSession.createPublisher(topic);

      // Started last, after the publisher exists; the connection must be started for subscribers
      // later created on this session to receive replies.
      topicConnnection.start();
    }
    catch (Exception any) {
      any.printStackTrace();
      // No publisher tells TopicManager not to keep this topic.
      publisher = null;
      if (topicConnnection != null) {
        try {
          topicConnnection.close();
        }
        catch (JMSException jex) {
          jex.printStackTrace();
        }
      }
    }
  }

  /**
   * Closes the publisher, then the session, then the connection, each in its own try so one
   * failure does not skip the rest.
   */
  void close() {
    try {
      publisher.close();
    }
    catch (JMSException jex) {
      jex.printStackTrace();
    }
    try {
      topicSession.close();
    }
    catch (JMSException jex) {
      jex.printStackTrace();
    }
    try {
      topicConnnection.close();
    }
    catch (JMSException jex) {
      jex.printStackTrace();
    }
  }

  /**
   * Refresh method.
   *
   * Every 500 messages sent we recreate the publisher.
   */
  synchronized void refresh() {
    // Post-increment, so the first call (count 0) recreates the publisher, then calls 501, 1001
    // and so on. Synchronized together with getPublisher.
    if (sentCount++ % 500 == 0) {
      try {
        publisher.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      try {
        // Runs even if closing the old publisher failed.
        publisher = topicSession.createPublisher(topic);
      }
      catch (JMSException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the topic publisher
   * 
   * @return the topic publisher
   */
  synchronized TopicPublisher getPublisher() {
    return publisher;
  }

  /**
   * Returns the topic
   * 
   * @return the topic.
   */
  Topic getTopic() {
    return topic;
  }

  /**
   * Returns the topic connection
   * 
   * @return the topic connection.
   */
  TopicConnection getTopicConnnection() {
    return topicConnnection;
  }

  /**
   * Returns the TopicSession
   * 
   * @return the topic session.
   */
  TopicSession getTopicSession() {
    return topicSession;
  }
}
