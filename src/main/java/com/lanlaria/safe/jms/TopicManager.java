package com.lanlaria.safe.jms;

import com.lanlaria.safe.manager.system.SystemSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Handles all access to JMS Topics
 */
public class TopicManager {
  /**
   * These are SystemSettings property keys, not JNDI names; getActiveTopic resolves the key to the
   * JNDI name.
   */
  public final static String CLASS_TOPIC = "ClassChannelJNDIName";

  public final static String HEARTBEAT_TOPIC = "HeartbeatTopicJNDIName";

  public final static String CALL_TOPIC = "CallTopicJNDIName";

  public final static String SYSTEM_TOPIC = "SystemTopicJNDIName";

  /**
   * Created eagerly, so the JNDI lookup runs when the class loads; a failure is printed and leaves
   * connectionFactory null.
   */
  private final static TopicManager INSTANCE = new TopicManager();

  /**
   * Keyed by the property key passed in, not the resolved JNDI name. Every access synchronizes on
   * this map.
   */
  private HashMap activeTopics = new HashMap();

  private TopicConnectionFactory connectionFactory = null;

  private Context context = null;

  /**
   * Singleton constructor
   */
  private TopicManager() {
    String connectionFactoryName = null;

    try {
      // The JNDILocalPrefix or JNDIRemotePrefix setting is put in front of the factory name; a
      // missing prefix defaults to "", which leaves the name unchanged.
      if (SystemSettings.getInstance().isLocal()) {
        connectionFactoryName = SystemSettings.getSystemProperty(
            "JNDILocalPrefix", "")
            + SystemSettings.getSystemProperty("JMSTopicFactoryJNDIName");
        context = new InitialContext();
      }
      else {
        connectionFactoryName = SystemSettings.getSystemProperty(
            "JNDIRemotePrefix", "")
            + SystemSettings.getSystemProperty("JMSTopicFactoryJNDIName");
        // Hashtable rejects null values, so an unset naming system property throws
        // NullPointerException here, which the catch below prints.
        Hashtable ht = new Hashtable();
        ht.put("java.naming.factory.initial", System
            .getProperty("java.naming.factory.initial"));
        ht.put("java.naming.provider.url", System
            .getProperty("java.naming.provider.url"));
        ht.put("java.naming.security.principal", System
            .getProperty("java.naming.security.principal"));
        ht.put("java.naming.security.credentials", System
            .getProperty("java.naming.security.credentials"));
        context = new InitialContext(ht);
      }
      connectionFactory = (TopicConnectionFactory) context
          .lookup(connectionFactoryName);
    }
    catch (Exception any) {
      any.printStackTrace();
    }
  }

  /**
   * Returns the TopicManager instance
   * 
   * @return TopicManager, the TopicManager instance
   */
  public static TopicManager getInstance() {
    return INSTANCE;
  }

  /**
   * Sends a message to a non-temporary topic
   * 
   * @param topicName the name of the topic
   * @param message the message to send
   */
  public void sendMessage(String topicName, String message) throws JMSException {
    // The overloads without localContext always pass false.
    sendMessage(topicName, message, null);
  }

  /**
   * Sends a message to a non-temporary topic
   * 
   * @param topicName the name of the topic
   * @param message the message to send
   * @param properties Optional properties to send with the message
   * @param localContext Indicates if the context is local or remote
   */
  public void sendMessage(String topicName, String message,
      Properties properties, boolean localContext) throws JMSException {
    // Each Properties entry is copied as a JMS string property; keys are cast to String.
    ActiveTopic activeTopic = getActiveTopic(topicName, localContext);
    synchronized (activeTopic) {
      TextMessage msg = activeTopic.getTopicSession().createTextMessage();
      msg.setText(message);

      if (properties != null) {
        Iterator i = properties.keySet().iterator();
        while (i.hasNext()) {
          String key = (String) i.next();
          String value = properties.getProperty(key);
          msg.setStringProperty(key, value);
        }
      }

      activeTopic.getPublisher().send(msg);
      // Called after every send so that every 500th message recreates the publisher.
      activeTopic.refresh();
    }
  }

  /**
   * Sends a message to a non-temporary topic
   * 
   * @param topicName the name of the topic
   * @param message the message to send
   * @param properties Optional properties to send with the message
   */
  public void sendMessage(String topicName, String message,
      Properties properties) throws JMSException {
    sendMessage(topicName, message, properties, false);
  }

  /**
   * Makes a request to a non-temporary topic
   * 
   * @param topicName the name of the topic
   * @param message the message to send
   * @param waitTime How long to wait for a response
   * 
   * @return the message received. Returns null on a time out
   */
  public Message makeRequest(String topicName, String message, int waitTime)
      throws JMSException {
    return makeRequest(topicName, message, null, waitTime);
  }

  /**
   * Makes a request to a non-temporary topic
   * 
   * @param topicName the name of the topic
   * @param message the message to send
   * @param properties Optional properties to send with the message
   * @param waitTime How long to wait for a response in mili-seconds
   * 
   * @return the message received. Returns null on a time out
   */
  public Message makeRequest(String topicName, String message,
      Properties properties, int waitTime) throws JMSException {
    return makeRequest(topicName, message, properties, waitTime, false);
  }

  /**
   * Makes a request to a non-temporary topic
   * 
   * @param topicName the name of the topic
   * @param message the message to send
   * @param properties Optional properties to send with the message
   * @param waitTime How long to wait for a response in mili-seconds
   * @param localContext Indicates if the context is local or remote
   * 
   * @return the message received. Returns null on a time out
   */
  public Message makeRequest(String topicName, String message,
      Properties properties, int waitTime, boolean localContext)
      throws JMSException {

    // The temporary topic and its subscriber are created before publishing, because a non-durable
    // subscriber only gets messages published after it exists, so an early reply could be lost.
    ActiveTopic activeTopic = getActiveTopic(topicName, localContext);
    TemporaryTopic tempTopic = activeTopic.getTopicSession()
        .createTemporaryTopic();
    TopicSubscriber subscriber = activeTopic.getTopicSession()
        .createSubscriber(tempTopic);
    TextMessage msg = activeTopic.getTopicSession().createTextMessage();
    msg.setText(message);
    // Tells the responder where to publish its answer.
    msg.setJMSReplyTo(tempTopic);

    if (properties != null) {
      Iterator i = properties.keySet().iterator();
      while (i.hasNext()) {
        String key = (String) i.next();
        String value = properties.getProperty(key);
        msg.setStringProperty(key, value);
      }
    }

    Message response = null;
    try {
      synchronized (activeTopic) {
        activeTopic.getPublisher().publish(msg);
        activeTopic.refresh();
      }
      // Returns null on timeout; a waitTime of 0 blocks until a reply arrives.
      response = subscriber.receive(waitTime);
    }
    finally {
      try {
        // Closed before deleting, because JMS refuses to delete a temporary topic that still has
        // consumers.
        subscriber.close();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }

      try {
        tempTopic.delete();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    return response;
  }

  /**
   * Closes a topic. Use with great care!
   * 
   * @param topicName the topic to close
   */
  public void closeTopic(String topicName) {
    // The name must have an open topic; remove returns null for an unknown name.
    synchronized (activeTopics) {
      ActiveTopic activeTopic = (ActiveTopic) activeTopics.remove(topicName);
      activeTopic.close();
    }
  }

  /**
   * Closes all topics. Use with great care!
   */
  public void closeAll() {
    // closeTopic locks the same map again; Java monitors are reentrant, so this does not deadlock.
    synchronized (activeTopics) {
      // iterate over a copy, closeTopic removes entries from the map
      Iterator i = new ArrayList(activeTopics.keySet()).iterator();
      while (i.hasNext()) {
        String key = (String) i.next();
        closeTopic(key);
      }
    }
  }

  /**
   * Returns the ActiveTopic for a topic name. Creates the active topic if it
   * does not exist
   * 
   * @return ActiveTopic for a topic name
   * @param topicName The name of the topic
   * @param localContext Indicates if the context is local or remote
   */
  private ActiveTopic getActiveTopic(String topicName, boolean localContext) {
    // Lookup and creation happen under one lock, so two threads cannot create two ActiveTopics for
    // the same key.
    synchronized (activeTopics) {
      ActiveTopic activeTopic = (ActiveTopic) activeTopics.get(topicName);
      // The first call for a key decides the JNDI name; later calls reuse the entry whatever their
      // localContext.
      if (activeTopic == null) {
        String jndiName = null;

        if (localContext) {
          // A local context uses the property value with no prefix.
          jndiName = SystemSettings.getSystemProperty(topicName);
        }
        else {
          if (SystemSettings.getInstance().isLocal()) {
            jndiName = SystemSettings.getSystemProperty("JNDILocalPrefix", "")
                + SystemSettings.getSystemProperty(topicName);
          }
          else {
            jndiName = SystemSettings
                .getSystemProperty("JNDIRemotePrefix", "")
                + SystemSettings.getSystemProperty(topicName);
          }
        }
        activeTopic = new ActiveTopic(jndiName, connectionFactory, context);
        // One that failed to build is not kept, so the next call tries again.
        if (activeTopic.getPublisher() != null) {
          activeTopics.put(topicName, activeTopic);
        }
      }
      return activeTopic;
    }
  }
}
